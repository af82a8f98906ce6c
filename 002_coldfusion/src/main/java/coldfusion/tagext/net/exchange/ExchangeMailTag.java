package coldfusion.tagext.net.exchange;

import coldfusion.exchange.MessageFilterInfo;
import coldfusion.runtime.Cast;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * The custom tag for performing various mail related operations
 * between ColdFusion and Exchange Server.<br>
 * Attributes supported:
 * <ul>
 * <li>Action         - (one of the following:
 *                       get, delete, set, getAttachments, deleteAttachments, getMeetingInfo, move)</li>
 * <li>DestinationFolder - (string, path to hold moved mail messages; required for move)</li>
 * <li>Name			  - (string, the resulting query's name; required for get and getMeetingInfo)</li>
 * <li>GetHeaders     - (boolean, whether or not to include the mail headers in the query result)</li>
 * <li>Message		  - (struct, the mail message's information; required for set)</li>
 * <li>Folder         - (string, the folder path)</li>
 * <li>FolderId       - (string, the folder id)</li>
 * <li>MeetingUID     - (string, required when Action="getMeetingInfo")</li>
 * <li>MailUID        - (string, the mail's uid)</li>
 * <li>Filter         - a struct specifying the name/structure pair(s) to be used in the filter;
 * <ul>
 * <li>TimeReceived (struct)</li>
 * <li>TimeSent     (struct)</li>
 * <li>Importance   (struct)</li>
 * <li>Sensitivity  (struct)</li>
 * <li>HasAttachment(struct containing a single boolean field 'value')</li>
 * <li>Subject      (struct containing a single string field 'value')</li>
 * <li>Message      (struct containing a single string field 'value')</li>
 * <li>IsRead       (struct containing a single boolean field 'value')</li>
 * <li>Folder       (struct containing a single string field 'value', the folder pathname)</li>
 * <li>FolderId     (struct containing a single string field 'value', the folder id)</li>
 * <li>uid	        (struct containing a single non-empty string field 'value', which is the mail's uid)</li>
 * <li>MaxRows      (struct containing a single integer field 'value', which dictates the max returned items; a positive value or -1)</li>
 * <li>MessageType  <br>(struct containing a single string field 'value' field, which is the message type.<br>
 *                   Supported values are 'ALL', 'Mail', 'Meeting', 'Meeting_Request', 'Meeting_Response', 'Meeting_Cancel'</li>
 * <li>lastModified(a struct containing the key/value pairs for the earliest timestamp ("from")
 *                  and latest (or most recent) timestamp ("to"), at least one must be present.
 *                   If both "from" and "to" are specified, then the "from" timestamp must not be later than the "to" timestamp,
 *                   otherwise an exception is thrown.</li>
 * </ul>
 * </ul>
 */
public class ExchangeMailTag extends ExchangeTag implements ExchangeFilterable,MailConstants
{
    // the filter attribute keys for all of the field attributes that are used in
    // the filter struct.
    private static HashMap validFilterAttributes = new HashMap();

    // the attribute keys allowed in the message struct.
    private static HashMap validMessageAttributes = new HashMap();

    /**
     * Accumulates the criteria from every addFilter call during one use of the tag. A later filter
     * for the same key overwrites the earlier setting. This instance is replaced in release().
     */
    MessageFilterInfo filterInfo = new MessageFilterInfo();

    /**
    * The mail message content struct
    */
    private Map message = null;

    private String folder = null;
    private String folderId = null;

    private String meetingUID = null;
    private String mailUID = null;

    private String destinationFolder = null;

    private boolean getHeaders = false;

    /**
    * Static initializer.
    */
    static
    {
        /*
        * initialize the HashMaps
        */
        validMessageAttributes.put("Sensitivity".toUpperCase(),"Sensitivity".toUpperCase());
        // Each map is used as a set of allowed keys. Key and value are the same upper-cased name,
        // so lookups are expected in upper case.
        validMessageAttributes.put("Importance".toUpperCase(),"Importance".toUpperCase());
        validMessageAttributes.put("IsRead".toUpperCase(),"IsRead".toUpperCase());

        // TimeReceived is registered twice. The second put replaces the entry with an identical
        // one, so the set is unchanged.
        validFilterAttributes.put("TimeReceived".toUpperCase(),"TimeReceived".toUpperCase());
        validFilterAttributes.put("from".toUpperCase(),"from".toUpperCase());
        validFilterAttributes.put("to".toUpperCase(),"to".toUpperCase());
        validFilterAttributes.put("TimeReceived".toUpperCase(),"TimeReceived".toUpperCase());
        validFilterAttributes.put("TimeSent".toUpperCase(),"TimeSent".toUpperCase());
        validFilterAttributes.put("value".toUpperCase(),"value".toUpperCase());
        validFilterAttributes.put("MaxRows".toUpperCase(),"MaxRows".toUpperCase());

        validFilterAttributes.put("FromId".toUpperCase(),"FromId".toUpperCase());
        validFilterAttributes.put("ToId".toUpperCase(),"ToId".toUpperCase());
        validFilterAttributes.put("Importance".toUpperCase(),"Importance".toUpperCase());
        validFilterAttributes.put("Sensitivity".toUpperCase(),"Sensitivity".toUpperCase());
        validFilterAttributes.put("HasAttachment".toUpperCase(),"HasAttachment".toUpperCase());
        validFilterAttributes.put("Subject".toUpperCase(),"Subject".toUpperCase());
        validFilterAttributes.put("Message".toUpperCase(),"Message".toUpperCase());
        validFilterAttributes.put("IsRead".toUpperCase(),"IsRead".toUpperCase());
        validFilterAttributes.put("Folder".toUpperCase(),"Folder".toUpperCase());
        validFilterAttributes.put("FolderId".toUpperCase(),"FolderId".toUpperCase());
        validFilterAttributes.put("uid".toUpperCase(),"uid".toUpperCase());
        validFilterAttributes.put("BCC".toUpperCase(),"BCC".toUpperCase());
        validFilterAttributes.put("CC".toUpperCase(),"CC".toUpperCase());

        validFilterAttributes.put("MessageType".toUpperCase(),"MessageType".toUpperCase());
        validFilterAttributes.put("lastModified".toUpperCase(),"lastModified".toUpperCase());
    }

    /**
     * Get the {@link javax.servlet.jsp.PageContext PageContext} of this tag.
     *
     * @return The <tt>PageContext</tt>.
     */
    PageContext getPageContext()
    {
        // Package-level accessor that gives helpers in this package, such as MailTagHelper, the
        // page context of the running tag.
        return pageContext;
    }

    /**
     * Get the contents (message) attribute as a mail message struct context.
     *
     * @return the contents (message) attribute as mail message struct context.
     * @see  coldfusion.tagext.net.exchange.ExchangeMailTag#setMessage(Map)
     */
    public Map getMessage()
    {
        return message;
    }

    /**
     * Set whether or not to include the mail headers in the query result.
     *
     * @param getHeaders boolean indicating whether or not to include the mail headers in the query result.
     * @see  coldfusion.tagext.net.exchange.ExchangeMailTag#getGetHeaders()
     */
    public void setGetHeaders(boolean getHeaders)
    {
        this.getHeaders = getHeaders;
    }

    /**
     * Get the setting to whether or not to include the mail headers in the query result.
     *
     * @return boolean indicating whether or not to include the mail headers in the query result.
     * @see  coldfusion.tagext.net.exchange.ExchangeMailTag#setGetHeaders(boolean)
     */
    public boolean getGetHeaders()
    {
        return getHeaders;
    }

    /**
     * Set the path of the destination folder.
     *
     * @param folderName the path of the destination folder.
     * @see  coldfusion.tagext.net.exchange.ExchangeMailTag#getDestinationFolder()
     */
    public void setDestinationFolder(String folderName)
    {
        destinationFolder = folderName;
    }

    /**
     * Get the path of destination folder.
     *
     * @return the path of destination folder.
     * @see coldfusion.tagext.net.exchange.ExchangeMailTag#setDestinationFolder(String)
     */
    public String getDestinationFolder ()
    {
        return destinationFolder;
    }

    /**
     * Set the mail message struct to save.
     *
     * @param msg the mail message struct to save.
     * @see  coldfusion.tagext.net.exchange.ExchangeMailTag#getMessage()
     */
    public void setMessage(Map msg)
    {
        // The message struct is checked as soon as the attribute is assigned, so a bad key fails
        // before doEndTag runs. Only Sensitivity, Importance and IsRead are accepted as keys.
        validateStruct(msg, validMessageAttributes, "cfexchangemail", "message");
        message = msg;
    }

    /**
     * Get the folder path specified by a user.
     *
     * @return the folder path specified by a user.
     * @see  coldfusion.tagext.net.exchange.ExchangeMailTag#setFolder(String)
     */
    public String getFolder ()
    {
        return folder;
    }

    /**
     * Set the folder path specified by a user.
     *
     * @param folder the folder path specified by a user.
     * @see  coldfusion.tagext.net.exchange.ExchangeMailTag#getFolder()
     */
    public void setFolder (String folder)
    {
        this.folder = folder;
    }

    /**
     * Get the folder id specified by a user.
     *
     * @return the folder id specified by a user.
     * @see  coldfusion.tagext.net.exchange.ExchangeMailTag#setFolderId(String)
     */
    public String getFolderId ()
    {
        return folderId;
    }

    /**
     * Set the folder id specified by a user.
     *
     * @param folderId the folder id specified by a user.
     * @see  coldfusion.tagext.net.exchange.ExchangeMailTag#getFolderId()
     */

    public void setFolderId (String folderId)
    {
        this.folderId = folderId;
    }

    /**
     * Get the meetingUID specified by the user.
     *
     * @return the meetingUID specified by the user.
     * @see coldfusion.tagext.net.exchange.ExchangeMailTag#setMeetingUID(String)
     */
    public String getMeetingUID ()
    {
        return meetingUID;
    }

    /**
     * Set the meetingUID specified by the user.
     *
     * @param meetingUID the meetingUID specified by the user.
     * @see coldfusion.tagext.net.exchange.ExchangeMailTag#getMeetingUID()
     */
    public void setMeetingUID(String meetingUID)
    {
       this.meetingUID = meetingUID;
    }

    /**
     * Get the mailUID specified by the user.
     *
     * @return the mailUID specified by the user.
     * @see coldfusion.tagext.net.exchange.ExchangeMailTag#setMailUID(String)
     */
    public String getMailUID ()
    {
        return this. mailUID;
    }

    /**
     * Set the mailUID specified by a user.
     *
     * @param mailUID the mailUID specified by a user.
     * @see coldfusion.tagext.net.exchange.ExchangeMailTag#getMailUID()
     */
    public void setMailUID (String mailUID)
    {
        this.mailUID = mailUID;
    }

    /**
    * get the FilterInfo struct constructed by this tag.
    * @return the FilterInfo struct constructed by this tag.
    */
    MessageFilterInfo getFilterInfo()
    {
        return filterInfo;
    }

    /**
     * Add a filter (key/value pair) to the current list of filters.
     * Each of the keys must be in the following list:<br>
     * <ul>
     * <li>Sensitivity -  (string)</li>
     * <li>Importance -  (string)</li>
     * <li>IsRead -  (boolean )</li>
     * <li>TimeReceived - (a struct with <i>from</i> and/or <i>to</i> keys,
     * indicating earliest (from) and latest (to) timestamps for received mail messages to be returned;
     * at least one of the keys must be present.)</li>
     * <li>TimeSent - (a struct with <i>from</i> and/or <i>to</i> keys,
     * indicating earliest (from) and latest (to) timestamps for sent mail messages to be returned;
     * at least one of the keys must be present.)</li>
     * <li>lastModified - (a struct with <i>from</i> and/or <i>to</i> keys;
     * at least one of the keys must be present, and <i>to</i> must not be earlier than <i>from</i>.)</li>
     * <li>MaxRows (integer, a positive value or -1)</li>
     * <li>FromId - (string, the from user's id)</li>
     * <li>ToId - (string, the to user's id)</li>
     * <li>Folder	(string, the folder's pathname)</li>
     * <li>FolderId	(string, the folder's id)</li>
     * <li>Subject	(string, the subject)</li>
     * <li>Message	(string, the message text)</li>
     * <li>HasAttachment (boolean, yes if message has attachments)</li>
     * <li>uid (string, the unique uid for the mail messages)</li>
     * <li>MessageType  <br>(struct containing a single string field 'value' field, which is the message type.<br>
     *               Supported values are 'ALL', 'Mail', 'Meeting', 'Meeting_Request', 'Meeting_Response', 'Meeting_Cancel'</li>
     * </ul>
     * <p>For all of the field filters (i.e., except for TimeReceived, TimeSent and lastModified filters),
     * the supplied value must be a non-empty string.</p>
     * @param attribName the key, as a string.
     * @param values the contents of the key, as a HashMap.
     */
    @Override
    public void addFilter (String attribName, HashMap values)
    {
        // Keys in validFilterAttributes are stored upper-cased. The map also holds the sub-keys
        // FROM, TO and VALUE as well as BCC and CC, so the check accepts those names too.
        if (!isValidAttributeKey(attribName, validFilterAttributes))
        {
            // throw an exception here - invalid key specifier for filters
            ExchangeExceptions.throwInvalidFilterAttributeKeyException(attribName, "cfexchangemail");
        }

        // Only the field filters read "value"; the date filters read "from" and "to" instead. For
        // date filters, "value" is used only to choose which error to raise.
        Object value = values.get("value");
        Date fromDate = null;
        Date toDate = null;

        if (attribName.equalsIgnoreCase("TimeReceived"))
        {
            // get the "from" timestamp
            if (values.containsKey("from"))
            {
                // The "from" and "to" keys are looked up exactly as written here, unlike the outer
                // filter name, which is matched ignoring case. Presence of a key is enough to
                // attempt the cast.
                fromDate = Cast._Date(values.get("from"));
            }

            // get the "to" timestamp
            if (values.containsKey("to"))
            {
                toDate = Cast._Date(values.get("to"));
            }

            // validate keys/values
            // we must have at least one timestamp in the filter
            if (fromDate == null && toDate == null)
            {
                // A struct with "value" but no "from" or "to" is treated as the wrong filter shape
                // and reported with the date-specific error. Only a struct with none of the three
                // gets the generic invalid-value error.
                if (value != null)
                {
                    // invalid attribute specifier
                    ExchangeExceptions.throwInvalidFilterAttributesForDateExcpetion();
                }
                // we are missing both the from and to dates
                ExchangeExceptions.throwInvalidAttributeValueException("TimeReceived");
            }
            else
            {
                // we got a non-null value for either/both fromDate and toDate
                filterInfo.setFromTimeReceived(fromDate);
                // Both ends are always assigned, so an absent end is stored as null and replaces
                // any value set by an earlier TimeReceived filter.
                filterInfo.setToTimeReceived(toDate);
            }
        }
        else if (attribName.equalsIgnoreCase("TimeSent"))
        {
            // get the "from" timestamp
            if (values.containsKey("from"))
            {
                fromDate = Cast._Date(values.get("from"));
            }

            // get the "to" timestamp
            if (values.containsKey("to"))
            {
                toDate = Cast._Date(values.get("to"));
            }

            // validate keys/values
            // we must have at least one timestamp in the filter
            if (fromDate == null && toDate == null)
            {
                if (value != null)
                {
                    // invalid attribute specifier
                    ExchangeExceptions.throwInvalidFilterAttributesForDateExcpetion();
                }
                // we are missing both the from and to dates
                ExchangeExceptions.throwInvalidAttributeValueException("TimeSent");
            }
            else
            {
                // we got a non-null value for either/both fromDate and toDate
                filterInfo.setFromTimeSent(fromDate);
                // Both ends are always assigned, so an absent end is stored as null and replaces
                // any value set by an earlier TimeSent filter.
                filterInfo.setToTimeSent(toDate);
            }
        }

        else if (attribName.equalsIgnoreCase("lastModified"))
        {

            // get the "from" timestamp
            if (values.containsKey("from"))
            {
                // Uses castDate with the key name rather than Cast._Date, unlike the other two
                // date filters.
                fromDate = castDate(values.get("from"), "from");
            }

            // get the "to" timestamp
            if (values.containsKey("to"))
            {
                toDate = castDate(values.get("to"), "to");
            }

            // If both "from" and "to" are specified, then "to" must not be earlier than "from"
            if ((fromDate != null) && (toDate != null) && toDate.compareTo(fromDate) < 0)
            {
                ExchangeExceptions.throwInvalidStartEndTimeException();
            }


            // validate keys/values
            // we must have at least one timestamp in the filter
            if (fromDate == null && toDate == null)
            {
                if (value != null)
                {
                    // invalid attribute specifier
                    ExchangeExceptions.throwInvalidFilterAttributesForDateExcpetion();
                }
                // we are missing both the from and to dates
                ExchangeExceptions.throwInvalidAttributeValueException("lastModified");
            }
            else
            {
                // we got a non-null value for either/both fromDate and toDate
                filterInfo.setFromLastModifiedDate(fromDate);
                // Both ends are always assigned, so an absent end is stored as null and replaces
                // any value set by an earlier lastModified filter.
                filterInfo.setToLastModifiedDate(toDate);
            }


        }
        else
        {
            // Applies to every non-date filter, including MaxRows and the boolean fields. A
            // missing "value" key and an empty string fail the same way.
            if (value == null || value.toString().length() == 0)
            {
                ExchangeExceptions.throwEmptyAttributeValueException(attribName);
            }

            // Because the empty check above runs first, an empty value reports an empty-value
            // error rather than a type error. A non-String value, even a number or boolean, is
            // rejected here, so MaxRows, HasAttachment and IsRead must arrive as strings and are
            // converted below.
            if (!(value instanceof String))
            {
                ExchangeExceptions.throwInvalidStringValueException(attribName);
            }

            if (attribName.equalsIgnoreCase("MaxRows"))
            {
                /*
                * MaxRows must be a non-zero positive integer OR -1 for default
                * i.e., no limit on the max number of rows
                */
                int maxRows = castInt(value, "MaxRows");
                // Accepts any positive integer or exactly -1. For example, 1 and 500 pass, while
                // 0, -2 and -100 are rejected.
                if (maxRows <= 0 && maxRows != -1)
                {
                    ExchangeExceptions.throwNonPositiveValueException("MaxRows");
                }
                filterInfo.setMaxRows(new Integer(maxRows));
            }
            else if (attribName.equalsIgnoreCase("FromId"))
            {
                filterInfo.setFromId (value.toString());
            }
            else if (attribName.equalsIgnoreCase("ToId"))
            {
                filterInfo.setToId(value.toString());
            }
            else if (attribName.equalsIgnoreCase("Importance"))
            {
                if (!validateImportance(value.toString()))
                {
                    ExchangeExceptions.throwInvalidImportanceException("Importance");
                }
                filterInfo.setImportance(value.toString());
            }
            else if (attribName.equalsIgnoreCase("Sensitivity"))
            {
                if (!validateSensitivity(value.toString()))
                {
                    ExchangeExceptions.throwInvalidSensitivityException("Sensitivity");
                }
                filterInfo.setSensitivity (value.toString());
            }
            else if (attribName.equalsIgnoreCase("HasAttachment"))
            {
                // The value has already been required to be a String, so it is converted from its
                // text form.
                filterInfo.setHasAttachment(Cast._boolean(value.toString()));
            }
            else if (attribName.equalsIgnoreCase("Subject"))
            {
                filterInfo.setSubject(value.toString());
            }
            else if (attribName.equalsIgnoreCase("Message"))
            {
                filterInfo.setMessage(value.toString());
            }
            else if (attribName.equalsIgnoreCase("IsRead"))
            {
                filterInfo.setRead(Cast._boolean(value.toString()));
            }

            else if (attribName.equalsIgnoreCase("Folder"))
            {
                filterInfo.setFolder(value.toString());
            }
            else if (attribName.equalsIgnoreCase("FolderId"))
            {
                filterInfo.setFolderId(value.toString());
            }
            else if (attribName.equalsIgnoreCase("uid"))
            {
                // Unlike the general check above, this also rejects a whitespace-only uid such as
                // "   ".
                if (value == null || value.toString().trim().length() == 0)
                {
                    ExchangeExceptions.throwInvalidAttributeValueException("uid");
                }
                filterInfo.setId(value.toString());
            }

            /*** BEGIN MESSAGE TYPE  ****/
            else if (attribName.equalsIgnoreCase("MessageType"))
            {
                // Rejects a whitespace-only type, which would otherwise fall through to the
                // unsupported-type error.
                if (value == null || value.toString().trim().length() == 0)
                {
                    ExchangeExceptions.throwInvalidAttributeValueException("MessageType");
                }
                // Surrounding whitespace is dropped before matching, so " Mail " selects type 1.
                // Matching ignores case: Mail=1, Meeting=2, Meeting_Request=3, Meeting_Response=4
                // and Meeting_Cancel=5.
                String strValue = value.toString().trim();
                if (strValue.equalsIgnoreCase("Mail"))
                    filterInfo.setMessageType(1);
                else if (strValue.equalsIgnoreCase("Meeting"))
                    filterInfo.setMessageType(2);
                else if (strValue.equalsIgnoreCase("Meeting_Request"))
                    filterInfo.setMessageType(3);
                else if (strValue.equalsIgnoreCase("Meeting_Response"))
                    filterInfo.setMessageType(4);
                else if (strValue.equalsIgnoreCase("Meeting_Cancel"))
                    filterInfo.setMessageType(5);
                else if (strValue.equalsIgnoreCase("ALL"))

                {
                    // This is ok, do nothing here since the
                    // MessageFilterInfo default value is for ALL
                }
                else {
                    ExchangeExceptions.throwInvalidMessageTypeException(attribName);
                }


            }
            /*** END MESSAGE TYPE ****/
        }
    }

   /**
    * Starts the tag.
    */
    @Override
    public int doStartTag() throws JspException
    {
        super.doStartTag();
        // onTagStart runs after the parent tag's start processing.
        onTagStart();
        return EVAL_BODY_INCLUDE;
    }

   /**
    * Invokes actions based on the current values of all of the tag's attributes.
    */
    @Override
    public int doEndTag () throws JspException
    {
        // The parent's end processing runs before any action is dispatched.
        super.doEndTag();

        // The action is matched ignoring case. An action matching no branch performs nothing, but
        // the tag is still released and ended below.
        if (action.equalsIgnoreCase("get"))
        {
            if ( getName() == null)
            {
                throw new RequiredAttributesException(getTagPublicName(), "name");
            }

            // Only "get" rejects a whitespace-only name; getMeetingInfo checks for null only.
            if ( getName().trim().length() == 0)
            {
                // throw exception
                ExchangeExceptions.throwInvalidAttributeValueException("name");
            }

            MailTagHelper.getMessages(this);
        }
        else if (action.equalsIgnoreCase("delete"))
        {
            MailTagHelper.deleteMessages(this);
        }

        else if (action.equalsIgnoreCase("getAttachments"))
        {
            // 4 is the mail message type
            getAttachments (4);
        }
        else if (action.equalsIgnoreCase("set"))
        {
            // "set" requires a message struct. Its keys were already validated when setMessage was
            // called.
            if (getMessage() == null)
            {
                throw new RequiredAttributesException(getTagPublicName(), "Message");
            }

            MailTagHelper.saveMail(this, getMessage(), false);
        }

        else if (action.equalsIgnoreCase("getMeetingInfo"))
        {
             if (getName() == null)
            {
                throw new RequiredAttributesException(getTagPublicName(), "name");
            }

            if (getMeetingUID() == null)
            {
                throw new RequiredAttributesException(getTagPublicName(), "MeetingUID");
            }

            // MeetingUID is required, but the mail uid is optional and may be passed as null.
            MailTagHelper.getMeetingInfo(this, getMeetingUID(), getMailUID());
        }

        else if (action.equalsIgnoreCase("move"))
        {
           // "move" requires DestinationFolder; no other action checks it.
           if (getDestinationFolder() == null)
            {
                throw new RequiredAttributesException(getTagPublicName(), "DestinationFolder");
            }

            MailTagHelper.moveMailMessages (this);
        }

        else if (action.equalsIgnoreCase("deleteAttachments"))
        {
            // 4 is the mail message type
            deleteAttachments(4);
        }
        // Clears the per-use state before onTagEnd runs. This is reached only when the action
        // completes without throwing.
        release();
        onTagEnd();
        return EVAL_PAGE;
    }

    /**
    * Resets any applicable instance variables to facilitate tag pooling.
    */
    @Override
    public void release()
    {
        super.release();
        // A fresh filter object is used so that criteria from one use of a pooled tag never carry
        // into the next.
        filterInfo = new MessageFilterInfo();
        message = null;
        folder = null;
        folderId = null;
        meetingUID = null;
        mailUID = null;
        destinationFolder = null;
    }


}
