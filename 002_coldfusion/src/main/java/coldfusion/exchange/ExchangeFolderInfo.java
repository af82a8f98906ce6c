/*
 * Describes one folder by its name, path, an int size and a list of sub-folders, all stored and
 * returned as given.
 */
package coldfusion.exchange;

/**
 * A mail folder with its size and sub-folders.
 */
public class ExchangeFolderInfo implements java.io.Serializable {

    private String folderName;
    private String folderPath;
    private int folderSize;
    /**
     * A raw ArrayList, so the element type is not checked. It is null until set, and the getter
     * returns the same list, so changes made through it alter this object.
     */
    private java.util.ArrayList subFolders;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public int getFolderSize() {
        return folderSize;
    }

    public void setFolderSize(int folderSize) {
        this.folderSize = folderSize;
    }

    public java.util.ArrayList getSubFolders() {
        return subFolders;
    }

    public void setSubFolders(java.util.ArrayList subFolders) {
        this.subFolders = subFolders;
    }
}
