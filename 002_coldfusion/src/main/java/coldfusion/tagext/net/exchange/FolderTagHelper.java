/*
 * Carries out each folder action of an ExchangeFolderTag by reading the tag's attributes, calling
 * the matching ExchangeConnection operation and publishing the outcome to the page context.
 * Lookups store a query under the tag's name, while copy, move and create store a folder id under
 * the result variable. Every method shares one connection pattern: it reuses the tag's connection
 * when getConnection(false) returns one, otherwise it opens a temporary one that only its own
 * finally block closes. Required-attribute checks placed before the try propagate directly, while
 * failures inside the try, including some attribute checks, are routed through
 * tag.processException.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeFolder;
import coldfusion.exchange.ExchangeFolderExtendedInfo;
import coldfusion.exchange.FolderFilterInfo;
import coldfusion.exchange.webdav.Utils;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.ArrayList;
import java.util.Map;

public class FolderTagHelper implements FolderConstants {

    /**
     * Looks up one folder and stores it as a query under the tag's name attribute.
     */
    public static void getFolderInfo(ExchangeFolderTag tag) {
        ExchangeConnection con = null;
        boolean getTempConnection = false;
        // A null result means there is no connection to reuse, so a temporary one is created and
        // flagged so the finally block closes it; a reused connection is left open for its owner.
        con = tag.getConnection(false);
        if (con == null) {
            con = tag.createConnection();
            getTempConnection = true;
        }
        try {
            String folderIdentifier = null;
            boolean needsResolution = false;
            String id = tag.getUid();
            String pathSeparatorRegex = null;

            // A uid takes priority over a folder path: a uid is passed through unresolved with no
            // delimiter, whereas a path must be resolved, split by the tag's path delimiter.
            if (null != id) {
                folderIdentifier = id;
                needsResolution = false;
            } else {
                // Get Folder info for the given folder path
                folderIdentifier = tag.getFolderPath();
                needsResolution = true;
                pathSeparatorRegex = tag.getPathDelimitter();
            }

            ExchangeFolder folderInfo = con.getExchangeFolderInfo(
                    folderIdentifier, needsResolution, pathSeparatorRegex);

            // The single folder is wrapped in a one-element list because the query's populate
            // method takes a list.
            ArrayList<ExchangeFolder> list = new ArrayList<ExchangeFolder>();
            list.add(folderInfo);
            ExchangeFolderQuery query = new ExchangeFolderQuery();
            query.populate(list);
            tag.getPageContext().setAttribute(tag.getName(), query);
        } catch (Throwable t) {
            tag.processException(t);
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
    }

    /**
     * Mirrors getFolderInfo step for step but fetches the extended folder record and builds the
     * extended-info query type.
     */
    public static void getFolderExtendedInfo(ExchangeFolderTag tag) {
        ExchangeConnection con = null;
        boolean getTempConnection = false;
        con = tag.getConnection(false);
        if (con == null) {
            con = tag.createConnection();
            getTempConnection = true;
        }
        try {
            String folderIdentifier = null;
            boolean needsResolution = false;
            String id = tag.getUid();
            String pathSeparatorRegex = null;

            if (null != id) {
                folderIdentifier = id;
                needsResolution = false;
            } else {
                // Get Folder info for the given folder path
                folderIdentifier = tag.getFolderPath();
                needsResolution = true;
                pathSeparatorRegex = tag.getPathDelimitter();
            }

            ExchangeFolderExtendedInfo folderInfo = con
                    .getExchangeExtendedFolderInfo(folderIdentifier,
                            needsResolution, pathSeparatorRegex);

            ArrayList<ExchangeFolderExtendedInfo> list = new ArrayList<ExchangeFolderExtendedInfo>();
            list.add(folderInfo);
            ExchangeFolderExtendedInfoQuery query = new ExchangeFolderExtendedInfoQuery();
            query.populate(list);
            tag.getPageContext().setAttribute(tag.getName(), query);
        } catch (Throwable t) {
            tag.processException(t);
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
    }

    /**
     * Creates a folder when isNew is true and otherwise updates the folder named by uid. Only the
     * DisplayName and FolderClass entries of the folder map are applied.
     */
    public static void saveFolder(ExchangeFolderTag tag, Map folder,
            boolean isNew) {
        // An update may target only one folder, so a uid containing a comma, such as "a,b", is
        // rejected before any connection is opened.
        if (!isNew && tag.getUid() != null && tag.getUid().indexOf(',') != -1) {
            ExchangeExceptions.throwMultipleUIDsInModifyActionException("cfexchangefolder");
        }

        ExchangeFolderExtendedInfo exchgFolder = new ExchangeFolderExtendedInfo();
        exchgFolder.setDisplayName(tag.getStringAttribute(folder,
                "DisplayName", false));
        exchgFolder.setFolderClass(tag.getStringAttribute(folder,
                "FolderClass", false));
        // Updates need a uid to name the target folder; creation leaves the id unset.
        if (!isNew) {
            String id = tag.getUid();
            if (id == null) {
                throw new RequiredAttributesException(tag.getTagPublicName(),
                        "uid");
            }
            exchgFolder.setId(id);
        }

        ExchangeConnection con = null;
        boolean getTempConnection = false;
        con = tag.getConnection(false);
        if (con == null) {
            con = tag.createConnection();
            getTempConnection = true;
        }

        try {
            // Creation needs both a parent folder id and a display name. These checks sit inside
            // the try, so a missing value goes through processException and the temporary
            // connection is still closed.
            if (isNew) {
                String parentFolderId = tag.getParentFolderId();
                if (parentFolderId == null) {
                    throw new RequiredAttributesException(tag.getTagPublicName(), "ParentFolderId");
                }

                if (exchgFolder.getDisplayName() == null) {
                    throw new RequiredAttributesException(tag.getTagPublicName(), "DisplayName");
                }

                con.createFolder(parentFolderId, exchgFolder);
            } else {
                con.updateFolder(exchgFolder.getId(), exchgFolder);
            }
        } catch (Throwable t) {
            tag.processException(t);
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
        // After creation, the id is read back from exchgFolder and stored only when the tag names
        // a result variable.
        if (isNew) {
            String uidVarName = tag.getResult();
            if (uidVarName != null) {
                tag.getPageContext().setAttribute(uidVarName,
                        exchgFolder.getId());
            }
        }
    }

    /**
     * Deletes one or more folders in a single connection call, using the tag's delete type.
     */
    public static void deleteFolder(ExchangeFolderTag tag) {
        //Get all folder ids
        String uids = tag.getUid();
        if (uids == null) {
            throw new RequiredAttributesException(tag.getTagPublicName(),
                    "uid");
        }
        // The uid attribute can list several folders, so it is split into an array and all of them
        // are passed to one deleteFolder call.
        String[] uidArray = Utils.splitString(uids);

        ExchangeConnection con = null;
        boolean getTempConnection = false;
        con = tag.getConnection(false);
        if (con == null) {
            con = tag.createConnection();
            getTempConnection = true;
        }

        try {
            con.deleteFolder(uidArray, tag.getDeleteType());
        } catch (Throwable t) {
            tag.processException(t);
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
    }

    /**
     * Lists the subfolders of the folder named by uid, narrowed by the tag's filter, and stores
     * them as a query under the tag's name.
     */
    public static void findSubFolders(ExchangeFolderTag tag) {
        String uid = tag.getUid();
        if (uid == null) {
            throw new RequiredAttributesException(tag.getTagPublicName(),
                    "uid");
        }

        FolderFilterInfo filter = tag.getFilterInfo();

        ExchangeConnection con = null;
        boolean getTempConnection = false;
        con = tag.getConnection(false);
        if (con == null) {
            con = tag.createConnection();
            getTempConnection = true;
        }

        try {
            ArrayList subFolders = con.getSubFolders(uid, filter);
            ExchangeFolderQuery queryResult = new ExchangeFolderQuery();
            queryResult.populate(subFolders);
            tag.getPageContext().setAttribute(tag.getName(), queryResult);
        } catch (Throwable t) {
            tag.processException(t);
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
    }

    /**
     * Empties the folder named by uid, using the tag's delete type and its setting for whether
     * subfolders are deleted too.
     */
    public static void emptyFolder(ExchangeFolderTag tag) {
        String uid = tag.getUid();
        if (uid == null) {
            throw new RequiredAttributesException(tag.getTagPublicName(),
                    "uid");
        }

        ExchangeConnection con = null;
        boolean getTempConnection = false;
        con = tag.getConnection(false);
        if (con == null) {
            con = tag.createConnection();
            getTempConnection = true;
        }

        try {
            con.emptyFolder(uid, tag.getDeleteType(), tag.getDeleteSubFolders());
        } catch (Throwable t) {
            tag.processException(t);
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
    }

    /**
     * Copies the source folder into the destination folder; the id returned by the connection is
     * stored only if a result variable is named.
     */
    public static void copyFolder(ExchangeFolderTag tag) {
        ExchangeConnection con = null;
        boolean getTempConnection = false;
        con = tag.getConnection(false);
        if (con == null) {
            con = tag.createConnection();
            getTempConnection = true;
        }

        try {
            String folderId = con.copyFolder(tag.getSourceFolderId(), tag.getDestinationFolderId());
            String uidVarName = tag.getResult();
            if (uidVarName != null) {
                tag.getPageContext().setAttribute(uidVarName, folderId);
            }
        } catch (Throwable t) {
            tag.processException(t);
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
    }

    /**
     * Moves the source folder into the destination folder and stores the id returned by moveFolder
     * in the optional result variable.
     */
    public static void moveFolder(ExchangeFolderTag tag) {
        ExchangeConnection con = null;
        boolean getTempConnection = false;
        con = tag.getConnection(false);
        if (con == null) {
            con = tag.createConnection();
            getTempConnection = true;
        }

        try {
            String folderId = con.moveFolder(tag.getSourceFolderId(), tag.getDestinationFolderId());
            String uidVarName = tag.getResult();
            if (uidVarName != null) {
                tag.getPageContext().setAttribute(uidVarName, folderId);
            }
        } catch (Throwable t) {
            tag.processException(t);
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
    }
}
