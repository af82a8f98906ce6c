/*
 * Prepares a Lucene index directory on the file system and holds the opened FSDirectory for later
 * use. initialize must run first: it creates or checks the base directory and the index
 * subdirectory, opens the subdirectory as an FSDirectory, and writes an empty index if none exists
 * yet. getDirectory and destroy then work on that stored instance. Setup failures, including
 * IOException, surface as the unchecked IndexDirectoryCreateException.
 */
package coldfusion.orm.search.lucene;

import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;

import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

public class FSDirectoryProvider
{

    private FSDirectory directory;

    public FSDirectory initialize(File baseIndexDir, String indexName)
    {
        File indexDir = createAndVerifyDir(baseIndexDir, indexName);

        // IOException from opening or creating the index is wrapped, so callers only need to
        // handle the unchecked exception type.
        try {
          directory = createFSIndex(indexDir);
        }
        catch (IOException e) {
            throw new IndexDirectoryCreateException(RB.getString(this, "FSDirectoryInitializationFailed"), e);
        }
        return directory;
    }

    public void destroy()
    {
        directory.close();
    }

    public FSDirectory getDirectory()
    {
        return directory;
    }

    private FSDirectory createFSIndex(File indexDir) throws IOException
    {
        Path indexPath = FileSystems.getDefault().getPath(indexDir.getAbsolutePath());
        FSDirectory fsDirectory = FSDirectory.open(indexPath);
        // This Lucene's unmapping of closed files reaches into JDK internals that Java 9+ closes off.
        if (fsDirectory instanceof org.apache.lucene.store.MMapDirectory) ((org.apache.lucene.store.MMapDirectory) fsDirectory).setUseUnmap(false);
        // A new directory holds no index; opening and closing a writer commits an empty one, so
        // the directory contains a valid index afterwards. The analyzer does not matter because no
        // documents are added.
        if (!DirectoryReader.indexExists(fsDirectory)) {
            // create an empty index in the new directory
            IndexWriter iw = new IndexWriter(fsDirectory, new IndexWriterConfig(new SimpleAnalyzer()));
            iw.close();
        }
        return fsDirectory;

    }

    /**
     * Checks the parent before the child, so a bad base path is reported with its own path; for
     * example, base /data/idx and name Book give /data/idx/Book.
     */
    private File createAndVerifyDir(File baseIndexDir, String indexName)
    {
        verifyDir(baseIndexDir);
        File indexDir = new File(baseIndexDir, indexName);
        verifyDir(indexDir);
        return indexDir;
    }

    private void verifyDir(File directory)
    {
        if (!directory.exists()) {
            if (!directory.mkdirs())    //MkdirS, it will create both directory and non-existing parents.
                throw new IndexDirectoryCreateException(RB.getString(this, "indexDirCreationFailed", directory.getAbsolutePath()));
        }
        else if (!directory.isDirectory()) throw new IndexDirectoryCreateException(RB.getString(this, "IndexPathNotADirectory", directory.getAbsolutePath()));

        // Writability is checked for both newly created and existing directories.
        if (!directory.canWrite()) throw new IndexDirectoryCreateException(RB.getString(this, "indexDirNotwritable", directory.getAbsolutePath()));
    }

    public static class IndexDirectoryCreateException extends RuntimeException
    {
        public IndexDirectoryCreateException(String message)
        {
            super(message);
        }

        public IndexDirectoryCreateException(String message, Exception e)
        {
            super(message, e);
        }
    }

}
