/*
 * Builds Exchange Web Services SOAP request bodies as strings for GetItem, GetAttachment,
 * FindFolder and FindItem. Each public builder creates a SOAPMessage with the caller's encoding
 * and builds an XMLElement tree whose children attach through the parent constructor argument. It
 * then adds only the root with addMessageElement and returns msg.toString(). FindItem picks a
 * restriction builder by the runtime type of the Exchange object; those builders assemble
 * Restriction XML as text from IsEqualTo fragments made by createEqualToElement, then wrap the
 * text in one XMLElement. Ids, change keys and constant values pass through escapeXmlAttribute
 * before being spliced into quoted attributes.
 */
package coldfusion.exchange.webservice;

import coldfusion.exchange.ExchangeAbstractObject;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeContact;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.webdav.Utils;

import java.util.StringTokenizer;

import org.apache.commons.httpclient.HttpURL;

public class Exchange2007WebServiceHelper {
    /**
     * Requests one item by id and change key, with the Default base shape and MIME content
     * switched off.
     */
    public static String createGetItemRequest(String itemId, String changeKey, String encoding)
        throws Exception
    {
      SOAPMessage msg = new SOAPMessage(encoding);
      XMLElement getItemElm =
          new XMLElement("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">",
                         "</GetItem>", null);
      XMLElement itemShapeElm = new XMLElement("<ItemShape>", "</ItemShape>", null, getItemElm);
      new XMLElement("<t:BaseShape>", "</t:BaseShape>", "Default", itemShapeElm);
      new XMLElement("<t:IncludeMimeContent>", "</t:IncludeMimeContent>", "false",
                     itemShapeElm);
      XMLElement itemIdsElm = new XMLElement("<ItemIds>", "</ItemIds>", null, getItemElm);
      // The ItemId element is self-closing, so it gets no end tag and no text; both attribute
      // values are escaped first.
      new XMLElement("<t:ItemId Id=\"" + escapeXmlAttribute(itemId) + "\" ChangeKey=\"" +
                     escapeXmlAttribute(changeKey) + "\" />", null,
                     null, itemIdsElm);
      msg.addMessageElement(getItemElm);
      return msg.toString();
    }

    /**
     * Requests one attachment by id, with an empty AttachmentShape element and a single
     * AttachmentId.
     */
    public static String createGetAttachmentRequest(String atchId, String encoding)
        throws Exception
    {
      SOAPMessage msg = new SOAPMessage(encoding);
      XMLElement getAtchElm =
          new XMLElement("<GetAttachment xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">",
                         "</GetAttachment>", null);
      new XMLElement("<AttachmentShape/>", null, null, getAtchElm);

      XMLElement atchIdsElm = new XMLElement("<AttachmentIds>", "</AttachmentIds>", null, getAtchElm);
      new XMLElement("<t:AttachmentId Id=\"" + escapeXmlAttribute(atchId) + "\" />", null, null, atchIdsElm);

      msg.addMessageElement(getAtchElm);
      return msg.toString();
    }

    /**
     * Searches one level below a parent folder for a folder whose display name equals folderName.
     * With parentId null, the parent is the well-known folder named by rootFolder; otherwise it is
     * the folder given by parentId and parentChangeKey.
     */
    public static String createFindFolderRequest(String folderName, String rootFolder, String parentId,
                                                 String parentChangeKey, String encoding)
        throws Exception
    {
      SOAPMessage msg = new SOAPMessage(encoding);
      XMLElement findFolderElm =
          new XMLElement("<FindFolder  Traversal=\"Shallow\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">",
                         "</FindFolder>", null);
      XMLElement folderShapeElm =
          new XMLElement("<FolderShape>", "</FolderShape>", null, findFolderElm);
      new XMLElement("<t:BaseShape>", "</t:BaseShape>", "Default", folderShapeElm);
      createEqualToRestriction("folder:DisplayName", folderName, findFolderElm);

      XMLElement parentFolderElm =
          new XMLElement("<ParentFolderIds>", "</ParentFolderIds>", null, findFolderElm);
      if (parentId == null) { // this is a root folder
        new XMLElement("<t:DistinguishedFolderId Id=\"" + escapeXmlAttribute(rootFolder) + "\"/>", null,
                       null, parentFolderElm);
      }
      else {
        new XMLElement("<t:FolderId Id=\"" + escapeXmlAttribute(parentId) + "\" ChangeKey=\"" +
                       escapeXmlAttribute(parentChangeKey) +
                       "\"/>", null, null, parentFolderElm);
      }

      msg.addMessageElement(findFolderElm);

      return msg.toString();
    }

    /**
     * Wraps a single IsEqualTo test in a Restriction element under parent, and returns the
     * Restriction rather than the inner test.
     */
    private static XMLElement createEqualToRestriction(String field, String value,
                                                       XMLElement parent)
        throws Exception
    {
      XMLElement restrictionElm =
          new XMLElement("<Restriction>", "</Restriction>", null, parent);
      Exchange2007WebServiceHelper.createEqualToElement(field, value, restrictionElm);
      return restrictionElm;

    }

    /**
     * Builds an IsEqualTo test comparing a field URI with a constant. With a null parent the
     * element stands alone, and the restriction builders below splice its toString() into their
     * text. The value is escaped, but the field name is inserted as given.
     */
    private static XMLElement createEqualToElement(String field, String value,
                                                   XMLElement parent)
        throws Exception
    {
      XMLElement equalToElm =
          new XMLElement("<ns5:IsEqualTo xmlns:ns5=\"http://schemas.microsoft.com/exchange/services/2006/types\">",
                         "</ns5:IsEqualTo>", null, parent);
      new XMLElement("<ns5:FieldURI FieldURI=\"" + field + "\"/>", null, null, equalToElm);
      XMLElement uriOrContelm = new XMLElement("<ns5:FieldURIOrConstant>",
                                             "</ns5:FieldURIOrConstant>", null, equalToElm);
      new XMLElement("<ns5:Constant Value=\"" + escapeXmlAttribute(value) + "\" />", null, null, uriOrContelm);

      return equalToElm;
    }

    // Escapes characters that would break out of a double-quoted XML attribute value
    private static String escapeXmlAttribute(String value) {
      // A null input comes back as null, not as an empty string.
      if (value == null) {
        return value;
      }
      // The & replacement must come first, or the entities added by the later replacements would
      // be escaped again; "<" would end as "&amp;lt;".
      return value.replace("&", "&amp;")
                  .replace("<", "&lt;")
                  .replace(">", "&gt;")
                  .replace("\"", "&quot;")
                  .replace("'", "&apos;");
    }

    /**
     * Matches appointments that have attachments and whose start equals the appointment's start
     * time, converted by Utils.localToLongExchangeDate. The end time is added only when set, and
     * the subject only when non-empty; all tests sit inside one And. For example, an appointment
     * with a start and a subject but no end gives an And holding three IsEqualTo tests.
     */
    public static XMLElement createCalendarRestriction(ExchangeAppointment apt, XMLElement parent)
        throws Exception
    {
      StringBuffer xmlBuf = new StringBuffer("<Restriction>\n");
      xmlBuf.append("<And xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">\n");
      xmlBuf.append(createEqualToElement("item:HasAttachments", "true", null).toString());
      XMLElement tmpElm =
          createEqualToElement("calendar:Start", Utils.localToLongExchangeDate(apt.
          getStartTime(), true), null);
      xmlBuf.append(tmpElm.toString() + "\n");

      if (apt.getEndTime() != null) {
        tmpElm = createEqualToElement("calendar:End",
                                      Utils.localToLongExchangeDate(apt.getEndTime(), true),
                                      null);
        xmlBuf.append(tmpElm.toString() + "\n");
      }

      String subject = apt.getSubject();
      if (subject != null && subject.length() > 0){
        tmpElm = createEqualToElement("item:Subject", subject, null);
        xmlBuf.append(tmpElm.toString() + "\n");
      }

      xmlBuf.append("</And>\n</Restriction>");
      // The finished text becomes one XMLElement attached to parent.
      return new XMLElement(xmlBuf.toString(), parent);
    }


    /**
     * Finds items in one folder, asking for AllProperties, and narrows them with a restriction
     * chosen by the object's runtime type. An object of none of the four checked types leaves the
     * request with no Restriction element.
     */
    public static String createFindItemRequest(ExchangeAbstractObject exchObj,
                                               String folderName, String parentFolderId,
                                               String parentFolderChangeKey, String encoding)
        throws Exception
    {
      SOAPMessage msg = new SOAPMessage(encoding);
      XMLElement findItemElm =
          new XMLElement("<FindItem Traversal=\"Shallow\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">",
                         "</FindItem>", null);
      XMLElement itemShapeElm = new XMLElement("<ItemShape>", "</ItemShape>", null, findItemElm);
      new XMLElement("<ns2:BaseShape xmlns:ns2=\"http://schemas.microsoft.com/exchange/services/2006/types\">",
                     "</ns2:BaseShape>", "AllProperties", itemShapeElm);

      XMLElement restrictionElm = null;

      if (exchObj instanceof ExchangeAppointment){
        restrictionElm = createCalendarRestriction((ExchangeAppointment)exchObj,findItemElm);
      }
      else if (exchObj instanceof ExchangeContact) {
         restrictionElm = createContactRestriction((ExchangeContact)exchObj,findItemElm);
       }
       else if (exchObj instanceof ExchangeTask) {
        restrictionElm = createTaskRestriction((ExchangeTask)exchObj,findItemElm);
      }
      else if (exchObj instanceof ExchangeMessage) {
          restrictionElm = createMessageRestriction((ExchangeMessage)exchObj,findItemElm);
        }

      XMLElement parentFolderElm =
          new XMLElement("<ParentFolderIds>", "</ParentFolderIds>", null, findItemElm);
      // With no parent folder id, folderName serves as the well-known folder id; otherwise the
      // folder is addressed by its id and change key.
      if (parentFolderId == null) { // this is a root folder
        new XMLElement("<ns3:DistinguishedFolderId Id=\"" + escapeXmlAttribute(folderName) + "\" xmlns:ns3=\"http://schemas.microsoft.com/exchange/services/2006/types\"/>", null,
            null, parentFolderElm);

      }
      else {
        new XMLElement("<t:FolderId Id=\"" + escapeXmlAttribute(parentFolderId) + "\" ChangeKey=\"" +
                       escapeXmlAttribute(parentFolderChangeKey) +
                       "\"  xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"/>", null, null, parentFolderElm);
      }

      msg.addMessageElement(findItemElm);

      return msg.toString();
    }

    /**
     * Requires attachments plus one equality test for each name or company field that is non-null.
     * An empty string still produces a test here, unlike the appointment subject check.
     */
    private static XMLElement createContactRestriction(ExchangeContact contact, XMLElement parent) throws Exception{

      StringBuffer xmlBuf = new StringBuffer("<Restriction>\n");

      xmlBuf.append("<And xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">\n");
      xmlBuf.append(createEqualToElement("item:HasAttachments", "true", null).toString());

      if (contact.getFirstName() != null) {
        XMLElement tmpElm = createEqualToElement("contacts:GivenName", contact.getFirstName(), null);
        xmlBuf.append(tmpElm.toString() + "\n");
      }
      if (contact.getMiddleName() != null) {
        XMLElement tmpElm = createEqualToElement("contacts:MiddleName", contact.getMiddleName(), null);
        xmlBuf.append(tmpElm.toString() + "\n");
      }
      if (contact.getLastName() != null) {
        XMLElement tmpElm = createEqualToElement("contacts:Surname", contact.getLastName(), null);
        xmlBuf.append(tmpElm.toString() + "\n");
      }
      if (contact.getCompany() != null) {
        XMLElement tmpElm = createEqualToElement("contacts:CompanyName", contact.getCompany(), null);
        xmlBuf.append(tmpElm.toString() + "\n");
      }

      xmlBuf.append("</And>\n</Restriction>");

      return new XMLElement(xmlBuf.toString(), parent);
    }

    /**
     * Combines the attachment test with a case-insensitive substring match of the message's
     * InternetMessageId against msg.getId() as escaped by getEncodedHref. The Contains element is
     * built with no parent so that its text can be appended to the buffer.
     */
    private static XMLElement createMessageRestriction(ExchangeMessage msg, XMLElement parent) throws Exception
      {
        StringBuffer xmlBuf = new StringBuffer("<Restriction>\n");

        xmlBuf.append("<And xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">\n");
        xmlBuf.append(createEqualToElement("item:HasAttachments", "true", null).toString());
        XMLElement containsElm = new XMLElement("<ns5:Contains ContainmentComparison=\"IgnoreCase\" ContainmentMode=\"Substring\" xmlns:ns5=\"http://schemas.microsoft.com/exchange/services/2006/types\">",
                                                "</ns5:Contains>", null, null);
        new XMLElement("<ns5:FieldURI FieldURI=\"message:InternetMessageId\"/>", null, null, containsElm);
        // A null id or a failed URL parse yields an empty constant value.
        new XMLElement("<ns5:Constant Value=\"" + escapeXmlAttribute(getEncodedHref(msg.getId())) + "\" />", null, null, containsElm);

        xmlBuf.append(containsElm.toString());
        xmlBuf.append("</And>\n</Restriction>");
        return new XMLElement(xmlBuf.toString(), parent);
      }

      /**
       * The And wrapper is written only when a subject is present; without one, the Restriction
       * holds the attachment test alone.
       */
      private static XMLElement createTaskRestriction(ExchangeTask tsk, XMLElement parent) throws Exception
      {
        StringBuffer xmlBuf = new StringBuffer("<Restriction>\n");
        if (tsk.getSubject() != null){
          xmlBuf.append("<And xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">\n");
        }
        xmlBuf.append(createEqualToElement("item:HasAttachments", "true", null).toString());
        if (tsk.getSubject() != null) {
          XMLElement tmpElm =
              createEqualToElement("item:Subject",tsk.getSubject(), null);
          xmlBuf.append(tmpElm.toString() + "\n");
        }
        if (tsk.getSubject() != null){
          xmlBuf.append("</And>\n");
        }
        xmlBuf.append("</Restriction>");
        return new XMLElement(xmlBuf.toString(), parent);
      }

      /**
       * Escapes href with HttpURL.getEscapedURI, and returns an empty string for null input or for
       * any exception raised while parsing.
       */
      private static String getEncodedHref(String href) {

          if (href == null) {
            return "";
          }

          HttpURL url;
          try {
            url = new HttpURL(href);
            String strUrl = url.getEscapedURI();
            int index = href.indexOf('#');

            // When the original has a '#' that the escaped form lost, each '#'-separated piece
            // after the first '#' is escaped on its own and appended after a '#'. For "a#b#c", the
            // fragment "b#c" gives the tokens b and c, so the result ends with the escaped #b and
            // #c. StringTokenizer skips empty pieces between adjacent '#' characters.
            if (index >= 0 && strUrl.indexOf('#') == -1) {
              String fragment = href.substring(index + 1);
              StringTokenizer tkn = new StringTokenizer(fragment, "#");
              while (tkn.hasMoreTokens()) {
                strUrl += "#" + new HttpURL(tkn.nextToken()).getEscapedURI();
              }
            }
            return strUrl;
          } catch (Exception e) {
              return "";
          }
        }
    }
