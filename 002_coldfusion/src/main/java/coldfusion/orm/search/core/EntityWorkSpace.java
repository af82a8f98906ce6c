package coldfusion.orm.search.core;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.orm.search.ORMSearchSettings;
import coldfusion.orm.search.lucene.AnalyzerProvider;
import coldfusion.orm.search.lucene.FSDirectoryProvider;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;

/**
 * 
 * Provides the entity specific workspace for a particular entity 
 * 
 * - Provides index writer 
 * - Provides index reader 
 * - Holds the state information 
 * 
 */
public class EntityWorkSpace {
    /**
     * Shared by all workspaces. It indexes a whole value as one token.
     */
    final private static Analyzer keywordAnalyzer =new KeywordAnalyzer();
    final private String entityName; 
    private FSDirectoryProvider dirProvider; 
    private IndexWriter indexWriter;
    private DirectoryReader indexReader; 
    private Analyzer analyzer ;
    private PerFieldAnalyzerWrapper FieldSpecificAnalyzer;
    
    /**
     * Ctor for the EntityWorkSpace
     */
    public EntityWorkSpace(String entityName) {
        this.entityName = entityName;
        // Metadata for the entity must already be registered, because its language is read at
        // once.
        CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
        String analyzerLanguage = smd.getLanguage();
        ORMSearchSettings searchSetting = ORMSearchManager.getCurrentSearchFactory().getSearchSettings();
        analyzer = AnalyzerProvider.getAnalyzer(analyzerLanguage);
        dirProvider = new FSDirectoryProvider(); 
        dirProvider.initialize(searchSetting.getIndexBaseDir(), entityName);
        // Non-tokenized fields are analyzed as a single keyword
        Map<String, Analyzer> AnalyzerPerField = new HashMap<String, Analyzer>() ;
        // Only the plain indexable fields are listed here. ID and relation fields always use the
        // language analyzer.
        for(IndexableField indexableField: smd.getIndexableFields())
            if(!indexableField.isIndextokenize())
                AnalyzerPerField.put(indexableField.getIndexFieldName(), keywordAnalyzer);
        FieldSpecificAnalyzer =new PerFieldAnalyzerWrapper(analyzer, AnalyzerPerField);
    }
    
    public PerFieldAnalyzerWrapper getFieldSpecificAnalyzer(){
        return FieldSpecificAnalyzer;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    /**
     * Method to obtain the writer 
     */
    public IndexWriter getIndexWriter() {
        // Created on first use and then reused for this workspace.
        if(indexWriter == null) {
            try {
                indexWriter = new IndexWriter(dirProvider.getDirectory(), new IndexWriterConfig(analyzer));
            } catch (IOException e) {
                throw new ORMSearchException(RB.getString(this, "writerInitializationFailed", entityName), e);
            }
        }
        return indexWriter;
    }

    /**
     * Method to close the writer 
     */
    public void closeIndexWriter() {
        try {
            if (indexWriter != null) {
                indexWriter.close();
                indexWriter = null;
            }
        } catch (IOException e) {
            throw new ORMSearchException(RB.getString(this, "writerClosingFailed", entityName), e);
        }
    }

    /**
     * Method to call the close method on reader 
     */
    public void closeIndexReader() {
        try {
            if (indexReader != null) {
                indexReader.close();
                // Cleared so that the next getIndexReader opens a fresh reader.
                indexReader = null;
            }
        } catch (IOException e) {
            throw new ORMSearchException(RB.getString(this, "readerClosingFailed", entityName), e);
        }
    }

    public void commit(){
        try {
            // The writer exists only after getIndexWriter has been called at least once.
            indexWriter.commit();
        } catch (IOException e) {
            throw new ORMSearchException(RB.getString(this, "writerCommitFailed", entityName), e);
        }
    }
    
    /**
     * This method flushes the writer 
     */
    public void flushWriter() {
        commit();
    }

    /**
     * Method to obtain the reader 
     */
    public IndexReader getIndexReader() {
        if (indexReader == null) {
            try {
                indexReader = DirectoryReader.open(dirProvider.getDirectory());
            } catch (IOException e) {
                throw new ORMSearchException(RB.getString(this, "readerInitializationFailed", entityName), e);
            }
        } else {
            try {
                // A reader keeps seeing the index as it was when opened. It is reopened once
                // commits have changed the index, so searches see them, and the old one closed.
                boolean isCurrent = indexReader.isCurrent();
                if (!isCurrent) {
                    DirectoryReader oldReader = indexReader;
                    indexReader = DirectoryReader.open(dirProvider.getDirectory());
                    oldReader.close();
                }
            } catch (IOException e) {
                throw new ORMSearchException(RB.getString(this, "readerRefreshFailed", entityName), e);
            }
        }

        return indexReader;
    }

    /**
     * Getter for the entity's name  
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * Method to obtain the entity's search meta data 
     */
    public CFCSearchMetadata getSearchMetadata() {
        return ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
    }

    /**
     * Method to close to writer and reader 
     */
    public void close() {
        // If closing the writer throws, the reader is not closed.
        closeIndexWriter();
        closeIndexReader();
    }
}
