/*
 * Handles the folder tag for an Exchange connection. Each attribute setter checks its value as it
 * is assigned. addFilter gathers filter criteria into filterInfo. doStartTag requires a folder
 * struct for create and modify, then lets the body run. doEndTag checks the attributes each action
 * needs and dispatches to FolderTagHelper, passing the tag itself so the helper reads state
 * through the getters. Afterwards release replaces filterInfo and clears folder. The other fields
 * set here, such as deleteType and the folder ids, are not reset by this class's release.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.DeleteType;
import coldfusion.exchange.EffectiveRights;
import coldfusion.exchange.ExchangeFolder;
import coldfusion.exchange.FolderFilterInfo;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class ExchangeFolderTag extends ExchangeTag implements ExchangeFilterable, FolderConstants
{
   	/**
   	 * Action names are matched case-insensitively. The create, modify and delete actions are
   	 * compared against inline literals instead of these constants.
   	 */
   	private static final String action_getInfo = "getInfo";
   	private static final String action_getExtendedInfo = "getExtendedInfo";
   	private static final String action_findSubFolders = "findSubfolders";
   	private static final String action_empty = "empty";
   	private static final String action_copy = "copy";
   	private static final String action_move = "move";

   	/**
   	 * Accumulates criteria across addFilter calls. release swaps in a fresh instance.
   	 */
   	FolderFilterInfo filterInfo = new FolderFilterInfo();

    private Map folder = null;
	/**
	 * Stays MoveToDeletedItems unless setDeleteType is called.
	 */
	private DeleteType deleteType = DeleteType.MoveToDeletedItems;
	private String pathDelimitter = "/";
	private String folderPath;
	private String parentFolderId;
	private boolean deleteSubFolders;
	private String sourceFolderId;
	private String destinationFolderId;
    
	/**
	 * Both maps hold upper-cased names as keys and values. They act as whitelists for filter keys
	 * and for folder struct keys.
	 */
	static private HashMap validFilterAttributes;
    static private HashMap validFolderAttributes;
    
    static
    {
    	validFolderAttributes = new HashMap();
    	validFolderAttributes.put( "DisplayName".toUpperCase(), "DisplayName".toUpperCase() ); 
    	validFolderAttributes.put( "FolderClass".toUpperCase(), "FolderClass".toUpperCase() ); 
    	validFolderAttributes.put( "PathSeparator".toUpperCase(), "PathSeparator".toUpperCase() );
    	validFolderAttributes.put( "DeleteType".toUpperCase(), "DeleteType".toUpperCase() );
    	validFolderAttributes.put( "DeleteSubFolders".toUpperCase(), "DeleteSubFolders".toUpperCase() );
    	validFolderAttributes.put( "Folder".toUpperCase(), "Folder".toUpperCase() );
    	
    	validFilterAttributes = new HashMap();
    	validFilterAttributes.put( "DisplayName".toUpperCase(), "DisplayName".toUpperCase() );
    	validFilterAttributes.put( "FolderClass".toUpperCase(), "FolderClass".toUpperCase() );
    	validFilterAttributes.put( "ChildFolderCount".toUpperCase(), "ChildFolderCount".toUpperCase() );
    	validFilterAttributes.put( "TotalCount".toUpperCase(), "TotalCount".toUpperCase() );
    	validFilterAttributes.put( "UnreadCount".toUpperCase(), "UnreadCount".toUpperCase() );
    	validFilterAttributes.put( "EffectiveRights".toUpperCase(), "EffectiveRights".toUpperCase() );
    	
    	// MaxRows and the helper keys value, from and to are also accepted as filter names. A
    	// filter named value, from or to passes validation but matches no branch in addFilter, so
    	// it sets nothing.
    	validFilterAttributes.put( "MaxRows".toUpperCase(), "MaxRows".toUpperCase() );
    	validFilterAttributes.put( "value".toUpperCase(), "value".toUpperCase() );
    	validFilterAttributes.put( "from".toUpperCase(), "from".toUpperCase() );
    	validFilterAttributes.put( "to".toUpperCase(), "to".toUpperCase() );
    }

    PageContext getPageContext()
    {
    	return pageContext;
    }

    FolderFilterInfo getFilterInfo()
    {
    	return filterInfo;
    }

    /**
     * The three count attributes take a from/to range. Every other attribute takes a single
     * non-empty String under the key value.
     */
    public void addFilter( String attribName, HashMap values )
    {
    	if ( isValidAttributeKey( attribName, validFilterAttributes ) == false ) {
    		ExchangeExceptions.throwInvalidFilterAttributeKeyException( attribName, "cfexchangefolder" );
    	}
    	
    	// At least one bound must be given. For example, from=2 with no to sets only the lower
    	// bound. With neither key, both slots stay -1 and the value exception is raised.
    	if ( attribName.equalsIgnoreCase( "ChildFolderCount" ) ) {
            int[] result =  getFromAndToValuesForTheAttribute("ChildFolderCount",values);
            boolean valueSet = false;
            if ( result[0] != -1 ){
            	filterInfo.setFromChildFolderCount( result[0] );
            	valueSet= true;
            }
            if ( result[1] != -1 ){
            	filterInfo.setToChildFolderCount( result[1] );
            	valueSet= true;
            }
            if(!valueSet){
            	ExchangeExceptions.throwInvalidAttributeValueException("ChildFolderCount");
            }
            return;
    	}
    	
    	if ( attribName.equalsIgnoreCase( "TotalCount" ) ) {
    		 int[] result =  getFromAndToValuesForTheAttribute("TotalCount",values);
    		 boolean valueSet = false;
             if ( result[0] != -1 ){
             	filterInfo.setFromTotalCount( result[0] );
             	valueSet= true;
             }
    		 if ( result[1] != -1 ){
              	filterInfo.setToTotalCount( result[1] );
              	valueSet= true;
              }
    		 if(!valueSet){
             	ExchangeExceptions.throwInvalidAttributeValueException("TotalCount");
             }
    		 return;
    	}
    	
    	if ( attribName.equalsIgnoreCase( "UnreadCount" ) ) {
    		int[] result =  getFromAndToValuesForTheAttribute("UnreadCount",values);
   		 	boolean valueSet = false;
            if ( result[0] != -1 ){
            	filterInfo.setFromUnreadCount( result[0] );
            	valueSet= true;
            }
            if ( result[1] != -1 ){
             	filterInfo.setToUnreadCount( result[1] );
             	valueSet= true;
             }
   		 	if(!valueSet){
            	ExchangeExceptions.throwInvalidAttributeValueException("UnreadCount");
            }
   		 	return;
    	}
    	
    	// Reached only by attributes other than the three counts. A null or empty value, or one
    	// that is not a String, is reported before any setter runs.
    	Object value = values.get( "value" ); 
    	if ( value == null || value.toString().length() == 0 ) {
    		ExchangeExceptions.throwEmptyAttributeValueException( attribName );
    	}
    	if ( ( value instanceof String ) == false ) {
    		ExchangeExceptions.throwInvalidStringValueException( attribName );
    	}
    	    	
    	if ( attribName.equalsIgnoreCase( "MaxRows" ) ) {
    		int maxRows = ExchangeTag.castInt( value, "MaxRows" );
    		// -1 is the one non-positive value allowed. For example, 0 or -5 raise the
    		// non-positive error, while -1 is stored.
    		if ( maxRows <= 0 && maxRows != -1 ) {
    			ExchangeExceptions.throwNonPositiveValueException( "MaxRows" );
    		}
    		filterInfo.setMaxRows( maxRows );
    	} else if ( attribName.equalsIgnoreCase( "DisplayName" ) ) {
        	filterInfo.setDisplayName( value.toString() );        
    	} else if ( attribName.equalsIgnoreCase( "FolderClass" ) ) {
            filterInfo.setFolderClass( value.toString() );        
    	} else if( attribName.equalsIgnoreCase( "EffectiveRights" )){
            // A null result means the text matched no known rights value.
            EffectiveRights effectiveRights =  ExchangeFolder.stringToEffectiveRights(value.toString());
            if(null == effectiveRights){
            	ExchangeExceptions.throwInvalidAttributeValueException( attribName );
            }
            filterInfo.setEffectiveRights(effectiveRights);
    	}
    }

	/**
	 * Returns {from, to}, where -1 marks a bound that was not supplied. A negative bound that was
	 * supplied is reported through throwNonPositiveValueException. Zero is accepted.
	 */
	private  int[] getFromAndToValuesForTheAttribute(String attributeName,HashMap values) {
		int[] result = new int[2];
		int from = -1;
		int to = -1;
		if ( values.containsKey( "from" ) ) {
			from = ExchangeTag.castInt( values.get( "from" ), "from" );
			if ( from < 0 ) {
				ExchangeExceptions.throwNonPositiveValueException( attributeName );
			}
		}
		if ( values.containsKey( "to" ) ) {
			to = ExchangeTag.castInt( values.get( "to" ), "to" );
			if ( to < 0 ) {
				ExchangeExceptions.throwNonPositiveValueException( attributeName );
			}
		}
		result[0]=from;
		result[1]=to;
		return result;
	}

   	/**
   	 * The base class start logic and onTagStart run before the folder check. Returning
   	 * EVAL_BODY_INCLUDE processes the tag body, so any addFilter calls made there happen before
   	 * doEndTag.
   	 */
   	public int doStartTag() throws JspException
    {
		super.doStartTag();
		onTagStart();
		// create and modify need a folder struct, set through setFolder.
		if( (action.equalsIgnoreCase("create") || action.equalsIgnoreCase("modify")) && (getFolder() == null) ){
			throw new RequiredAttributesException( getTagPublicName(), "Folder" );
		}
		return EVAL_BODY_INCLUDE;
    }

	/**
	 * The query actions need a result name. delete and empty need a non-blank uid. copy and move
	 * need both a source id and a destination id. An unrecognised action dispatches nothing but
	 * still reaches release.
	 */
	public int doEndTag() throws JspException
    {
        super.doEndTag();
                      
        if( action.equalsIgnoreCase(action_getInfo ) ) {
            if ( getName() == null ) {
                throw new RequiredAttributesException( getTagPublicName(), "name" );
            }
        	FolderTagHelper.getFolderInfo(this); 
        }else if( action.equalsIgnoreCase(action_getExtendedInfo ) ) {            
            if ( getName() == null ) {
                throw new RequiredAttributesException( getTagPublicName(), "name" );
            }
            FolderTagHelper.getFolderExtendedInfo(this);            
        }else if( action.equalsIgnoreCase(action_findSubFolders ) ) {
            if ( getName() == null ) {
                throw new RequiredAttributesException( getTagPublicName(), "name" );
            }
            FolderTagHelper.findSubFolders(this);
        }else if( action.equalsIgnoreCase("create") ) {
            FolderTagHelper.saveFolder(this, getFolder(), true);
        }else if( action.equalsIgnoreCase("modify") ){
            FolderTagHelper.saveFolder(this, getFolder(), false);
        }else if( action.equalsIgnoreCase("delete") ) {
        	if(getUid() == null || getUid().trim().length() == 0){
        		ExchangeExceptions.throwInvalidAttributeValueException( "uid" );
        	}
            FolderTagHelper.deleteFolder(this);
        }else if( action.equalsIgnoreCase(action_empty) ) { 
        	if(getUid() == null || getUid().trim().length() == 0){
        		ExchangeExceptions.throwInvalidAttributeValueException( "uid" );
        	}
            FolderTagHelper.emptyFolder(this);
        }else if( action.equalsIgnoreCase(action_copy) ) {
        	if(getSourceFolderId() == null || getSourceFolderId().trim().length() == 0){
        		ExchangeExceptions.throwInvalidAttributeValueException( "sourcefolderid" );
        	}
        	if(getDestinationFolderId() == null || getDestinationFolderId().trim().length() == 0){
        		ExchangeExceptions.throwInvalidAttributeValueException( "destinationfolderid" );
        	}
            FolderTagHelper.copyFolder(this);
        }else if( action.equalsIgnoreCase(action_move) ) {
        	if(getSourceFolderId() == null || getSourceFolderId().trim().length() == 0){
        		ExchangeExceptions.throwInvalidAttributeValueException( "sourcefolderid" );
        	}
        	if(getDestinationFolderId() == null || getDestinationFolderId().trim().length() == 0){
        		ExchangeExceptions.throwInvalidAttributeValueException( "destinationfolderid" );
        	}
            FolderTagHelper.moveFolder(this);
        }
        // release runs before onTagEnd and clears filterInfo and folder, so a reused tag instance
        // does not carry filters into its next use.
        release();
        onTagEnd();
        return EVAL_PAGE;
    }
        
    public Map getFolder()
    {
        return folder;
    }

    /**
     * The struct's keys are checked against validFolderAttributes before it is stored.
     */
    public void setFolder( Map folder )
    {
        validateStruct( folder, validFolderAttributes, "cfexchangefolder", "folder" );
        this.folder = folder;
    }
    
    /**
     * Resets only filterInfo and folder beyond what the base release does.
     */
    public void release()
    {
    	super.release();
    	filterInfo = new FolderFilterInfo();
        folder  = null;
    }

	/**
	 * Null or blank input is reported first. After that, the text must name one of the three
	 * delete types.
	 */
	public void setDeleteType(String deleteType)
	{
		if(deleteType == null || deleteType.trim().length() == 0){
			ExchangeExceptions.throwInvalidAttributeValueException( "deletetype" );
		}
		this.deleteType = stringToDeleteType(deleteType);
	}

	/**
	 * Compares the input case-insensitively with each constant's toString. For example,
	 * "harddelete" maps to HardDelete when that constant's text is HardDelete. The final return
	 * null is reached only if the exception call returns.
	 */
	private DeleteType stringToDeleteType(String deleteType)
	{
		if(deleteType.equalsIgnoreCase(DeleteType.HardDelete.toString())){
			return DeleteType.HardDelete;
		}
		if(deleteType.equalsIgnoreCase(DeleteType.SoftDelete.toString())){
			return DeleteType.SoftDelete;
		}
		if(deleteType.equalsIgnoreCase(DeleteType.MoveToDeletedItems.toString())){
			return DeleteType.MoveToDeletedItems;
		}
		ExchangeExceptions.throwInvalidAttributeValueException( "deletetype" );
		return null;
	}

	public DeleteType getDeleteType() {
		return deleteType;
	}
	
	public String getPathDelimitter() {
		return pathDelimitter;
	}

	/**
	 * The same null-or-blank check guards this setter and every string setter below.
	 */
	public void setPathDelimitter(String pathDelimitter) {
		if(pathDelimitter == null || pathDelimitter.trim().length() == 0){
			ExchangeExceptions.throwInvalidAttributeValueException( "pathDelimitter" );
		}
		this.pathDelimitter = pathDelimitter;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		if(folderPath == null || folderPath.trim().length() == 0){
			ExchangeExceptions.throwInvalidAttributeValueException( "folderPath" );
		}
		this.folderPath = folderPath;
	}

	public void setParentFolderId(String parentFolderId) {
		if(parentFolderId == null || parentFolderId.trim().length() == 0){
			ExchangeExceptions.throwInvalidAttributeValueException( "parentFolderId" );
		}
		this.parentFolderId = parentFolderId;
	}
	public String getParentFolderId() {
		return parentFolderId;
	}

	public void setDeleteSubFolders(String deleteSubFolders) {
		if(deleteSubFolders == null || deleteSubFolders.trim().length() == 0){
			ExchangeExceptions.throwInvalidAttributeValueException( "deletesubfolders" );
		}
		// The text is converted through castBoolean, which is given the attribute name.
		this.deleteSubFolders = ExchangeTag.castBoolean( deleteSubFolders, "deletesubfolders" );
	}

	public boolean getDeleteSubFolders() {
		return deleteSubFolders;
	}

	public void setSourceFolderId(String sourceFolderId) {
		if(sourceFolderId == null ||  sourceFolderId.trim().length() == 0){
			ExchangeExceptions.throwInvalidAttributeValueException( "sourceFolderId" );
		}
		this.sourceFolderId = sourceFolderId;
	}

	public String getSourceFolderId() {
		return sourceFolderId;
	}

	public void setDestinationFolderId(String destinationFolderId) {
		if(destinationFolderId == null || destinationFolderId.trim().length() == 0){
			ExchangeExceptions.throwInvalidAttributeValueException( "destinationFolderId" );
		}
		this.destinationFolderId = destinationFolderId;
	}

	public String getDestinationFolderId() {
		return destinationFolderId;
	}
}
