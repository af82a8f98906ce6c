/*
 * Implements an Exchange connection over WebDAV. login builds an HTTP or HTTPS URL that carries
 * the mail id and password, optionally gets session cookies through form-based login first, and
 * stores the resulting CFWebDAVResource in webDavResource. Every calendar, contact, task, message
 * and folder-listing call builds a new manager with this connection and forwards its arguments, so
 * no manager state survives between calls. webDavResource stays null until a login succeeds and is
 * nulled again by closeConnection or logoff; isOpen reports exactly that. Folder editing,
 * conversation, room, availability and occurrence operations throw UnsupportedOperationException,
 * and debug tracing comes from a static flag handed to each new resource.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.DeleteType;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeContact;
import coldfusion.exchange.ExchangeFolder;
import coldfusion.exchange.ExchangeFolderExtendedInfo;
import coldfusion.exchange.ExchangeLoginInfo;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.FolderFilterInfo;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.TaskFilterInfo;
import coldfusion.exchange.webservice.AvailabilityData;
import coldfusion.exchange.webservice.CFConversationFilter;
import coldfusion.exchange.webservice.CFUserAvailability;
import coldfusion.exchange.webservice.EmailAddress;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.webdav.lib.WebdavResource;

public class WebDAVConnection extends ExchangeConnection {

    // Object of class which implements the exchange protocol. Provided by
    // org.apache.webdav.lib.
    WebdavResource webDavResource = null;
    /**
     * Default prefix for session cookies; login replaces it with "/" plus the Exchange app name
     * before building a resource, and only the cookie-based CFWebDAVResource constructor receives
     * it.
     */
    private String cookiePath = "/exchange";

    public WebDAVConnection(ExchangeLoginInfo loginInfo) {
        super(loginInfo);
    }

    @Override
    protected void finalize() throws Throwable {
        // Closing here releases a resource the caller never closed; calling closeConnection again
        // after an explicit close does nothing because the field is already null.
        closeConnection();
        super.finalize();
    }

    /**
     * The flag is static, so this switches debugging for all connections in the JVM, but it only
     * reaches resources built by later logins because the value is read when a CFWebDAVResource is
     * constructed.
     */
    public static void setExchangeDebug(boolean debug){
    	debugWebDAV = debug; 
    }
    
    @Override
    public void closeConnection() {
        // An IOException from closing is swallowed, so callers of closeConnection, logoff and
        // finalize never see a close failure.
        try {
            if (webDavResource != null) {
                webDavResource.close();
                webDavResource = null;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Returns null once logoff has cleared loginInfo; otherwise the stored login info is cast, so
     * it must be a WebDAVLoginInfo or a ClassCastException follows.
     */
    public WebDAVLoginInfo getWebDAVLoginInfo() {
        if (loginInfo == null) {
            return null;
        }
        return (WebDAVLoginInfo) loginInfo;
    }

    @Override
    public void login() throws Throwable {
        // Passing true allows one automatic switch to form-based authentication if the server
        // answers with status 440.
        login(true);
    }

    /**
     * Public and static, so it is shared by every connection; it is declared above the static
     * block, which therefore runs after this false default and its result stands.
     */
    public static boolean debugWebDAV = false;
    public static final String webDAVDebugPropertyName = "DEBUG_EXCHANGE";

    static {
        String debugSetting = System.getProperty(webDAVDebugPropertyName);
        // Only the property value "true", in any letter case, turns debugging on; an absent
        // property or any other value leaves the flag false.
        if (debugSetting != null && debugSetting.toLowerCase().equals("true")) {
            debugWebDAV = true;
        }
    }

    public void login(boolean retry) throws Throwable {
        // The local variable shadows the inherited field; after logoff this returns null and the
        // next line fails with a NullPointerException, so login cannot follow logoff on the same
        // object.
        WebDAVLoginInfo loginInfo = getWebDAVLoginInfo();

        String exchangeAppName = loginInfo.getExchangeAppName();
        //This path will be used by the WebDAV lib as a prefix for any cookie contained in this connection session.
        cookiePath = "/" + exchangeAppName;
        // Read before the branch so that a later change to the flag inside the 440 retry does not
        // alter which path this call takes.
        boolean formBasedAuth = loginInfo.isFormBasedAuthentication();
        HttpURL httpUrl;
        String cookies = null;

        if (formBasedAuth) {
            // A null result from formBasedLogin sends control to the plain constructor below, the
            // same as when form-based authentication is off.
            cookies = formBasedLogin();
        }

        String url = loginInfo.getExchangeUrl();

        // The protocol is compared without regard to case, so "HTTPS" also selects HttpsURL; any
        // other value, including "http", gets a plain HttpURL.
        if (loginInfo.getProtocol().equalsIgnoreCase("https")) {
            httpUrl = new HttpsURL(url);
        } else {
            httpUrl = new HttpURL(url);
        }
        // The credentials go into the URL user info on both paths, so the cookie-based resource
        // also receives them.
        httpUrl.setUserinfo(loginInfo.getMailId(),
                loginInfo.getUserPassword());

        if (cookies == null) {
            try {
                webDavResource = new CFWebDAVResource(httpUrl, loginInfo,
                        debugWebDAV);
            } catch (HttpException he) {
                int status = he.getReasonCode();
                // Example: retry is true, the server returns 440 and form-based auth is off, so
                // the flag is set and login(false) runs the form-based path; if that also fails
                // the flag is restored and the first exception is rethrown. A 401, or any status
                // once retry is false, is rethrown at once.
                if (retry && (status == 440) && !formBasedAuth) {
                    // Status 440: retry once with form-based authentication
                    try {
                        // On success the flag stays true, so later logins with the same login info
                        // go straight to form-based authentication.
                        loginInfo.setFormBasedAuthentication(true);
                        login(false);
                    } catch (Throwable t) {
                        loginInfo.setFormBasedAuthentication(false);
                        throw he;
                    }
                } else
                    throw he;
            }

        } else
            webDavResource = new CFWebDAVResource(httpUrl, cookies,
                    loginInfo, cookiePath, debugWebDAV);
    }

    public void logoff() {
        // Clearing loginInfo after closing makes this connection unusable for another login; a new
        // connection object is needed.
        closeConnection();
        loginInfo = null;
    }

    // Returns the object of class WebdavResource which is being used by the
    // class WebDAVConnection for its implementation of exchange protocol.
    public WebdavResource getWebDAVResournce() {
        return webDavResource;
    }

    public void createAppointment(ExchangeAppointment apt,
            boolean sendNotification) throws Throwable {
    	// A new CalendarManager per call means nothing is cached between appointment operations;
    	// each manager works only through this connection.
    	CalendarManager cal = new CalendarManager(this);
        cal.createAppointment(apt, sendNotification);
    }

    public ArrayList getAppointments(AppointmentFilterInfo filter)
            throws Throwable {
		CalendarManager cal = new CalendarManager(this);
		return cal.getAppointments(filter);
    }

    public void deleteAppointments(String[] uids, boolean notify,
            String message) throws Throwable {
    	CalendarManager cal = new CalendarManager(this);
        cal.deleteAppointments(uids, notify, message);
    }

    public void deleteAppointment(String href) throws Throwable {
    	CalendarManager cal = new CalendarManager(this);
        cal.deleteAppointment(href);
    }

    public void modifyAppointments(AppointmentFilterInfo filterInfo,
            String[] uids, ExchangeAppointment apt,
            String[] attachedFileNames, Object[] attachedFileContents,
            boolean sendNotification) throws Throwable {
    	CalendarManager cal = new CalendarManager(this);
    	cal.modifyAppointments(filterInfo, uids, apt, attachedFileNames,
                attachedFileContents, sendNotification);
    }

    public String findMeetingUID(String href) throws Throwable {
        CalendarManager cal = new CalendarManager(this);
        return cal.findMeetingUID(href);
    }

    public String getExchangeTimeZone() throws Throwable{
        // The zone comes from the JVM default time zone, not from the Exchange server;
        // Utils.guessCDOTimeZoneId maps it and String.valueOf turns the result into text.
        return String.valueOf(Utils.guessCDOTimeZoneId(Calendar.getInstance().getTimeZone()));
    }

    public void responseToMeetingRequest(String uid, int responseCode,
            boolean sendResponse, String responseMessage) throws Throwable {
    	CalendarManager cal = new CalendarManager(this);
    	cal.responseToMeetingRequest(uid, responseCode, sendResponse,
                responseMessage);
    }

    public void modifyAppointment(AppointmentFilterInfo filterInfo,
            ExchangeAppointment apt, boolean sendNotification)
            throws Throwable {
    	CalendarManager cal = new CalendarManager(this);
        cal.modifyAppointment(filterInfo, apt, sendNotification);
    }

    public void modifyAppointment(AppointmentFilterInfo filterInfo,
            ExchangeAppointment apt, String[] attachedFileNames,
            Object[] attachedFileContents, boolean sendNotification)
            throws Throwable {
    	CalendarManager cal = new CalendarManager(this);
        cal.modifyAppointment(filterInfo, apt, attachedFileNames,
                attachedFileContents, sendNotification);
    }

    /**
     * Appointment, contact, task and message attachment calls all pass uid and getContent straight
     * through to their managers without checking them.
     */
    public ArrayList getAppointmentAttachments(String uid, boolean getContent)
            throws Throwable {
    	CalendarManager mgr = new CalendarManager(this);
        return mgr.getAttachments(uid, getContent);
    }

    public void deleteAppointmentAttachments(String uid, String[] fileNames)
            throws Throwable {
    	CalendarManager mgr = new CalendarManager(this);
        mgr.deleteAttachments(uid, fileNames);
    }

    public ArrayList getContacts(ContactFilterInfo filter) throws Throwable {
    	ContactManager mgr = new ContactManager(this);
        return mgr.getContacts(filter);
    }

    public void createContact(ExchangeContact contact) throws Throwable {
    	ContactManager mgr = new ContactManager(this);
        mgr.createContact(contact);
    }

    public void modifyContacts(String uids[], ExchangeContact contact)
            throws Throwable {
    	ContactManager mgr = new ContactManager(this);
        mgr.modifyContacts(uids, contact);
    }

    public void deleteContacts(String[] uids) throws Throwable {
    	ContactManager mgr = new ContactManager(this);
        mgr.deleteContacts(uids);
    }

    public void addContactAttachments(String uid, String[] fileNames,
            Object[] contents) throws Throwable {
    	ContactManager mgr = new ContactManager(this);
        mgr.addAttachments(uid, fileNames, contents);
    }

    public ArrayList getContactAttachments(String uid, boolean getContent)
            throws Throwable {
    	ContactManager mgr = new ContactManager(this);
        return mgr.getAttachments(uid, getContent);
    }

    public void deleteContactAttachments(String uid, String[] fileNames)
            throws Throwable {
    	ContactManager mgr = new ContactManager(this);
        mgr.deleteAttachments(uid, fileNames);
    }

    public void modifyContact(ExchangeContact ct,
            String[] attachedFileNames, Object[] attachedFileContents)
            throws Throwable {
    	ContactManager mgr = new ContactManager(this);
        mgr.modifyContact(ct, attachedFileNames, attachedFileContents);
    }

    public void createContact(ExchangeContact ct, String[] attachedFileNames,
            Object[] attachedFileContents) throws Throwable {
    	ContactManager mgr = new ContactManager(this);
        mgr.createContact(ct, attachedFileNames, attachedFileContents);
    }

    public void createAppointment(ExchangeAppointment apt,
            String[] attachedFileNames, Object[] attachedFileContents,
            boolean sendNotification) throws Throwable {
    	CalendarManager mgr = new CalendarManager(this);
        mgr.createAppointment(apt, attachedFileNames, attachedFileContents,
                sendNotification);
    }

    /**
     * Task operations follow the same pattern as appointments and contacts: one fresh TaskManager
     * per call, with every argument forwarded unchanged.
     */
    public ArrayList getTasks(TaskFilterInfo filter) throws Throwable {
    	TaskManager mgr = new TaskManager(this);
        return mgr.getTasks(filter);
    }

    public void modifyTask(ExchangeTask task) throws Throwable {
    	TaskManager mgr = new TaskManager(this);
        mgr.modifyTask(task);
    }

    public void modifyTask(ExchangeTask task, String[] attachedFileNames,
            Object[] attachedFileContents) throws Throwable {
    	TaskManager mgr = new TaskManager(this);
        mgr.modifyTask(task, attachedFileNames, attachedFileContents);
    }

    public void createTask(ExchangeTask task) throws Throwable {
    	TaskManager mgr = new TaskManager(this);
        mgr.createTask(task);
    }

    public void createTask(ExchangeTask task, String[] attachedFileNames,
            Object[] attachedFileContents) throws Throwable {
    	TaskManager mgr = new TaskManager(this);
        mgr.createTask(task, attachedFileNames, attachedFileContents);
    }

    public void deleteTasks(String[] uids) throws Throwable {
    	TaskManager mgr = new TaskManager(this);
        mgr.deleteTasks(uids);
    }

    public void addTaskAttachments(String href, String[] fileNames,
            Object[] inStreams) throws Throwable {
        TaskManager mgr = new TaskManager(this);
        mgr.addAttachments(href, fileNames, inStreams);
    }

    public ArrayList getTaskAttachments(String uid, boolean getContent)
            throws Throwable {
    	TaskManager mgr = new TaskManager(this);
        return mgr.getAttachments(uid, getContent);
    }

    public void deleteTaskAttachments(String uid, String[] fileNames)
            throws Throwable {
    	TaskManager mgr = new TaskManager(this);
        mgr.deleteAttachments(uid, fileNames);
    }

    /**
     * Message overloads that take a folder name forward it to MessageManager; the shorter
     * overloads leave the folder choice to the manager.
     */
    public ArrayList getMessages(MessageFilterInfo filter) throws Throwable {
    	MessageManager mgr = new MessageManager(this);
        return mgr.getMessages(filter);
    }

    public void createMessage(ExchangeMessage msg, String[] attachedFileNames,
            Object[] attachedFileContents) throws Throwable {
    	MessageManager mgr = new MessageManager(this);
        mgr.createMessage(msg, attachedFileNames, attachedFileContents);
    }

    public void modifyMessage(ExchangeMessage msg) throws Throwable {
    	MessageManager mgr = new MessageManager(this);
        mgr.modifyMessage(msg);
    }

    public void modifyMessage(ExchangeMessage msg, String[] attachedFileNames,
            Object[] attachedFileContents) throws Throwable {
    	MessageManager mgr = new MessageManager(this);
        mgr.modifyMessage(msg, attachedFileNames, attachedFileContents);
    }

    public void deleteMessages(String[] uids) throws Throwable {
    	MessageManager mgr = new MessageManager(this);
        mgr.deleteMessages(uids);
    }

    public void deleteMessages(String[] uids, String folder) throws Throwable {
    	MessageManager mgr = new MessageManager(this);
        mgr.deleteMessages(uids, folder);
    }

    public void addMessageAttachments(String href, String[] fileNames,
            Object[] inStreams) throws Throwable {
    	MessageManager mgr = new MessageManager(this);
        mgr.addAttachments(href, fileNames, inStreams);
    }

    public ArrayList getMessageAttachments(String uid, boolean getContent)
            throws Throwable {
    	MessageManager mgr = new MessageManager(this);
        return mgr.getAttachments(uid, getContent);
    }

    public ArrayList getMessageAttachments(String uid, boolean getContent,
            String messageFolder) throws Throwable {
    	MessageManager mgr = new MessageManager(this);
        return mgr.getAttachments(uid, getContent, messageFolder);
    }

    public void deleteMessageAttachments(String uid, String[] fileNames)
            throws Throwable {
    	MessageManager mgr = new MessageManager(this);
        mgr.deleteAttachments(uid, fileNames);
    }

    public void deleteMessageAttachments(String uid, String[] fileNames,
            String messageFolder) throws Throwable {
    	MessageManager mgr = new MessageManager(this);
        mgr.deleteAttachments(uid, fileNames, messageFolder);
    }

    public ArrayList getMessageMeetingInfo(String meetingUID, String mailUID)
            throws Throwable {
    	MessageManager mgr = new MessageManager(this);
        return mgr.getMeetingInfo(meetingUID, mailUID);
    }

    /**
     * Only checks the local field; it does not contact the server, so an expired server session
     * still reports true until closeConnection or logoff.
     */
    public boolean isOpen() {
        return (webDavResource != null);
    }

    @Override
    public ArrayList getSubFolders(String folderName, boolean recurse)
            throws Throwable {
    	// The connection is passed both to the constructor and to getFolders; recurse is forwarded
    	// as given.
    	WebDAVFolderManager folderMgr = new WebDAVFolderManager(this);
        return folderMgr.getFolders(this, folderName, recurse);
    }

    @Override
    public void moveMessages(MessageFilterInfo filter, String destinationFolder)
            throws Throwable {
    	// Moving messages is handled by MessageManager, not by the folder manager, and it is the
    	// only folder-related write this class supports.
    	MessageManager msgMgr = new MessageManager(this);
        msgMgr.moveMessages(filter, destinationFolder);
    }

    @Override
    public void createFolder(String parentFolderId,
            ExchangeFolderExtendedInfo folder) throws Throwable {
        // Every unsupported method builds its message from the same resource key,
        // "WebDAVConnection.UnsupportedOperation", so callers get one localized text for all of
        // them.
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public ExchangeFolder getExchangeFolderInfo(String folderIdentifier,
            boolean needsResolution, String pathSeparatorRegex) {
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public ExchangeFolderExtendedInfo getExchangeExtendedFolderInfo(
            String folderIdentifier, boolean needsResolution,
            String pathSeparatorRegex) {
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public ArrayList getSubFolders(String parentFolderId, FolderFilterInfo filter){
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public String copyFolder(String sourceFolderId, String destinationFolderId){
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public void deleteFolder(String[] folderIds, DeleteType type){
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public String moveFolder(String sourceFolderId, String destinationFolderId){
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public void updateFolder(String folderId, ExchangeFolderExtendedInfo folder){
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public void emptyFolder(String folderId, DeleteType type, boolean deleteSubFolder){
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public ArrayList getRoomList(){
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public ArrayList getRooms(EmailAddress emailAddress){
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public CFUserAvailability getUserAvailability(List<String> attendees,
            Date startDate, Date endDate, AvailabilityData type){
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public ArrayList getConversations(String folderId,
            CFConversationFilter filter){
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public void copyConversations(String conversationFolderId,
            String destinationFolderId, String conversationId){
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public void moveConversations(String conversationFolderId,
            String destinationFolderId, String conversationId){
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public void setReadStateToConversations(String conversationFolderId,
            String conversationId, boolean read){
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public void deleteConversations(String conversationFolderId,
            String conversationId, DeleteType deleteType){
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }

    @Override
    public ArrayList getAppointmentOccurences(AppointmentFilterInfo filter)
            throws Throwable {
        // Even though getAppointments is supported, expanding appointment occurrences always
        // throws.
        throw new UnsupportedOperationException(RB.getString(this,
                "WebDAVConnection.UnsupportedOperation"));
    }
}
