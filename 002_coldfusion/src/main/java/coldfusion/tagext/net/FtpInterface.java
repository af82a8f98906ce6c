/*
 * Lists the calls FtpTag makes on a handler: createConnection comes first for every action, then
 * either one of the action methods or closeConnection. IO failures of an action are handed back to
 * checkError, and setBufferSize comes before the action when a size was given.
 */
package coldfusion.tagext.net;

import java.io.IOException;

/**
 * The actions of cfftp, done over FTP by FtpHandler and over SFTP by SftpHandler. Each action
 * stores the cfftp result struct in the page and answers whether it succeeded.
 */
public interface FtpInterface {
    /**
     * Gets the connection for the tag's connection name or opens one; FtpTag calls it before every
     * action, close included.
     */
    void createConnection();

    void closeConnection();

    /**
     * Stores the result of opening, for the open action.
     */
    void setConnectionResult();

    void checkError(RuntimeException ex);

    /**
     * Gets an action's IOException together with the action name as it was given on the tag.
     */
    void checkError(String action, IOException ex);

    boolean changeDir(String directory) throws IOException;

    boolean createDir(String directory) throws IOException;

    boolean listDir(String directory, String name) throws IOException;

    boolean removeDir(String directory) throws IOException;

    boolean site(String param) throws IOException;

    boolean quote(String param) throws IOException;

    boolean acct(String param) throws IOException;

    /**
     * Takes the item attribute after FtpTag has parsed it as an integer.
     */
    boolean allo(int param) throws IOException;

    void setBufferSize(int param) throws IOException;

    boolean getFile() throws IOException;

    boolean putFile() throws IOException;

    boolean rename(String existingName, String newName) throws IOException;

    boolean remove(String item) throws IOException;

    boolean getCurrentDir() throws IOException;

    boolean getCurrentURL() throws IOException;

    boolean existsDir(String directory) throws IOException;

    boolean existsFile(String remoteFile) throws IOException;

    void setFtptag(FtpTag tag);

    boolean isPassive();

    /**
     * Tells whether passive was given at all, so a false from the tag can be told apart from an
     * unset value.
     */
    boolean isPassiveSet();
}
