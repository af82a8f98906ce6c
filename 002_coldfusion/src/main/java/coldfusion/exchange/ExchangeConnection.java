/*
 * Defines the base for a mailbox connection. Subclasses implement login, logoff and the calendar,
 * contact, task, message, folder, room, availability and conversation operations, while this class
 * holds the login details and supplies the shared helpers. formBasedLogin posts the stored
 * credentials as an HTML form and returns the session cookie when the server redirects.
 * getMetadata and getLabel describe the connection, and getExchangeServerDecimalSeperator picks
 * '.' or ',' from the server language. These helpers read loginInfo, so it must be set through the
 * constructor or setLoginInfo before any of them runs.
 */
package coldfusion.exchange;

import coldfusion.exchange.webservice.AvailabilityData;
import coldfusion.exchange.webservice.CFConversationFilter;
import coldfusion.exchange.webservice.CFUserAvailability;
import coldfusion.exchange.webservice.EmailAddress;
import coldfusion.runtime.Struct;
import coldfusion.util.CFDumpable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public abstract class ExchangeConnection implements CFDumpable
{
    /**
     * These are the return values of getExchangeServerDecimalSeperator; the dot is also its answer
     * for a null, empty or unmatched language.
     */
    public static final char dotSeperator                = '.';
    public static final char commaSeperator              = ',';
    /**
     * Folder class text for calendar folders, the kind of value ExchangeFolder.setFolderClass
     * stores after trimming.
     */
    public static final String CALENDAR_FOLDER_CLASS = "IPF.Appointment";

    /**
     * Shared login details; no method here checks it for null, so getMetadata, formBasedLogin and
     * getExchangeServerDecimalSeperator throw NullPointerException if it was never set.
     */
    protected ExchangeLoginInfo loginInfo = null;
    
    /**
     * Stores the reference as given; setLoginInfo can replace it later, and the helpers read the
     * current value on each call.
     */
    public ExchangeConnection(ExchangeLoginInfo loginInfo)
    {
        this.loginInfo = loginInfo;
    }
    
    /**
     * Each abstract operation below is supplied by a subclass; many declare throws Throwable, so
     * callers must be ready for any failure type.
     */
    public abstract void closeConnection();

    public abstract void login() throws Throwable;
    
    public abstract void logoff();

    public abstract ArrayList getAppointments(AppointmentFilterInfo filterInfo) throws Throwable;
    
    public abstract ArrayList getAppointmentOccurences(AppointmentFilterInfo filterInfo) throws Throwable;

    public abstract void createAppointment(ExchangeAppointment appointment, boolean resolveConflict) throws Throwable;
    
    public abstract void deleteAppointments(String[] appointmentIds, boolean sendCancellations, String icsContent) throws Throwable;
    
    public abstract void modifyAppointments(AppointmentFilterInfo filterInfo, String[] fieldNames, ExchangeAppointment exchangeAppointment, String[] modifyRecurrence, Object[] cftimeZone, boolean sendInvites) throws Throwable;

    public abstract void modifyAppointment(AppointmentFilterInfo filterInfo, ExchangeAppointment exchangeAppointment, boolean sendInvites) throws Throwable;
    
    public abstract void deleteAppointment(String appointmentId) throws Throwable;
    
    public abstract void createAppointment(ExchangeAppointment exchangeAppointment, String[] fieldNames, Object[] fieldValues, boolean sendInvites) throws Throwable;

    public abstract void modifyAppointment(AppointmentFilterInfo filter, ExchangeAppointment exchangeAppointment, String[] fieldNames, Object[] fieldValues, boolean sendInvites) throws Throwable;

    public abstract ArrayList getAppointmentAttachments(String itemId, boolean getContent) throws Throwable;
    
    public abstract void deleteAppointmentAttachments(String itemId, String[] attachmentIds) throws Throwable;
    
    public abstract ArrayList getContacts(ContactFilterInfo filterInfo) throws Throwable;

    public abstract void createContact(ExchangeContact contact) throws Throwable;
    
    public abstract void modifyContacts(String[] fieldNames, ExchangeContact contact) throws Throwable;
    
    public abstract void deleteContacts(String[] ids) throws Throwable;

    public ExchangeLoginInfo getLoginInfo()
    {
        return loginInfo;
    }
    
    public void setLoginInfo(ExchangeLoginInfo loginInfo)
    {
        this.loginInfo = loginInfo;
    }

    public abstract void responseToMeetingRequest(String uid, int responseType, boolean sendResponse, String body) throws Throwable;

    public abstract void addContactAttachments(String itemId, String[] filePaths, Object[] inlineAttachments) throws Throwable;

    public abstract ArrayList getContactAttachments(String itemId, boolean getContent) throws Throwable;

    public abstract void deleteContactAttachments(String itemId, String[] attachmentIds) throws Throwable;

    public abstract void modifyContact(ExchangeContact exchangeContact, String[] fieldNames, Object[] fieldValues) throws Throwable;

    public abstract void createContact(ExchangeContact contact, String[] fieldNames, Object[] fieldValues) throws Throwable;

    public abstract ArrayList getTasks(TaskFilterInfo tfilter) throws Throwable;

    public abstract void modifyTask(ExchangeTask task) throws Throwable;

    public abstract void modifyTask(ExchangeTask task, String[] fieldNames, Object[] fieldValues) throws Throwable;

    public abstract void createTask(ExchangeTask task) throws Throwable;

    public abstract void createTask(ExchangeTask task, String[] fieldNames, Object[] fieldValues) throws Throwable;

    public abstract void deleteTasks(String[] itemIds) throws Throwable;

    public abstract void addTaskAttachments(String itemId, String[] filePaths, Object[] inlineAttachments) throws Throwable;

    public abstract ArrayList getTaskAttachments(String itemId, boolean getContent) throws Throwable;

    public abstract void deleteTaskAttachments(String itemId, String[] attachmentIds) throws Throwable;

    public abstract ArrayList getMessages(MessageFilterInfo mFilter) throws Throwable;

    public abstract void createMessage(ExchangeMessage exchangeMessage, String[] filePaths, Object[] inlineAttachments) throws Throwable;

    public abstract void modifyMessage(ExchangeMessage exchangeMessage) throws Throwable;

    public abstract void modifyMessage(ExchangeMessage exchangeMessage, String[] fieldNames, Object[] inlineAttachments) throws Throwable;

    public abstract void deleteMessages(String[] itemIds) throws Throwable;

    public abstract void deleteMessages(String[] itemIds, String mailboxName) throws Throwable;

    public abstract void addMessageAttachments(String itemId, String[] filePaths, Object[] inlineAttachments) throws Throwable;

    public abstract ArrayList getMessageAttachments(String itemId, boolean getContent) throws Throwable;

    public abstract ArrayList getMessageAttachments(String itemId, boolean getContent, String mailboxName) throws Throwable;    
    
    public abstract void deleteMessageAttachments(String itemId, String[] attachmentIds) throws Throwable;

    public abstract void deleteMessageAttachments(String itemId, String[] attachmentIds, String mailboxName) throws Throwable;

    public abstract ArrayList getMessageMeetingInfo(String itemId, String mailboxName) throws Throwable;

    public abstract boolean isOpen();

    public abstract ArrayList getSubFolders(String parentFolderId, boolean isHierarchical) throws Throwable;

    public abstract void moveMessages(MessageFilterInfo mFilter, String destinationFolderId) throws Throwable;

    public abstract void createFolder(String folderName, ExchangeFolderExtendedInfo exchangeFolderInfo) throws Throwable;

    /**
     * Unlike the item operations above, these folder, room, availability and conversation methods
     * declare no checked exceptions.
     */
    public abstract ExchangeFolder getExchangeFolderInfo(String folderIdentifier, boolean needsResolution, String pathSeparatorRegex);

    public abstract ExchangeFolderExtendedInfo getExchangeExtendedFolderInfo(String folderIdentifier, boolean needsResolution, String pathSeparatorRegex);

    public abstract ArrayList getSubFolders(String parentFolderId, FolderFilterInfo filter);

    public abstract String copyFolder(String sourceFolderId, String destinationFolderId);

    public abstract void deleteFolder(String[] folderIds, DeleteType deleteType);

    public abstract String moveFolder(String sourceFolderId, String destinationFolderId);

    public abstract void updateFolder(String folderId, ExchangeFolderExtendedInfo exchangeFolder);

    public abstract void emptyFolder(String folderId, DeleteType deleteType, boolean deleteSubFolder);

    public abstract ArrayList getRoomList();

    public abstract ArrayList getRooms(EmailAddress emailAddress);

    public abstract CFUserAvailability getUserAvailability(List<String> listUser, Date startDate, Date endDate, AvailabilityData availabilityData);
    
    public abstract ArrayList getConversations(String folder, CFConversationFilter filter);

    public abstract void copyConversations(String conversationId, String folderId, String destinationFolderId);

    public abstract void moveConversations(String conversationId, String folderId, String destinationFolderId);

    public abstract void setReadStateToConversations(String conversationId, String folderId, boolean isRead);

    public abstract void deleteConversations(String conversationId, String folderId, DeleteType deleteType);

	/**
	 * Posts destination (the Exchange URL), username (the mail id) and password as a form body to
	 * the form-based authentication URL, through the proxy when one is set. A 302 reply returns
	 * the first Set-Cookie value, a 200 reply returns null, and any other status throws
	 * ClientProtocolException carrying the status line; for example a 401 reply throws with text
	 * such as "HTTP/1.1 401 Unauthorized".
	 */
	public String formBasedLogin() throws Throwable {
		// Declared outside the try so the finally block can close whatever client was built, even
		// when execute fails.
		CloseableHttpClient httpClient = null;
        try {
            ExchangeLoginInfo exInfo = getLoginInfo();
            String urlString = exInfo.getUrlForFormedBasedAuthentication();
            HttpPost postMethod = new HttpPost(urlString);
            postMethod.addHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
            List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
            urlParams.add(new BasicNameValuePair("destination", exInfo.getExchangeUrl()));
            urlParams.add(new BasicNameValuePair("username", exInfo.getMailId()));
            urlParams.add(new BasicNameValuePair("password", exInfo.getUserPassword()));
            // UrlEncodedFormEntity percent-encodes each pair, so a password containing & or =
            // still arrives as one field.
            postMethod.setEntity(new UrlEncodedFormEntity(urlParams));
            String host = exInfo.getProxyHost();
            int port = exInfo.getProxyPort();
            HttpHost proxy = null;
			HttpClientBuilder b = HttpClientBuilder.create();
            // A null proxy host means a direct connection; the proxy port is read either way but
            // used only here.
            if (host != null) {
                proxy = new HttpHost(host, port);
                b.setProxy(proxy);
            }
            // Allows one retry, and none for a request that was already sent, so the credentials
            // post is not repeated once it reached the server.
            httpClient = b.setRetryHandler(new DefaultHttpRequestRetryHandler(1, false)).build();
            HttpResponse httpResponse = httpClient.execute(postMethod);
            int status = httpResponse.getStatusLine().getStatusCode();
            // A 200 skips this block and reaches the final return null, so the caller gets no
            // cookie.
            if (status != 200) {
                if (status == 302) {
                    // On a redirect, hand back the cookie set by the login form
                    return httpResponse.getFirstHeader("Set-Cookie").getValue();
                } else {
                    ClientProtocolException excp = new ClientProtocolException(httpResponse.getStatusLine().toString());
                    throw excp;
                }
            }
        } catch (Throwable t) {
            throw t;
        } finally {
            if (httpClient != null) {
                // Close errors are ignored so they cannot replace the login result or an exception
                // already being thrown.
                try {
					httpClient.close();
				} catch (Exception e) {

				}
            }
        }

		return null;
	}
	
    /**
     * Builds a Struct of connection details: host, mailbox name, mail id, protocol and port are
     * always stored, while ProxyHost and ProxyPort appear only when set. A port of -1 is reported
     * as 80 whatever the protocol.
     */
    public Object getMetadata()
    {
        ExchangeLoginInfo linfo = getLoginInfo();
        Map mp = new Struct();
        mp.put("ExchangeHost",linfo.getExchangeHost());
        mp.put("MailBoxName",linfo.getMailBoxName());
        mp.put("MailId",linfo.getMailId());
        // portVal is reused for the proxy port below, after the mailbox port has been stored.
        int portVal = -1;
        if( (portVal = linfo.getPort()) == -1)
            portVal = 80;
        mp.put("Port",new Integer(portVal));
        mp.put("Protocol",linfo.getProtocol());
        String proxyHost = null;
        if( (proxyHost = linfo.getProxyHost()) != null)
            mp.put("ProxyHost",proxyHost);
        // Unlike the main port, an unset proxy port of -1 is left out rather than defaulted.
        if((portVal = linfo.getProxyPort()) != -1)
            mp.put("ProxyPort",new Integer(portVal));
        return mp;        
    }
    
    /**
     * Returns the same text for every connection, whatever its login details.
     */
    public String getLabel()
    {
        return "ExchangeConnection";
    }

    /**
     * Derives the decimal separator from the configured server language, ignoring case: null,
     * empty or exactly "english" give '.', a name starting with one of the listed prefixes gives
     * ',', and anything else gives '.'. For example "German" becomes "german", matches the prefix
     * german and yields ','; "English (United States)" fails the exact test but matches no prefix,
     * so it still yields '.'.
     */
    public char getExchangeServerDecimalSeperator() {
		String language = loginInfo.getExchangeServerLanguage();
		
		if (language == null) {
			return ExchangeConnection.dotSeperator;
		}
		language = language.toLowerCase();

		if (language.equals("english") || language.length() == 0) {
			return ExchangeConnection.dotSeperator;
		}
		
		// Server languages matched by prefix that use a comma as decimal separator
		if (language.startsWith("bulgaria") || language.startsWith("spanish") || language.startsWith("spain") || language.startsWith("french") || language.startsWith("german") ||
			language.startsWith("croatia") || language.startsWith("czech") || language.startsWith("danish") ||
			language.startsWith("denmark") || language.startsWith("dutch") || language.startsWith("netherlands") || language.startsWith("greek") || language.startsWith("greece") ||
			language.startsWith("hungarian") || language.startsWith("hungary") || language.startsWith("iceland") || language.startsWith("indonesia") || language.startsWith("bahasa") ||
			language.startsWith("italian") || language.startsWith("italy") || language.startsWith("latvia") || language.startsWith("lithuania") || language.startsWith("norwegian") ||
			language.startsWith("norway") || language.startsWith("bokmal") || language.startsWith("polish") || language.startsWith("poland") || language.startsWith("romania") ||
			language.startsWith("russia") || language.startsWith("serbia") || language.startsWith("slovak") || language.startsWith("slovenia") || language.startsWith("swedish") ||
			language.startsWith("sweden") || language.startsWith("turkish") || language.startsWith("turkey") || language.startsWith("ukrain") || language.startsWith("vietnam")) {

			return ExchangeConnection.commaSeperator;
		}
		return ExchangeConnection.dotSeperator;
	}
}
