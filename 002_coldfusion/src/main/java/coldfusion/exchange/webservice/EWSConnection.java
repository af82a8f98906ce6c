/*
 * Implements the ExchangeConnection operations on top of one shared ExchangeService from the
 * Exchange Web Services library. The constructor sets the endpoint and proxy, and login sets
 * credentials. When login names a different mailbox, it resolves it into delegateMailbox, and
 * well-known folder ids are then built against that mailbox. Create methods build a server item
 * through EWSUtils and save it with createItem, which writes the new server id back into the
 * ColdFusion object. The attachment overloads then rebind by that id, add the files and update.
 * Read methods either bind comma-separated ids in one batch, or search a folder page by page and
 * rebind each hit with a fuller property set before EWSUtils converts it. Failures are rethrown as
 * EWSException with resource-bundle messages.
 */
package coldfusion.exchange.webservice;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.DeleteType;
import coldfusion.exchange.ExchangeAbstractObject;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeContact;
import coldfusion.exchange.ExchangeFolder;
import coldfusion.exchange.ExchangeFolderExtendedInfo;
import coldfusion.exchange.ExchangeFolderInfo;
import coldfusion.exchange.ExchangeLoginInfo;
import coldfusion.exchange.ExchangeMailMeeting;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.FolderFilterInfo;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.TaskFilterInfo;
import coldfusion.log.CFLogs;
import coldfusion.util.MimeTypeUtils;
import coldfusion.util.RB;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import microsoft.exchange.webservices.data.AffectedTaskOccurrence;
import microsoft.exchange.webservices.data.Appointment;
import microsoft.exchange.webservices.data.AppointmentSchema;
import microsoft.exchange.webservices.data.Attachment;
import microsoft.exchange.webservices.data.AttachmentCollection;
import microsoft.exchange.webservices.data.AttendeeInfo;
import microsoft.exchange.webservices.data.BasePropertySet;
import microsoft.exchange.webservices.data.BodyType;
import microsoft.exchange.webservices.data.CalendarView;
import microsoft.exchange.webservices.data.ComparisonMode;
import microsoft.exchange.webservices.data.ConflictResolutionMode;
import microsoft.exchange.webservices.data.Contact;
import microsoft.exchange.webservices.data.ContactSchema;
import microsoft.exchange.webservices.data.ContainmentMode;
import microsoft.exchange.webservices.data.Conversation;
import microsoft.exchange.webservices.data.ConversationIndexedItemView;
import microsoft.exchange.webservices.data.DeleteMode;
import microsoft.exchange.webservices.data.EWSHttpException;
import microsoft.exchange.webservices.data.EmailAddressCollection;
import microsoft.exchange.webservices.data.EmailMessage;
import microsoft.exchange.webservices.data.EmailMessageSchema;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.ExtendedProperty;
import microsoft.exchange.webservices.data.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.FileAttachment;
import microsoft.exchange.webservices.data.FindFoldersResults;
import microsoft.exchange.webservices.data.FindItemsResults;
import microsoft.exchange.webservices.data.Folder;
import microsoft.exchange.webservices.data.FolderId;
import microsoft.exchange.webservices.data.FolderSchema;
import microsoft.exchange.webservices.data.FolderView;
import microsoft.exchange.webservices.data.GetItemResponse;
import microsoft.exchange.webservices.data.GetUserAvailabilityResults;
import microsoft.exchange.webservices.data.Item;
import microsoft.exchange.webservices.data.ItemId;
import microsoft.exchange.webservices.data.ItemSchema;
import microsoft.exchange.webservices.data.ItemView;
import microsoft.exchange.webservices.data.Mailbox;
import microsoft.exchange.webservices.data.MapiPropertyType;
import microsoft.exchange.webservices.data.MeetingMessage;
import microsoft.exchange.webservices.data.MeetingMessageSchema;
import microsoft.exchange.webservices.data.MessageBody;
import microsoft.exchange.webservices.data.MessageDisposition;
import microsoft.exchange.webservices.data.NameResolution;
import microsoft.exchange.webservices.data.NameResolutionCollection;
import microsoft.exchange.webservices.data.OutParam;
import microsoft.exchange.webservices.data.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.PropertySet;
import microsoft.exchange.webservices.data.SearchFilter;
import microsoft.exchange.webservices.data.SendCancellationsMode;
import microsoft.exchange.webservices.data.SendInvitationsMode;
import microsoft.exchange.webservices.data.SendInvitationsOrCancellationsMode;
import microsoft.exchange.webservices.data.ServiceError;
import microsoft.exchange.webservices.data.ServiceLocalException;
import microsoft.exchange.webservices.data.ServiceRequestException;
import microsoft.exchange.webservices.data.ServiceResponse;
import microsoft.exchange.webservices.data.ServiceResponseCollection;
import microsoft.exchange.webservices.data.ServiceResult;
import microsoft.exchange.webservices.data.Task;
import microsoft.exchange.webservices.data.TaskSchema;
import microsoft.exchange.webservices.data.TimeWindow;
import microsoft.exchange.webservices.data.WebCredentials;
import microsoft.exchange.webservices.data.WebProxy;
import microsoft.exchange.webservices.data.WellKnownFolderName;

import org.apache.commons.lang.StringUtils;

public class EWSConnection extends ExchangeConnection {

	/**
	 * Display-name prefix that getFolder compares case-insensitively, with the separator appended,
	 * to send a path under the search-folders root instead of the message-folder root. For
	 * example, "search folders/Unread" matches when the separator is "/".
	 */
	private static final String SEARCH_FOLDERS = "Search Folders";
	/**
	 * Name of the private response field that createItem reads reflectively. If the response class
	 * has no field of this name, getDeclaredField throws NoSuchFieldException after createItems
	 * has already stored the item on the server.
	 */
	private static final String ITEM_FIELD_NAME = "item";
	/**
	 * Single service object used by every request on this connection. The constructor sets its URL
	 * and proxy, login sets its credentials, and logoff clears them.
	 */
	private ExchangeService service = new ExchangeService();
	/**
	 * Becomes true only after the constructor has parsed the URL and applied the proxy.
	 * closeConnection resets just this flag and leaves the service and its credentials as they
	 * are.
	 */
	private boolean isOpen = false;
	/**
	 * Stays null unless login resolved a mailbox other than the login's own. While set,
	 * getFolderIdForWellKnownFolderName and getSubFolders address well-known folders in this
	 * mailbox.
	 */
	private Mailbox delegateMailbox;
	/**
	 * Extended property in a property-set GUID namespace, read as a Boolean. It is requested along
	 * with the appointment fields in every appointment property set here.
	 */
	private static final ExtendedPropertyDefinition isRecurringProperty = 
			new ExtendedPropertyDefinition(UUID.fromString("00062002-0000-0000-C000-000000000046"), 0x8223, MapiPropertyType.Boolean);
	/**
	 * Tag-based Long property, requested on its own per folder in the recursive getSubFolders so
	 * the folder size can be read from the first extended property.
	 */
	private static final ExtendedPropertyDefinition folderSizeProperty = 
			new ExtendedPropertyDefinition(0x0E08, MapiPropertyType.Long);
	/**
	 * Tag-based Binary property, added to the first-class contact fields that getContacts loads.
	 */
	private static final ExtendedPropertyDefinition htmlBodyDescription =
			new ExtendedPropertyDefinition(0x1013, MapiPropertyType.Binary);
	
	/**
	 * Requests only the id and the attachment collection. This is enough to list or remove
	 * attachments without loading bodies or other fields. The attachment-delete methods and
	 * getMessageAttachments use it.
	 */
	private static final PropertySet attachMentPropSet = 
			new PropertySet(BasePropertySet.IdOnly, new PropertyDefinitionBase[]{ItemSchema.Attachments});
	
	/**
	 * Fields loaded when appointments are bound for getAppointments, modifyAppointment and
	 * getMessageMeetingInfo. modifyAppointments and getAppointmentOccurences build their own
	 * copies of this list with extra fields.
	 */
	private static final PropertySet appointmentPropSet = new PropertySet(BasePropertySet.IdOnly,
		    new PropertyDefinitionBase[]{AppointmentSchema.Organizer,
	    								 AppointmentSchema.Body,
	    								 AppointmentSchema.RequiredAttendees,
	    								 AppointmentSchema.OptionalAttendees,
	    								 AppointmentSchema.Subject,
	    								 AppointmentSchema.Location,
	    								 AppointmentSchema.Resources,
	    								 AppointmentSchema.Start,
	    								 AppointmentSchema.End,
	    								 AppointmentSchema.DateTimeReceived,
	    								 AppointmentSchema.Duration,
	    								 AppointmentSchema.Importance,
	    								 AppointmentSchema.Sensitivity,
	    								 AppointmentSchema.HasAttachments,
	    								 AppointmentSchema.AppointmentType,
	    								 AppointmentSchema.IsAllDayEvent,
	    								 AppointmentSchema.LastModifiedTime,
	    								 AppointmentSchema.IsFromMe,
	    								 AppointmentSchema.ReminderMinutesBeforeStart,
	    								 AppointmentSchema.Categories,
	    								 AppointmentSchema.DateTimeReceived,
	    								 isRecurringProperty});
	
	/**
	 * Shared message fields used by both modifyMessage overloads. getMessages declares a local set
	 * with the same fields, so its optional header property is added only to that local set.
	 */
	private static final PropertySet messagePropSet = new PropertySet(BasePropertySet.IdOnly, 
			new PropertyDefinitionBase[]{EmailMessageSchema.From,
			  							 EmailMessageSchema.DateTimeReceived,
			  							 EmailMessageSchema.DateTimeSent,
			  							 EmailMessageSchema.ToRecipients,
			  							 EmailMessageSchema.CcRecipients,
			  							 EmailMessageSchema.BccRecipients,
										 EmailMessageSchema.Subject,
										 EmailMessageSchema.Body,
										 EmailMessageSchema.Importance,
										 EmailMessageSchema.Sensitivity,
										 EmailMessageSchema.IsRead,
										 EmailMessageSchema.HasAttachments,
										 MeetingMessageSchema.AssociatedAppointmentId,
										 MeetingMessageSchema.ResponseType,
										 EmailMessageSchema.UniqueBody});
	
	
	/**
	 * Tag-based String property that getMessages adds to its property set when the filter asks for
	 * headers.
	 */
	public static final ExtendedPropertyDefinition internetHeadersProperty = new ExtendedPropertyDefinition(125, MapiPropertyType.String);
	
	/**
	 * Maps upper-case names, with and without spaces, to library folder names.
	 * checkAndGetWellKnownFolderId trims and upper-cases its input before the lookup, so " sent
	 * items " resolves to SentItems. Only whole single names are keys; "Inbox/Reports" is not.
	 */
	private static final Map <String, WellKnownFolderName> wellKnownFolderNamesMap;
	
	static {
		wellKnownFolderNamesMap = new HashMap <String, WellKnownFolderName>(); 
		wellKnownFolderNamesMap.put("CALENDAR", WellKnownFolderName.Calendar);
		wellKnownFolderNamesMap.put("CONTACTS", WellKnownFolderName.Contacts);
		wellKnownFolderNamesMap.put("DELETEDITEMS", WellKnownFolderName.DeletedItems);
		wellKnownFolderNamesMap.put("DELETED ITEMS", WellKnownFolderName.DeletedItems);
		wellKnownFolderNamesMap.put("DRAFTS", WellKnownFolderName.Drafts);
		wellKnownFolderNamesMap.put("INBOX", WellKnownFolderName.Inbox);
		wellKnownFolderNamesMap.put("JOURNAL", WellKnownFolderName.Journal);
		wellKnownFolderNamesMap.put("NOTES", WellKnownFolderName.Notes);
		wellKnownFolderNamesMap.put("OUTBOX", WellKnownFolderName.Outbox);
		wellKnownFolderNamesMap.put("SENTITEMS", WellKnownFolderName.SentItems);
		wellKnownFolderNamesMap.put("SENT ITEMS", WellKnownFolderName.SentItems);
		wellKnownFolderNamesMap.put("TASKS", WellKnownFolderName.Tasks);
		wellKnownFolderNamesMap.put("JUNKEMAIL", WellKnownFolderName.JunkEmail);
		wellKnownFolderNamesMap.put("JUNK EMAIL", WellKnownFolderName.JunkEmail);
		wellKnownFolderNamesMap.put("SEARCHFOLDERS", WellKnownFolderName.SearchFolders);
		wellKnownFolderNamesMap.put("SEARCH FOLDERS", WellKnownFolderName.SearchFolders);
	}
	
	public EWSConnection(ExchangeLoginInfo loginInfo) throws EWSException {
		super(loginInfo);
		try {
			// A malformed URL string throws URISyntaxException, which becomes EWSException. No
			// request is sent here; the server is first contacted in login.
			URI url = new URI(loginInfo.getExchangeUrl());
			service.setUrl(url);
			// The proxy is applied when getProxyHost() is non-null, on port 80 when no proxy port
			// is given. The host is trimmed first.
			if(null != loginInfo.getProxyHost()){
				// For example, host " myproxy " with port 0 gives WebProxy("myproxy", 80), while
				// port 8080 is kept as given.
				WebProxy webProxy = new WebProxy(loginInfo.getProxyHost().trim(), loginInfo.getProxyPort() > 0 ? loginInfo.getProxyPort() : 80);
				service.setWebProxy(webProxy);
			}
			// Set only after the URL and proxy were applied; a parse failure leaves the flag false
			// and the constructor throws.
			isOpen = true;
		}
		catch (URISyntaxException e) {
			// The message names the configured host, taken from getExchangeHost, rather than the
			// URL string that failed to parse.
			throw new EWSException(RB.getString(this, "EWSConnection.InvalidExchangeHost", loginInfo.getExchangeHost()), e);
		}
	}
	
	@Override
	public void addContactAttachments(java.lang.String uid,java.lang.String[] attachedFileNames,java.lang.Object[] attachedFileContents) throws java.lang.Throwable{
		
	}
	
	@Override
	public void addMessageAttachments(java.lang.String href,java.lang.String[] fileNames,java.lang.Object[] inStreams) throws java.lang.Throwable{
		
	}
	
	@Override
	public void addTaskAttachments(java.lang.String href,java.lang.String[] fileNames,java.lang.Object[] inStreams) throws java.lang.Throwable{
		
	}
	
	@Override
	public void closeConnection(){
		// Credentials set by login stay on the service until logoff is called.
		isOpen = false;
	}
	
	@Override
	public void createAppointment(coldfusion.exchange.ExchangeAppointment apt, boolean sendNotification) throws java.lang.Throwable{
		try {
			// createItem takes a collection, so the single appointment is wrapped in a one-element
			// list.
			List<Item> appointments = new ArrayList<Item>();
			Appointment appointmentItem = EWSUtils.createServerAppointment(service, apt);
			appointments.add(appointmentItem);
			// Chooses the calendar by folder id, then by path, and otherwise uses the default
			// Calendar of the current or delegate mailbox. A folder that is not a calendar throws
			// here, before anything is saved.
			FolderId calendarFolderId = findCalendar(apt);
			if(sendNotification){
				// The disposition is SaveOnly either way; only the invitation mode follows
				// sendNotification, so attendees get invitations only in this branch.
				createItem(apt, appointments, calendarFolderId, MessageDisposition.SaveOnly, SendInvitationsMode.SendOnlyToAll);
			}
			else{
				createItem(apt, appointments, calendarFolderId, MessageDisposition.SaveOnly, SendInvitationsMode.SendToNone);
			}		
		}
		catch (Exception e) {
			// Failures from the build, from findCalendar and from createItem, including
			// EWSOperationException, all surface under this one message key with the cause
			// attached.
			throw new EWSException(RB.getString(this, "EWSConnection.errorCreatingAppointments"), e);
		}		
	}
	
	/**
	 * Every well-known folder lookup goes through here, so the delegate mailbox chosen in login
	 * applies wherever this is used.
	 */
	private FolderId getFolderIdForWellKnownFolderName(WellKnownFolderName wellKnownFolder){
		FolderId folderId = null;
		if(null != delegateMailbox){
			folderId = new FolderId(wellKnownFolder, delegateMailbox);
		}
		else{
			folderId = new FolderId(wellKnownFolder);
		}
		return folderId;
	}
	
	@Override
	public void createAppointment(coldfusion.exchange.ExchangeAppointment apt,java.lang.String[] attachedFileNames,java.lang.Object[] attachedFileContents, boolean sendNotification) throws java.lang.Throwable{
		// Order matters: createAppointment stores the server id in apt, and the bind below reads
		// it back. If creation fails, the exception leaves before any bind.
		createAppointment(apt, sendNotification);
		Item item = Item.bind(service, new ItemId(apt.getId()));
		// Attachments are added to the in-memory copy only; the update on the next line sends them
		// to the server.
		addItemAttachments(item, attachedFileNames, attachedFileContents);		
		item.update(ConflictResolutionMode.AutoResolve);						
	}
	
	@Override
	public void createContact(coldfusion.exchange.ExchangeContact contact)  throws java.lang.Throwable{
		try {
			List<Item> contacts = new ArrayList<Item>();
			Contact contactItem = EWSUtils.createServerContact(service, contact);
			contacts.add(contactItem);
			// Contacts always go to the Contacts folder of the current or delegate mailbox. The
			// invitation mode plays no part for a contact.
			createItem(contact, contacts, getFolderIdForWellKnownFolderName(WellKnownFolderName.Contacts), MessageDisposition.SaveOnly, SendInvitationsMode.SendToNone);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorCreatingContact"), e);
		}		
	}
	
	@Override
	public void createContact(coldfusion.exchange.ExchangeContact ct,java.lang.String[] attachedFileNames,java.lang.Object[] attachedFileContents) throws java.lang.Throwable{
		// Same create, rebind, attach and update sequence as the appointment overload; the id is
		// read from ct after createContact sets it.
		createContact(ct);									
		Item item = Item.bind(service, new ItemId(ct.getId()));
		addItemAttachments(item, attachedFileNames, attachedFileContents);		
		item.update(ConflictResolutionMode.AutoResolve);
	}
	
	/**
	 * Does nothing when either array is null. Names and contents must have equal lengths and every
	 * content must be a byte[]. Files are added only to the item's in-memory collection, so the
	 * caller must call update afterwards.
	 */
	private void addItemAttachments(Item item, String[] fileNames, Object[] inStreams){
		if(null != fileNames && null != inStreams){
			try {
				// This check and the type check below throw inside the try. The catch at the end
				// replaces them with the general errorAddingAttachments message, without the
				// cause.
				if(fileNames.length != inStreams.length){
					throw new EWSException(RB.getString(this, "EWSConnection.attachmentCountMismatch", 
							new Object[]{Integer.valueOf(fileNames.length), Integer.valueOf(inStreams.length)}));
				}						
				for (int i = 0; i < fileNames.length; i++) {
					if(false == (inStreams[i] instanceof byte[])){
						throw new EWSException(RB.getString(this, "EWSConnection.attachmentInvalidType", 
								new Object[]{fileNames[i], inStreams[i]}));						
					}
					// For example, names {"a.pdf","b.txt"} with two byte arrays add two file
					// attachments in that order. A String in place of a byte array stops at that
					// index.
					FileAttachment attachment = item.getAttachments().addFileAttachment(fileNames[i], (byte[])inStreams[i]);
					// The MIME type is guessed from the file name alone. When no guess is found,
					// the library's default content type is left in place.
					String mimeType = MimeTypeUtils.guessMimeType(fileNames[i]);
					if(null != mimeType){
						attachment.setContentType(mimeType);
					}
					
				}
			}
			catch (Exception e) {
				throw new EWSException(RB.getString(this, "EWSConnection.errorAddingAttachments"));
			}	
		}
	}
	
	@Override
	public void createMessage(coldfusion.exchange.ExchangeMessage msg,java.lang.String[] attachedFileNames,java.lang.Object[] attachedFileContents) throws java.lang.Throwable{
		try {
			// A message with no folder is placed in Inbox. This mutates msg, and getFolderId then
			// resolves "Inbox" through the well-known name map.
			if(null == msg.getFolder()){
				msg.setFolder("Inbox");
			}
			
			Collection<Item> items = new ArrayList<Item>(); 
			EmailMessage message = EWSUtils.createServerMessage(service, msg);
			items.add(message);
			FolderId parentFolder = getFolderId(msg);
			
			// SaveOnly stores the message in the folder without sending it.
			createItem(msg, items, parentFolder, MessageDisposition.SaveOnly, SendInvitationsMode.SendToNone);
			// The message is rebound by the id createItem wrote into msg. The update runs even
			// when no attachments were given.
			Item item = Item.bind(service, new ItemId(msg.getId()));
			addItemAttachments(item, attachedFileNames, attachedFileContents);
			item.update(ConflictResolutionMode.AutoResolve);
			
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorCreatingMessage"), e);
		}	
		
	}
	
	/**
	 * Saves the items in one createItems call but inspects only the first response. Every caller
	 * passes a one-item collection. An Error result throws EWSOperationException built from that
	 * response's code, message and details. A Warning is logged and the method carries on to read
	 * the created item's id.
	 */
	private void createItem(ExchangeAbstractObject exchangeObject, Collection<Item> items, FolderId parentFolderId, MessageDisposition messageDisposition, SendInvitationsMode sendInvitationsMode) 
			throws Exception,
			EWSOperationException, NoSuchFieldException, IllegalAccessException,
			ServiceLocalException {
		ServiceResponseCollection<ServiceResponse> responses = service.createItems(items, parentFolderId, messageDisposition, sendInvitationsMode);
		ServiceResult overallResult = responses.getOverallResult();
		if(overallResult == ServiceResult.Error){
			ServiceResponse response = responses.getResponseAtIndex(0);
			String errorMessage = response.getErrorMessage();
			ServiceError errorCode = response.getErrorCode();
			Map <String, String> errorDetails = response.getErrorDetails();
			throw new EWSOperationException(errorCode, errorMessage, errorDetails);
		}
		else{
			if(overallResult == ServiceResult.Warning){
				CFLogs.APPLICATION_LOG.warn(responses.getResponseAtIndex(0).getErrorMessage());
			}
		}
		ServiceResponse response = responses.getResponseAtIndex(0);
		// The created item is only reachable through the response's private field
		Field field = response.getClass().getDeclaredField(ITEM_FIELD_NAME);
		field.setAccessible(true);
		Item responseItem = (Item)field.get(response);
		ItemId itemId = responseItem.getId();
		// The unique id is written into the caller's object. The attachment overloads depend on
		// this to rebind the new item.
		exchangeObject.setId(itemId.getUniqueId());
	}
	
	@Override
	public void createTask(coldfusion.exchange.ExchangeTask task) throws java.lang.Throwable{
		try {
			Collection<Item> items = new ArrayList<Item>();					
			// Unlike the other builders, createServerTask also receives this connection.
			Task newTask = EWSUtils.createServerTask(this, service, task);			
			items.add(newTask);
			// Tasks are always created in the Tasks folder of the current or delegate mailbox.
			createItem(task, items, getFolderIdForWellKnownFolderName(WellKnownFolderName.Tasks), MessageDisposition.SaveOnly, SendInvitationsMode.SendToNone);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorCreatingTask"), e);
		}		
	}
	
	@Override
	public void createTask(coldfusion.exchange.ExchangeTask task, java.lang.String[] attachedFileNames, java.lang.Object[] attachedFileContents) throws java.lang.Throwable{
		try {
			// Any failure here, including an EWSException already raised by the inner createTask,
			// is wrapped again under the same task message key.
			createTask(task);
			Item item = Item.bind(service, new ItemId(task.getId()));
			addItemAttachments(item, attachedFileNames, attachedFileContents);
			item.update(ConflictResolutionMode.AutoResolve);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorCreatingTask"), e);
		}
	}
	
	@Override
	public void deleteAppointment(java.lang.String href) throws java.lang.Throwable{
		
	}
	
	@Override
	public void deleteAppointmentAttachments(java.lang.String uid,java.lang.String[] fileNames) throws java.lang.Throwable{
		try {
			// Only ids and attachments are loaded, which is all deleteItemAttachments needs before
			// it updates the item.
			Appointment apt = Appointment.bind(service, new ItemId(uid), attachMentPropSet);
			deleteItemAttachments(fileNames, apt);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingAttachmentFromAppointments"), e);
		}
	}
	
	@Override
	public void deleteAppointments(java.lang.String[] uids,boolean notify,java.lang.String message) throws java.lang.Throwable{
		try {
			// Every id is bound in one batch request with only ids loaded. The deletes below are
			// then sent one by one.
			List<ItemId> itemIDs = new ArrayList<ItemId>();			
			for (String uid : uids) {
				itemIDs.add(new ItemId(uid));
			}
			ServiceResponseCollection<GetItemResponse> responses = service.bindToItems(itemIDs, PropertySet.IdOnly);
			// Throws when the overall result is Error. With a Warning, it logs the first message
			// and processing continues, so the branch below is reached for both Success and
			// Warning.
			checkResponseResult(responses);
			if(responses.getOverallResult() == ServiceResult.Success || responses.getOverallResult() == ServiceResult.Warning){				
				for (GetItemResponse getItemResponse : responses) {
					// The cast requires every id to name an appointment. Any other item type
					// throws ClassCastException, which the catch wraps.
					Appointment appoinment = (Appointment)getItemResponse.getItem();
					if(null != appoinment){
						if(notify){
							// Hard delete removes the appointment without moving it to Deleted
							// Items. The notify flag decides whether attendees are sent
							// cancellations.
							appoinment.delete(DeleteMode.HardDelete, SendCancellationsMode.SendOnlyToAll);
						}
						else{
							appoinment.delete(DeleteMode.HardDelete, SendCancellationsMode.SendToNone);
						}
					}
					else{
						// A missing appointment in a partly successful batch is logged and
						// skipped, not treated as an error.
						CFLogs.APPLICATION_LOG.warn(getItemResponse.getErrorMessage());
					}
				}				
			}
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingAppointments"), e);
		}
	}
	
	@Override
	public void deleteContactAttachments(java.lang.String uid, java.lang.String[] fileNames) throws java.lang.Throwable{
		try {
			// Same id-and-attachments binding as the appointment case, typed as a Contact.
			Contact contact = Contact.bind(service, new ItemId(uid), attachMentPropSet);
			deleteItemAttachments(fileNames, contact);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingAttachmentsFromContact"), e);
		}
	}
	
	/**
	 * A null fileNames removes every attachment. Otherwise names are matched exactly, case
	 * included, by List.contains. With attachments a.txt and b.txt and names {"A.TXT","b.txt"},
	 * only b.txt is removed. Unlike addItemAttachments, this method saves the item itself.
	 */
	private void deleteItemAttachments(String[] fileNames, Item item) throws Exception {
		List <String> attachmentNameList = new ArrayList<String>();
		if(null != fileNames){
			attachmentNameList = Arrays.asList(fileNames);
		}
		AttachmentCollection attachments = item.getAttachments();
		Iterator<Attachment> iterator = attachments.iterator();
		// Matches are collected first and removed afterwards, so the attachment collection is not
		// changed while its iterator is in use.
		List<Attachment> attachmentsToBeRemoved = new ArrayList<Attachment>();
		while(iterator.hasNext()){
			Attachment attachment = iterator.next();
			if(null != fileNames){
				if(attachmentNameList.contains(attachment.getName()))
					attachmentsToBeRemoved.add(attachment);
			}
			else{
				attachmentsToBeRemoved.add(attachment);
			}
				
		}
		for (Attachment attachment : attachmentsToBeRemoved) {
			attachments.remove(attachment);
		}
		// A single update saves all removals, even when no name matched.
		item.update(ConflictResolutionMode.AutoResolve);
	}
	
	@Override
	public void deleteContacts(java.lang.String[] uids) throws java.lang.Throwable{
		try {
			// The contacts are deleted through the shared batch hard delete.
			deleteItems(uids);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingContacts"), e);
		}
	}

	/**
	 * Deletes every id in one request. The delete is hard, sends no cancellations and, for tasks,
	 * covers all occurrences. Error and Warning are handled as in createItem, so only the first
	 * response's message is reported.
	 */
	private void deleteItems(String[] uids) throws Exception, EWSOperationException {
		List<ItemId> items = new ArrayList<ItemId>();
		for (String uid : uids) {
			items.add(new ItemId(uid));
		}
		ServiceResponseCollection<ServiceResponse> responses = service.deleteItems(items, DeleteMode.HardDelete, 
																				   SendCancellationsMode.SendToNone, AffectedTaskOccurrence.AllOccurrences);
		ServiceResult overallResult = responses.getOverallResult();
		if(overallResult == ServiceResult.Error){
			ServiceResponse response = responses.getResponseAtIndex(0);
			String errorMessage = response.getErrorMessage();
			ServiceError errorCode = response.getErrorCode();
			Map <String, String> errorDetails = response.getErrorDetails();
			throw new EWSOperationException(errorCode, errorMessage, errorDetails);
		}
		else{
			if(overallResult == ServiceResult.Warning){
				CFLogs.APPLICATION_LOG.warn(responses.getResponseAtIndex(0).getErrorMessage());
			}
		}
	}
	
	@Override
	public void deleteMessageAttachments(java.lang.String uid,java.lang.String[] fileNames) throws java.lang.Throwable{
		try {
			// The bind is typed as EmailMessage, so an id of another item type fails inside this
			// try and gets the message-specific error.
			EmailMessage message = EmailMessage.bind(service, new ItemId(uid), attachMentPropSet);
			deleteItemAttachments(fileNames, message);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingAttachmentsFromMessage"), e);
		}
	}
	
	@Override
	public void deleteMessageAttachments(java.lang.String uid,java.lang.String[] fileNames,java.lang.String messageFolder) throws java.lang.Throwable{
		// The item id alone locates the message, so the folder argument is not passed on.
		deleteMessageAttachments(uid, fileNames);
	}
	
	@Override
	public void deleteMessages(java.lang.String[] uids) throws java.lang.Throwable{
		try {
			deleteItems(uids);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingMessages"), e);
		}
	}
	
	@Override
	public void deleteMessages(java.lang.String[] uids,java.lang.String messageFolder) throws java.lang.Throwable{
		// Delegates with the ids only; the folder argument is not passed on.
		deleteMessages(uids);
	}
	
	@Override
	public void deleteTaskAttachments(java.lang.String uid,java.lang.String[] fileNames) throws java.lang.Throwable{
		try {
			// Same id-and-attachments binding as for messages, typed as a Task.
			Task task = Task.bind(service, new ItemId(uid), attachMentPropSet);
			deleteItemAttachments(fileNames, task);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingAttachmentsFromTask"), e);
		}
	}
	
	@Override
	public void deleteTasks(java.lang.String[] uids) throws java.lang.Throwable{
		try{
			List<ItemId> items = new ArrayList<ItemId>();
			for (String uid : uids) {
				items.add(new ItemId(uid));
			}
			// The same batch hard delete as deleteItems, written inline so that failures get the
			// task-specific message key.
			ServiceResponseCollection<ServiceResponse> responses = service.deleteItems(items, DeleteMode.HardDelete, 
																				  SendCancellationsMode.SendToNone, AffectedTaskOccurrence.AllOccurrences);
			ServiceResult overallResult = responses.getOverallResult();
			if(overallResult == ServiceResult.Error){
				ServiceResponse response = responses.getResponseAtIndex(0);
				String errorMessage = response.getErrorMessage();
				ServiceError errorCode = response.getErrorCode();
				Map <String, String> errorDetails = response.getErrorDetails();
				throw new EWSOperationException(errorCode, errorMessage, errorDetails);
			}
			else{
				if(overallResult == ServiceResult.Warning){
					CFLogs.APPLICATION_LOG.warn(responses.getResponseAtIndex(0).getErrorMessage());
				}
			}
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingTasks"), e);
		}
	}
	
	@Override
	public ArrayList getAppointmentAttachments(java.lang.String uid,boolean getContent) throws java.lang.Throwable{
		try {
			// A null uid returns null, not an empty list, and makes no request.
			if(uid == null){
				return null;
			}
			// Requests only attachments, through the appointment schema's attachment property.
			Appointment appointment = Appointment.bind(service, new ItemId(uid), 
							new PropertySet(BasePropertySet.IdOnly, new PropertyDefinitionBase[]{AppointmentSchema.Attachments}));	
			ArrayList result = new ArrayList();
			// getAttachments loads the content of each file attachment, one server request each,
			// whatever getContent holds.
			getAttachments(appointment, result);
			return result;
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingAttachmentsFromAppointment"), e);
		}		
	}
	
	@Override
	public ArrayList getAppointments(AppointmentFilterInfo filter) throws java.lang.Throwable{
		try{
			ArrayList <ExchangeAppointment> appointments = new ArrayList<ExchangeAppointment>();
			// A non-null uid list bypasses all search criteria and binds the listed ids directly.
			String id = filter.getUids();
			if(null != id){
				List<ItemId> itemIds = new ArrayList<ItemId>();
				// The split is on commas with no trimming, so ids must be given without spaces
				// after commas. For example, "idA,idB" gives two ItemIds.
				String[] splits = id.split("\\,");
				for (String uid : splits) {
					itemIds.add(new ItemId(uid));
				}
				ServiceResponseCollection<GetItemResponse> collection = 
						service.bindToItems(itemIds, appointmentPropSet);				
				// An Error result throws before conversion. After a Warning, every response is
				// still converted.
				checkResponseResult(collection);
				for (GetItemResponse getItemResponse : collection) {
					Appointment appointment = (Appointment)getItemResponse.getItem();
					appointments.add(EWSUtils.createCFAppointment(appointment));									
				}
			}
			else{
				// An empty filter collection makes the calls below use the unfiltered findItems
				// overload, since a search with no conditions is not sent.
				SearchFilter.SearchFilterCollection searchFilter = EWSUtils.createSearchFilter(filter);
				// A maxRows of -1 means no limit. Pages of 100 are requested, the offset advancing
				// by the number of items each page returns, until a page returns other than 100. Any other
				// value makes a single request for that many items, starting at the first.
				if(filter.getMaxRows() == -1){
					// For example, 230 matching appointments give pages of 100, 100 and 30 at
					// offsets 0, 100 and 200, and the short page ends the loop. With exactly 200
					// matches, a third request returns 0 items and ends it.
					int defaultPageSize = 100;
					int offset = 0;
					FindItemsResults <Item> results = null;
					do{
						ItemView itemView = new ItemView(defaultPageSize, offset);
						// The search loads ids only; each hit is bound again below with
						// appointmentPropSet to get its fields.
						itemView.setPropertySet(PropertySet.IdOnly);
						// The calendar is resolved again on every page, so each page also repeats
						// the folder lookup.
						FolderId calendarFolder = findCalendar(filter);
						if(0 == searchFilter.getCount()){
							results = service.findItems(calendarFolder, itemView);	
						}
						else{
							results = service.findItems(calendarFolder, searchFilter, itemView);
						}
						Iterator<Item> iterator = results.iterator();
						while(iterator.hasNext()){
							Appointment appointment = (Appointment)iterator.next();
							appointments.add(EWSUtils.createCFAppointment(Appointment.bind(service, appointment.getId(), appointmentPropSet)));										
						}
						offset += results.getItems().size();
					}
					while(results.getItems().size() == defaultPageSize);				
				}
				else{
					FindItemsResults <Item> results = null;
					// A single page of maxRows items starting at offset 0. The find uses the
					// view's default property set, and each hit is again rebound with
					// appointmentPropSet.
					ItemView itemView = new ItemView(filter.getMaxRows());
					FolderId calendarFolder = findCalendar(filter);
					if(0 == searchFilter.getCount()){
						results = service.findItems(calendarFolder, itemView);	
					}
					else{
						results = service.findItems(calendarFolder, searchFilter, itemView);
					}
					Iterator<Item> iterator = results.iterator();
					while(iterator.hasNext()){
						Appointment appointment = (Appointment)iterator.next();
						appointments.add(EWSUtils.createCFAppointment(Appointment.bind(service, appointment.getId(), appointmentPropSet)));										
					}
				}
			}
			return appointments;
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingAppointments"), e);
		}		
	}
	
	
	/**
	 * Takes the folder id, path and delimiter from the filter and applies the same precedence as
	 * the three-argument form.
	 */
	public FolderId findCalendar(AppointmentFilterInfo filter)throws Exception {
		return findCalendar(filter.getCalendarFolderId(), filter.getCalendarFolderPath(), filter.getPathDelimitter());
	}

	/**
	 * Takes the folder id, path and delimiter from the appointment being created.
	 */
	public FolderId findCalendar(ExchangeAppointment apt) throws Exception {
		return findCalendar(apt.getCalendarFolderId(), apt.getCalendarFolderPath(), apt.getPathDelimitter());
	}
	
	/**
	 * A folder id takes precedence over a path, and pathRegEx splits the path as a regular
	 * expression. A folder found either way must have the folder class IPF.Appointment, compared
	 * without case, or an EWSException is thrown. The message key and argument tell which lookup
	 * was used. When neither id nor path is given, the default Calendar of the current or delegate
	 * mailbox is returned without a request.
	 */
	public FolderId findCalendar(String folderId, String folderPath, String pathRegEx) throws Exception {
		Folder calendarFolder = null;
		// These defaults describe a lookup by id and are switched only when the path branch runs.
		String errorMsgKey    = "EWSConnection.errorGettingCalendarById";
		String errorMsgArgument = folderId;

		if(folderId != null) {
			calendarFolder = Folder.bind(service, new FolderId(folderId));
		}
		else if(folderPath != null) {
			calendarFolder = getFolder(folderPath, pathRegEx);
			errorMsgKey = "EWSConnection.errorGettingCalendarByPath";
			errorMsgArgument = folderPath;
		}
		
		if(calendarFolder != null) {
			if(!calendarFolder.getFolderClass().equalsIgnoreCase("IPF.Appointment")) {
				throw new EWSException(RB.getString(this, errorMsgKey, errorMsgArgument));
			}
			else{
				return calendarFolder.getId();
			}			
		}
		return getFolderIdForWellKnownFolderName(WellKnownFolderName.Calendar);
	}
	
	@Override
	public ArrayList getContactAttachments(java.lang.String uid,boolean getContent) throws java.lang.Throwable{
		try {
			// A null uid returns null, not an empty list, and makes no request.
			if(uid == null){
				return null;
			}
			Contact contact = Contact.bind(service, new ItemId(uid), 
							new PropertySet(BasePropertySet.IdOnly, new PropertyDefinitionBase[]{ContactSchema.Attachments}));	
			ArrayList result = new ArrayList();
			getAttachments(contact, result);
			return result;
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingAttachmentsFromContact"), e);
		}		
	}
	
	@Override
	public ArrayList getContacts(ContactFilterInfo filter) throws java.lang.Throwable{
		try{
			ArrayList <ExchangeContact> contacts = new ArrayList<ExchangeContact>();
			String id = filter.getId();
			// First-class contact fields plus the binary property, with the body requested as
			// plain text. The same set is used both for id binds and for rebinding search hits.
			PropertySet propertySet = new PropertySet(BasePropertySet.FirstClassProperties, new PropertyDefinitionBase[]{htmlBodyDescription});
			propertySet.setRequestedBodyType(BodyType.Text);
			if(null != id){
				List<ItemId> itemIds = new ArrayList<ItemId>();
				// Comma-separated ids with no trimming, bound in one batch.
				String[] splits = id.split("\\,");
				for (String uid : splits) {
					itemIds.add(new ItemId(uid));
				}
				ServiceResponseCollection<GetItemResponse> collection = service.bindToItems(itemIds, propertySet);				
				checkResponseResult(collection);				
				for (GetItemResponse getItemResponse : collection) {
					Contact contact = (Contact)getItemResponse.getItem();
					contacts.add(EWSUtils.createCFContact(contact));				
				}
			}
			else{ 
				// The cast fixes the filter's type as a SearchFilterCollection; an empty
				// collection means the unfiltered overload is used.
				SearchFilter.SearchFilterCollection searchFilter = (SearchFilter.SearchFilterCollection) EWSUtils.createSearchFilter(filter);
				if(filter.getMaxRows() == -1){
					// Unlike the other paged reads, the offset stays 0. After each request, the
					// page size is raised to the server's total count. For example, 250 contacts
					// give a first request of 100; the total of 250 then triggers a second request
					// for 250 from the start, which rebuilds the list, and the loop stops once the
					// page size equals the total.
					int defaultPageSize = 100, newdefaultPageSize = 100;
					int offset = 0;
					FindItemsResults <Item> results = null;
					do{
						if(defaultPageSize < newdefaultPageSize){
							defaultPageSize = newdefaultPageSize;
							contacts = new ArrayList<ExchangeContact>(); // Refetching with a larger page, so start the list over
						}
						ItemView itemView = new ItemView(defaultPageSize, offset);
						if(0 == searchFilter.getCount()){
							results = service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Contacts), itemView);
						}
						else{
							results = service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Contacts), 
									searchFilter, itemView);
						}						
						Iterator<Item> iterator = results.iterator();
						while(iterator.hasNext()){
							Contact contact = (Contact)iterator.next();
							// Each hit is bound again with the full contact property set before
							// conversion.
							contacts.add(EWSUtils.createCFContact(Contact.bind(service, contact.getId(), propertySet)));										
						} 
						// The total reported by the server, not the number of items returned,
						// decides whether another, larger request is needed.
						newdefaultPageSize = results.getTotalCount();
					}
					while(defaultPageSize < newdefaultPageSize);				
				}
				else{
					FindItemsResults <Item> results = null;
					// A single request for maxRows contacts from offset 0.
					ItemView itemView = new ItemView(filter.getMaxRows());
					if(0 == searchFilter.getCount()){
						results = service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Contacts), itemView);
					}
					else{
						results = service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Contacts), 
								searchFilter, itemView);
					}						
					Iterator<Item> iterator = results.iterator();
					while(iterator.hasNext()){
						Contact contact = (Contact)iterator.next();
						contacts.add(EWSUtils.createCFContact(Contact.bind(service, contact.getId(), propertySet)));										
					} 
				}
			}
			return contacts;
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingContacts"), e);
		}
	}

	/**
	 * Checks a batch bind. On an overall Error, it joins "code message" for every response without
	 * an item, with no separator between entries, and throws EWSOperationException. The exception
	 * carries the code and details of the last failing response. On a Warning, it logs only the
	 * first response's message and returns, so callers go on to iterate all responses.
	 */
	private void checkResponseResult(ServiceResponseCollection<GetItemResponse> responses) {
		ServiceResult overallResult = responses.getOverallResult();
		ServiceError errorCode = null;
		Map <String, String> errorDetails = null;
		if(overallResult == ServiceResult.Error){
			StringBuilder errorMessage = new StringBuilder();
			for (GetItemResponse response : responses) {
				if(null == response.getItem()){
					errorMessage.append(response.getErrorCode());
					errorMessage.append(" ");
					errorMessage.append(response.getErrorMessage());
					errorCode = response.getErrorCode();
					errorDetails = response.getErrorDetails();
				}							
			}
			throw new EWSOperationException(errorCode, errorMessage.toString(), errorDetails);
		}
		else{
			if(overallResult == ServiceResult.Warning){
				CFLogs.APPLICATION_LOG.warn(responses.getResponseAtIndex(0).getErrorMessage());
			}
		}
	}
	
	@Override
	public ArrayList getMessageAttachments(java.lang.String uid,boolean getContent) throws java.lang.Throwable{
		try {
			// A null uid returns null, not an empty list, and makes no request.
			if(uid == null){
				return null;
			}
			EmailMessage message = EmailMessage.bind(service, new ItemId(uid), attachMentPropSet);			
			ArrayList result = new ArrayList();
			getAttachments(message, result);
			return result;
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingAttachmentsFromMessage"), e);
		}		
	}

	/**
	 * Only file attachments are returned; attachments of other kinds are skipped without notice.
	 * Each file is loaded with its own request. Its bytes become a ByteArrayInputStream, and the
	 * size is the byte length.
	 */
	private void getAttachments(Item item, ArrayList result) throws Exception{
		AttachmentCollection attachments = item.getAttachments();
		for (Attachment attachment : attachments) {
			if(attachment instanceof FileAttachment){
				FileAttachment fileAttachment = (FileAttachment)attachment;
				fileAttachment.load();
				ExchangeAttachment exchangeAttachment = new ExchangeAttachment();
				byte[] content = fileAttachment.getContent();
				if(null != content){
					exchangeAttachment.setFileContent(new ByteArrayInputStream(content));
					exchangeAttachment.setFileSize(content.length);
				}
				// The name and MIME type are set only when present, so ExchangeAttachment keeps
				// its own defaults otherwise.
				String name = fileAttachment.getName();
				if(null != name){
					exchangeAttachment.setFileName(name);
				}
				String contentType = fileAttachment.getContentType();
				if(null != contentType){
					exchangeAttachment.setMimeType(contentType);
				}
				result.add(exchangeAttachment);
			}
		}		
	}
	
	@Override
	public ArrayList getMessageAttachments(java.lang.String uid,boolean getContent,java.lang.String messageFolder) throws java.lang.Throwable{
		// The folder argument is dropped; the id alone locates the message.
		return getMessageAttachments(uid, getContent);
	}
	
	@Override
	public ArrayList getMessageMeetingInfo(java.lang.String meetingUID,java.lang.String mailUID) throws java.lang.Throwable{
		try {
			ArrayList <ExchangeMailMeeting> messages = new ArrayList<ExchangeMailMeeting>();
			if(null != mailUID){
				EmailMessage emailMessage = EmailMessage.bind(service, new ItemId(mailUID));	
				// A mail that is not a meeting message is an error here, while in the scan below
				// such messages are skipped.
				if(!(emailMessage instanceof MeetingMessage)){
					throw new EWSException(RB.getString(this, "EWSConnection.mailNotAMeetingMessage", mailUID));
				}
				else{
					MeetingMessage meetingMessage = (MeetingMessage)emailMessage;
					OutParam <Object> outParam = new OutParam <Object> ();
					// tryGetProperty reports whether the value was loaded instead of throwing. An
					// unavailable associated id leads to the empty list returned below.
					boolean gotValue = meetingMessage.tryGetProperty(MeetingMessageSchema.AssociatedAppointmentId, outParam);
					if(gotValue){
						ItemId associatedCalendarUID = (ItemId)outParam.getParam();
						// The comparison is exact, so a null or differently cased meetingUID is
						// reported as not associated.
						if(!associatedCalendarUID.getUniqueId().equals(meetingUID)){
							throw new EWSException(RB.getString(this, "EWSConnection.mailNotAssociatedWithMeetingUID", meetingUID));
						}
						else{
							// The appointment is bound by meetingUID, the same id just found equal
							// to the associated one, with the full appointment fields.
							Appointment associatedAppointment = Appointment.bind(service, new ItemId(meetingUID), appointmentPropSet);							
							messages.add(EWSUtils.createCFExchangeMailMeeting(associatedAppointment));
						}
					}
					else{
						return messages;
					}
				}
			}
			else{
				int defaultPageSize = 100;
				int offset = 0;
				FindItemsResults <Item> results = null;
				do{
					ItemView itemView = new ItemView(defaultPageSize, offset);
					// Only the Inbox of the current or delegate mailbox is scanned; meeting
					// messages in other folders are not found.
					results = service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Inbox), itemView);
					Iterator<Item> iterator = results.iterator();					
					while(iterator.hasNext()){
						EmailMessage emailMessage = EmailMessage.bind(service, iterator.next().getId()); // Need to bind to get all properties especially associated appointment ID
						if(emailMessage instanceof MeetingMessage){							
							MeetingMessage meetingMessage = (MeetingMessage)emailMessage;
							OutParam <Object> outParam = new OutParam <Object> ();					
							boolean gotValue = meetingMessage.tryGetProperty(MeetingMessageSchema.AssociatedAppointmentId, outParam);
							if(gotValue){
								ItemId associatedCalendarUID = (ItemId)outParam.getParam();
								if(associatedCalendarUID.getUniqueId().equals(meetingUID)){
									Appointment associatedAppointment = Appointment.bind(service, new ItemId(meetingUID), appointmentPropSet);							
									messages.add(EWSUtils.createCFExchangeMailMeeting(associatedAppointment));
								}
							}
						}						
					}
					// Paging ends once a page comes back with fewer than 100 items, as in the
					// other paged reads.
					offset += results.getItems().size();
				}
				while(results.getItems().size() == defaultPageSize);
				
			}
			return messages;
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingMeetingMessages"), e);
		}
	}

	@Override
	public ArrayList getMessages(MessageFilterInfo filter) throws java.lang.Throwable{
		 // A local set with the same fields as the static messagePropSet. The optional header
		 // property below is added to this local set only, so later calls are not affected.
		 PropertySet messagePropSet = new PropertySet(BasePropertySet.IdOnly, 
			      new PropertyDefinitionBase[]{EmailMessageSchema.From,
			    								 EmailMessageSchema.DateTimeReceived,
			    								 EmailMessageSchema.DateTimeSent,
			    								 EmailMessageSchema.ToRecipients,
			    								 EmailMessageSchema.CcRecipients,
			    								 EmailMessageSchema.BccRecipients,
			    								 EmailMessageSchema.Subject,
			    								 EmailMessageSchema.Body,
			    								 EmailMessageSchema.Importance,
			    								 EmailMessageSchema.Sensitivity,
			    								 EmailMessageSchema.IsRead,
			    								 EmailMessageSchema.HasAttachments,
			    								 MeetingMessageSchema.AssociatedAppointmentId,
			    								 MeetingMessageSchema.ResponseType,			    								 
												 EmailMessageSchema.UniqueBody});
		try{
			ArrayList <ExchangeMessage> messages = new ArrayList<ExchangeMessage>();
			String id = filter.getId();
			// Internet headers are requested only when the filter asks for them, which adds the
			// tag-based String property to every bind below.
			if(filter.getGetHeaders())
				messagePropSet.add(internetHeadersProperty);			
			if(null != id){
				List<ItemId> itemIds = new ArrayList<ItemId>();
				// Comma-separated ids with no trimming, bound in one batch with the local property
				// set.
				String[] splits = id.split("\\,");
				for (String uid : splits) {
					itemIds.add(new ItemId(uid));
				}
				ServiceResponseCollection<GetItemResponse> collection = 
						service.bindToItems(itemIds, messagePropSet);				
				checkResponseResult(collection);
				for (GetItemResponse getItemResponse : collection) {
					EmailMessage message = (EmailMessage)getItemResponse.getItem();					
					messages.add(EWSUtils.createCFMessage(message));									
				}
			}
			else{
				SearchFilter.SearchFilterCollection searchFilter = EWSUtils.createSearchFilter(filter);
				// The filter is passed as an ExchangeMessage, so its folder id, or else its folder
				// path, chooses the folder, with Inbox as the fallback.
				FolderId parentFolder = getFolderId(filter);
				if(filter.getMaxRows() == -1){
					int defaultPageSize = 100;
					int offset = 0;
					FindItemsResults <Item> results = null;
					do{
						// For example, 250 matches give pages of 100, 100 and 50. The find uses
						// the view's default property set, and each hit is rebound with the local
						// set before conversion.
						ItemView itemView = new ItemView(defaultPageSize, offset);
						if(0 == searchFilter.getCount()){
							results = service.findItems(parentFolder, itemView);
						}
						else{
							results = service.findItems(parentFolder, searchFilter, itemView);					
						}
						Iterator<Item> iterator = results.iterator();
						while(iterator.hasNext()){
							EmailMessage message = (EmailMessage)iterator.next();
							messages.add(EWSUtils.createCFMessage(EmailMessage.bind(service, message.getId(), messagePropSet)));										
						}
						offset += results.getItems().size();
					}
					while(results.getItems().size() == defaultPageSize);				
				}
				else{
					FindItemsResults <Item> results = null;
					// A single request for maxRows messages from offset 0.
					ItemView itemView = new ItemView(filter.getMaxRows());					
					if(0 == searchFilter.getCount()){
						results = service.findItems(parentFolder, itemView);
					}
					else{
						results = service.findItems(parentFolder, searchFilter, itemView);					
					}
					Iterator<Item> iterator = results.iterator();
					while(iterator.hasNext()){
						EmailMessage message = (EmailMessage)iterator.next();
						messages.add(EWSUtils.createCFMessage(EmailMessage.bind(service, message.getId(), messagePropSet)));										
					}
				}
			}
			return messages;
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingMessages"), e);
		}
	}
	
	/**
	 * A folder id takes precedence over a folder path, and with neither the Inbox of the current
	 * or delegate mailbox is used. A path is always split on "/". For example, "Inbox/Reports"
	 * finds Inbox under the message root, then Reports under it.
	 */
	private FolderId getFolderId(ExchangeMessage filter) throws Exception {
		String folderId = filter.getFolderId();
		if(null != folderId){
			return new FolderId(folderId);
		}
		String folderPath = filter.getFolder();
		if(null == folderPath){
			return getFolderIdForWellKnownFolderName(WellKnownFolderName.Inbox);
		}
		return getFolderId(folderPath, "/");
	}
	
	private FolderId getFolderId(String folder, String pathSeparatorRegex) throws Exception{
		// Folder resolution always binds the folder, so an invalid path throws instead of
		// returning null.
		Folder parentFolder = getFolder(folder, pathSeparatorRegex);
		return parentFolder.getId();
	}

	/**
	 * Resolves a name in one of three ways: as a single well-known name, as a path under the
	 * search-folders root, or as a path under the message-folder root. pathSeparatorRegex is
	 * appended literally for the prefix test but used as a regular expression for splitting, so it
	 * must mean the same in both, as "/" does.
	 */
	private Folder getFolder(String folder, String pathSeparatorRegex)
			throws Exception {
		FolderId wellKnownFolderId = null;
		if ((wellKnownFolderId = checkAndGetWellKnownFolderId(folder)) != null){
			// Well-known names are bound directly, with no walk of display names.
			return Folder.bind(service, wellKnownFolderId);	
		}		
		else if(folder.toUpperCase().startsWith(SEARCH_FOLDERS.toUpperCase() + pathSeparatorRegex)){
			// Index 0 holds the "Search Folders" segment itself, so the walk below starts at index
			// 1 from the search-folders root.
			String[] folderNames = folder.split(pathSeparatorRegex);
			Folder parentFolder = Folder.bind(service, getFolderIdForWellKnownFolderName(WellKnownFolderName.SearchFolders));
			for (int i = 1; i < folderNames.length; i++) {
				String folderName = folderNames[i];
				parentFolder = getSpecifiedSubFolder(parentFolder, folderName);
			}
			return parentFolder;
		}
		else { // Folder name hierarchy specified
			// Every segment, the first included, is looked up as a child of the folder before it,
			// starting from the message-folder root.
			String[] folderNames = folder.split(pathSeparatorRegex);
			Folder parentFolder = Folder.bind(service, getFolderIdForWellKnownFolderName(WellKnownFolderName.MsgFolderRoot));
			for (String folderName : folderNames) {
				parentFolder = getSpecifiedSubFolder(parentFolder, folderName);
			}
			return parentFolder;					
		}
	}
	
	/**
	 * Returns null for a null or blank name, or for any name that is not a map key after trimming
	 * and upper-casing. The caller then falls back to walking display names.
	 */
	private FolderId checkAndGetWellKnownFolderId(String folderName){
		if(StringUtils.isNotBlank(folderName)){
			folderName = folderName.trim().toUpperCase();
			WellKnownFolderName wellKnownFolderName = wellKnownFolderNamesMap.get(folderName);
			if(wellKnownFolderName != null){
				return getFolderIdForWellKnownFolderName(wellKnownFolderName);
			}
		}
		return null;
	}

	private Folder getSpecifiedSubFolder(Folder parentFolder, String folderName)
			throws Exception, ServiceLocalException {
		// Only one result is requested. If several children match, the first one the server
		// returns is used.
		FolderView view = new FolderView(1);
		// The segment is trimmed, so "Inbox / Reports" still matches the folders Inbox and
		// Reports.
		FindFoldersResults findFoldersResults = parentFolder.findFolders(createSubFolderDisplayNameFilter(folderName.trim()), view);
		// No match is an error naming both the missing segment and the parent's display name.
		if(0 == findFoldersResults.getTotalCount())
			throw new EWSException(RB.getString(this, "EWSConnection.errorInvalidFolderPath", 
					new Object[]{folderName, parentFolder.getDisplayName()}));
		else{
			return findFoldersResults.getFolders().get(0);
		}
	}
	
	private SearchFilter createSubFolderDisplayNameFilter(String folderName){
		// FullString containment with IgnoreCase makes this an exact name match without case.
		// "reports" matches "Reports" but not "Old Reports".
		SearchFilter.ContainsSubstring filter = new SearchFilter.ContainsSubstring();
		filter.setPropertyDefinition(FolderSchema.DisplayName);
		filter.setValue(folderName);
		filter.setComparisonMode(ComparisonMode.IgnoreCase);
		filter.setContainmentMode(ContainmentMode.FullString);
		return filter;
	}
	
	@Override
	public ArrayList getSubFolders(java.lang.String folderName,boolean recurse) throws java.lang.Throwable{
		try {
			FolderId folderId;
			// A null or blank name lists the children of the message-folder root of the current or
			// delegate mailbox.
			if(null == folderName || 0 == folderName.trim().length()){
				if(null != delegateMailbox)
					folderId = new FolderId(WellKnownFolderName.MsgFolderRoot, delegateMailbox);
				else
					folderId = new FolderId(WellKnownFolderName.MsgFolderRoot);
			}
			else {
				// A non-blank name is resolved as a "/"-separated path. The unchanged name is then
				// passed on as the prefix for the child paths.
				folderId = getFolderId(folderName, "/");
			}							
			return getSubFolders(folderName, folderId, recurse);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingSubFolders"), e);
		}		
	}
	
	/**
	 * Builds one ExchangeFolderInfo per child and recurses when options is true. Paths join parent
	 * and child with "/". For example, name "Inbox" with child Reports, which has child Q1, gives
	 * "Inbox/Reports" and "Inbox/Reports/Q1". A blank name gives just the child's display name.
	 */
	private ArrayList getSubFolders(String name, FolderId folderId, boolean options) throws Exception{
		ArrayList <ExchangeFolderInfo> exchangeFolders = new ArrayList<ExchangeFolderInfo>();
		Folder serverFolder = Folder.bind(service, folderId);
		// A single view of 100 folders per level, so at most 100 children of each folder are
		// listed.
		FindFoldersResults foldersResults = serverFolder.findFolders(new FolderView(100));
		ArrayList <Folder> folders = foldersResults.getFolders();
		for (Folder folder : folders) {
			ExchangeFolderInfo folderInfo = new ExchangeFolderInfo();
			folderInfo.setFolderName(folder.getDisplayName());
			String folderPath;
			if(null != name && name.trim().length() > 0){
				folderPath = name + "/" + folder.getDisplayName();
			}
			else{
				folderPath = folder.getDisplayName();
			}
			folderInfo.setFolderPath(folderPath);
			// Each folder is bound a second time with only the size property, one extra request
			// per folder.
			Folder folderForSize = Folder.bind(service, folder.getId(), new PropertySet(BasePropertySet.IdOnly,
					new PropertyDefinitionBase[] {folderSizeProperty}));
			// The value goes through its string form into Integer.parseInt, so a size beyond the
			// int range throws NumberFormatException, which the public caller wraps.
			folderInfo.setFolderSize(Integer.parseInt(String.valueOf(folderForSize.getExtendedPropertiesForService()
					.getPropertyAtIndex(0).getValue())));
			// The child count comes from the find results, so leaf folders cost no further
			// requests.
			if(options && folder.getChildFolderCount() > 0){
				folderInfo.setSubFolders(getSubFolders(folderPath, folder.getId(), true));
			}
			exchangeFolders.add(folderInfo);
		}
		return exchangeFolders;
	}
	
	@Override
	public ArrayList getTaskAttachments(java.lang.String uid,boolean getContent) throws java.lang.Throwable{
		try {
			// A null uid returns null, not an empty list, and makes no request.
			if(uid == null){
				return null;
			}
			// Requests only attachments, through the task schema's attachment property.
			Task task = Task.bind(service, new ItemId(uid), 
							new PropertySet(BasePropertySet.IdOnly, new PropertyDefinitionBase[]{TaskSchema.Attachments}));	
			ArrayList result = new ArrayList();
			getAttachments(task, result);
			return result;
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingAttachmentsFromTask"), e);
		}
	}
	
	@Override
	public ArrayList getTasks(TaskFilterInfo filter) throws java.lang.Throwable{
		try{
			ArrayList <ExchangeTask> tasks = new ArrayList<ExchangeTask>();
			String id = filter.getId();
			if(null != id){
				List <ItemId> itemIds = new ArrayList<ItemId>();
				// Comma-separated ids with no trimming, bound in one batch with first-class task
				// fields.
				String[] splits = id.split("\\,");
				for (String uid : splits) {
					itemIds.add(new ItemId(uid));
				}
				ServiceResponseCollection<GetItemResponse> collection = 
				service.bindToItems(itemIds, PropertySet.FirstClassProperties);				
				checkResponseResult(collection);
				for (GetItemResponse getItemResponse : collection) {
					Task task = (Task)getItemResponse.getItem();
					// createCFTask, like the other task helpers, receives this connection along
					// with the task.
					tasks.add(EWSUtils.createCFTask(this, task));									
				}
			}
			else{
				// The cast fixes the filter's type as a SearchFilterCollection; an empty
				// collection means the unfiltered overload is used.
				SearchFilter.SearchFilterCollection searchFilter = (SearchFilter.SearchFilterCollection) EWSUtils.createSearchFilter(filter);
				if(filter.getMaxRows() == -1){
					int defaultPageSize = 100;
					int offset = 0;
					FindItemsResults <Item> results = null;
					do{
						// Pages of 100 from the Tasks folder of the current or delegate mailbox.
						// For example, 150 tasks give pages of 100 and 50.
						ItemView itemView = new ItemView(defaultPageSize, offset);
						if(0 == searchFilter.getCount()){
							results = service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Tasks), itemView);
						}
						else{
							results = service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Tasks), 
									searchFilter, itemView);
						}						
						Iterator<Item> iterator = results.iterator();
						while(iterator.hasNext()){
							Task task = (Task)iterator.next();
							// Each hit is bound again with the default property set of Task.bind
							// before conversion.
							tasks.add(EWSUtils.createCFTask(this, Task.bind(service, task.getId())));										
						}
						offset += results.getItems().size();
					}
					while(results.getItems().size() == defaultPageSize);				
				}
				else{					
					// A single request for maxRows tasks from offset 0.
					ItemView itemView = new ItemView(filter.getMaxRows());
					FindItemsResults <Item> results;
					if(0 == searchFilter.getCount()){
						results = service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Tasks), itemView);
					}
					else{
						results = service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Tasks), 
								searchFilter, itemView);
					}
					Iterator<Item> iterator = results.iterator();
					while(iterator.hasNext()){
						Task task = (Task)iterator.next();
						tasks.add(EWSUtils.createCFTask(this, Task.bind(service, task.getId())));										
					}
				}
			}
			return tasks;
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingTasks"), e);
		}		
	}
	
	@Override
	public boolean isOpen(){
		// Reflects only the flag set by the constructor and cleared by closeConnection; it does
		// not check the server.
		return isOpen;
	}
	
	@Override
	public void login() throws java.lang.Throwable{
		ExchangeLoginInfo loginInfo = getLoginInfo();
		String mailId = loginInfo.getMailId();
		// no mailbox named: the login's own
		String mailBoxName = loginInfo.getMailBoxName() != null ? loginInfo.getMailBoxName() : mailId;
		String userPassword = loginInfo.getUserPassword();
		// Credentials must be set before resolveName or the bind below, since both send
		// authenticated requests.
		service.setCredentials(new WebCredentials(mailId, userPassword));
		int indexOf = mailId.indexOf("\\");
		try {
			// A mailbox other than the login's own is opened as a delegate
			if((-1 == indexOf && false == mailBoxName.equalsIgnoreCase(mailId)) || 
					((-1 != indexOf) && (false == mailId.substring(indexOf + 1).equals(mailBoxName)))){
				NameResolutionCollection collection = service.resolveName(mailBoxName);
				// A name that does not resolve is reported with the mailbox name exactly as
				// configured.
				if(0 == collection.getCount()){
					throw new EWSException(RB.getString(this, "EWSConnection.delegateMailBoxIdCannotBeResolved", new Object[]{loginInfo.getMailBoxName()}));
				}
				// Only the first resolution is used, so an ambiguous name picks whichever mailbox
				// the server lists first.
				NameResolution nameResolution = collection.nameResolutionCollection(0);
				delegateMailbox = new Mailbox(nameResolution.getMailbox().getAddress(), nameResolution.getMailbox().getRoutingType());
			}
			if (delegateMailbox == null) {
				// For the login's own mailbox, binding Inbox with ids only is the request that
				// proves the credentials. For a delegate, the earlier resolveName request has
				// already done so.
				Folder.bind(service, getFolderIdForWellKnownFolderName(WellKnownFolderName.Inbox), PropertySet.IdOnly);
			}
		}
		catch(EWSHttpException e){
			// The order of the catches matters. EWSException must be caught before Exception so
			// the delegate resolution message passes through unchanged instead of becoming
			// invalidCredentials.
			throw new EWSException(RB.getString(this, "EWSConnection.Connectionrefused", new Object[]{loginInfo.getExchangeHost()}), e);
		}
		catch(ServiceRequestException e){
			throw new EWSException(RB.getString(this, "EWSConnection.AccessDenied"), e);
		}
		catch(EWSException e){
			throw e;
		}
		catch(Exception e){
			throw new EWSException(RB.getString(this, "EWSConnection.invalidCredentials"), e);
		}
	}
	
	@Override
	public void logoff(){
		// Only the credentials are cleared; delegateMailbox and the isOpen flag keep their values.
		service.setCredentials(null);
	}
	
	@Override
	public void modifyAppointment(AppointmentFilterInfo filterInfo, coldfusion.exchange.ExchangeAppointment apt, boolean sendNotification) throws java.lang.Throwable{
		try {
			// A missing appointment or id makes this a silent no-op, not an error.
			if(apt == null || apt.getId() == null){
				return;
			}
			Appointment appointment = Appointment.bind(service, new ItemId(apt.getId()), appointmentPropSet);	
			// EWSUtils.setNonNullValues copies values from apt onto the bound appointment, which
			// already holds appointmentPropSet's fields.
			EWSUtils.setNonNullValues(appointment, apt);
			if(sendNotification){
				// The notification flag picks whether attendees are sent updates or cancellations;
				// conflicts are resolved automatically either way.
				appointment.update(ConflictResolutionMode.AutoResolve, SendInvitationsOrCancellationsMode.SendOnlyToAll);
			}
			else{
				appointment.update(ConflictResolutionMode.AutoResolve, SendInvitationsOrCancellationsMode.SendToNone);
			}			
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingAppointment"), e);
		}
	}
	
	@Override
	public void modifyAppointment(AppointmentFilterInfo filterInfo, coldfusion.exchange.ExchangeAppointment apt,java.lang.String[] attachedFileNames,java.lang.Object[] attachedFileContents,boolean sendNotification) throws java.lang.Throwable{
		// Routes the single appointment through the multi-id form with its own id as the only uid.
		modifyAppointments(filterInfo, new String []{apt.getId()}, apt, attachedFileNames, attachedFileContents, sendNotification);
	}
	
	@Override
	public void modifyAppointments(AppointmentFilterInfo filterInfo,java.lang.String[] uids,coldfusion.exchange.ExchangeAppointment apt,
			java.lang.String[] attachedFileNames,java.lang.Object[] attachedFileContents,boolean sendNotification) throws java.lang.Throwable{
		try {
			List<ItemId> itemIds = new ArrayList<ItemId>();
			for (String uid : uids) {
				itemIds.add(new ItemId(uid));
			}
			// Same fields as appointmentPropSet plus Attachments, so new files can be added to the
			// loaded attachment collection before update.
			PropertySet propSet = new PropertySet(BasePropertySet.IdOnly, new PropertyDefinitionBase[] {AppointmentSchema.Organizer, 
						AppointmentSchema.Body,
						AppointmentSchema.RequiredAttendees,
						AppointmentSchema.OptionalAttendees,
						AppointmentSchema.Subject,
						AppointmentSchema.Location,
						AppointmentSchema.Resources,
						AppointmentSchema.Start,
						AppointmentSchema.End,
						AppointmentSchema.DateTimeReceived,
						AppointmentSchema.Duration,
						AppointmentSchema.Importance,
						AppointmentSchema.Sensitivity,
						AppointmentSchema.HasAttachments,
						AppointmentSchema.AppointmentType,
						AppointmentSchema.IsAllDayEvent,
						AppointmentSchema.LastModifiedTime,
						AppointmentSchema.IsFromMe,
						AppointmentSchema.ReminderMinutesBeforeStart,
						AppointmentSchema.Categories,
						AppointmentSchema.DateTimeReceived,
						isRecurringProperty,
						AppointmentSchema.Attachments
			});
			ServiceResponseCollection<GetItemResponse> results = service.bindToItems(itemIds, propSet);
			checkResponseResult(results);
			// Each appointment gets the same values and the same attachments and is updated in its
			// own request. A failure part way leaves the earlier ones already changed.
			for (GetItemResponse response : results) {
				Appointment oldApt = (Appointment)response.getItem();
				EWSUtils.setNonNullValues(oldApt, apt);
				addItemAttachments(oldApt, attachedFileNames, attachedFileContents);
				if(sendNotification){
					oldApt.update(ConflictResolutionMode.AutoResolve, SendInvitationsOrCancellationsMode.SendOnlyToAll);
				}
				else{
					oldApt.update(ConflictResolutionMode.AutoResolve, SendInvitationsOrCancellationsMode.SendToNone);
				}	
			}
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingAppointments"), e);
		}
	}
	
	@Override
	public void modifyContact(coldfusion.exchange.ExchangeContact ct,java.lang.String[] attachedFileNames,java.lang.Object[] attachedFileContents) throws java.lang.Throwable{
		try {
			// Bound with the default property set; no attachment-specific set is requested before
			// files are added.
			Contact oldContact = Contact.bind(service, new ItemId(ct.getId()));
			EWSUtils.setNonNullValues(oldContact, ct);
			addItemAttachments(oldContact, attachedFileNames, attachedFileContents);
			// One update saves both the copied values and any new attachments.
			oldContact.update(ConflictResolutionMode.AutoResolve);
			
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingContact"), e);
		}
	}

	
	@Override
	public void modifyContacts(java.lang.String[] uids,coldfusion.exchange.ExchangeContact contact) throws java.lang.Throwable{
		try{
			List <ItemId> itemIds = new ArrayList<ItemId>();
			for (String uid : uids) {
				itemIds.add(new ItemId(uid));
			}
			// One batch bind with first-class fields. The same contact values are then applied to
			// every id, and each is updated on its own.
			ServiceResponseCollection<GetItemResponse> results = service.bindToItems(itemIds, PropertySet.FirstClassProperties);
			checkResponseResult(results);
			for (GetItemResponse response : results) {
				Contact oldContact = (Contact)response.getItem();
				EWSUtils.setNonNullValues(oldContact, contact);
				oldContact.update(ConflictResolutionMode.AutoResolve);
			}
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingContacts"), e);
		}
	}
	
	@Override
	public void modifyMessage(coldfusion.exchange.ExchangeMessage msg) throws java.lang.Throwable{
		try {
			// A missing message or id makes this a silent no-op, not an error.
			if(null == msg || null == msg.getId()){
				return;
			}
			// Bound with the shared static messagePropSet, which does not include attachments.
			EmailMessage message = EmailMessage.bind(service, new ItemId(msg.getId()), messagePropSet);
			if(null == message){
				throw new EWSException("Could not find the message with UID : " + msg.getId());
			}
			EWSUtils.setNonNullValues(message, msg);
			message.update(ConflictResolutionMode.AutoResolve);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingMessage"), e);
		}
	}
	
	@Override
	public void modifyMessage(coldfusion.exchange.ExchangeMessage msg,java.lang.String[] attachedFileNames,java.lang.Object[] attachedFileContents) throws java.lang.Throwable{	
		try {
			if(null == msg || null == msg.getId()){
				return;
			}
			// the shared set, plus the attachments that are added to
			PropertySet propSet = new PropertySet(BasePropertySet.IdOnly, messagePropSet.iterator());
			// Adding to the copy leaves the static messagePropSet unchanged for the
			// single-argument modifyMessage.
			propSet.add(ItemSchema.Attachments);
			EmailMessage message = EmailMessage.bind(service, new ItemId(msg.getId()), propSet);
			if(null == message){
				throw new EWSException("Could not find the message with UID : " + msg.getId());
			}
			EWSUtils.setNonNullValues(message, msg);
			addItemAttachments(message, attachedFileNames, attachedFileContents);
			message.update(ConflictResolutionMode.AutoResolve);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingMessage"), e);
		}
	}
	
	@Override
	public void modifyTask(coldfusion.exchange.ExchangeTask task) throws java.lang.Throwable{
		try {
			String id = task.getId();
			// A null or blank id makes this a silent no-op.
			if(null == id || id.trim().length() == 0){
				return;
			}
			List <ItemId> itemIds = new ArrayList<ItemId>();
			// The id may hold several comma-separated task ids, and every one of them receives the
			// same values.
			String [] uids = id.split("\\,");
			for (String uid : uids) {
				itemIds.add(new ItemId(uid));
			}
			ServiceResponseCollection<GetItemResponse> tasks = service.bindToItems(itemIds, PropertySet.FirstClassProperties);
			checkResponseResult(tasks);
			for (GetItemResponse getItemResponse : tasks) {
				Task serverTask = (Task)getItemResponse.getItem();
				// This setNonNullValues overload takes the connection as well as the server task
				// and the source task.
				EWSUtils.setNonNullValues(this, serverTask, task);
				serverTask.update(ConflictResolutionMode.AutoResolve);
			}
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingTask"), e);
		}
	}
	
	@Override
	public void modifyTask(coldfusion.exchange.ExchangeTask task,java.lang.String[] attachedFileNames,java.lang.Object[] attachedFileContents) throws java.lang.Throwable{
		try {
			String id = task.getId();
			// A null or blank id makes this a silent no-op.
			if(null == id || id.trim().length() == 0){
				return;
			}
			List <ItemId> itemIds = new ArrayList<ItemId>();
			String [] uids = id.split("\\,");
			for (String uid : uids) {
				itemIds.add(new ItemId(uid));
			}
			ServiceResponseCollection<GetItemResponse> tasks = service.bindToItems(itemIds, PropertySet.FirstClassProperties);
			checkResponseResult(tasks);
			for (GetItemResponse getItemResponse : tasks) {
				Task serverTask = (Task)getItemResponse.getItem();
				EWSUtils.setNonNullValues(this, serverTask, task);
				// The same files are attached to every task in the id list before that task's
				// update.
				addItemAttachments(serverTask, attachedFileNames, attachedFileContents);
				serverTask.update(ConflictResolutionMode.AutoResolve);
			}
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingTasks"), e);
		}
	}
	
	@Override
	public void moveMessages(MessageFilterInfo filter,java.lang.String destinationFolder) throws java.lang.Throwable{
		try {
			// The destination is resolved first as a "/"-separated path, so an invalid destination
			// fails before any message is looked up.
			FolderId folderId = getFolderId(destinationFolder, "/");
			ArrayList <EmailMessage> messages = new ArrayList<EmailMessage>();
			String id = filter.getId();
			if(null != id){
				List <ItemId> itemIds = new ArrayList<ItemId>();
				// Comma-separated ids with no trimming, bound in one batch with ids only, since
				// moving needs nothing else.
				String[] splits = id.split("\\,");
				for (String uid : splits) {
					itemIds.add(new ItemId(uid));
				}
				ServiceResponseCollection<GetItemResponse> collection = 
					service.bindToItems(itemIds, PropertySet.IdOnly);		
				checkResponseResult(collection);
				for (GetItemResponse getItemResponse : collection) {
					EmailMessage message = (EmailMessage)getItemResponse.getItem();					
					messages.add(message);									
				}
			}
			else{
				SearchFilter.SearchFilterCollection searchFilter = EWSUtils.createSearchFilter(filter);					
				// Search mode uses the filter's folder id or path, with Inbox as the fallback, as
				// in getMessages.
				FolderId parentFolder = getFolderId(filter);				
				// getMaxRows is unboxed here; -1 means every match is moved.
				if(filter.getMaxRows().intValue() == -1){
					int defaultPageSize = 100;
					int offset = 0;
					FindItemsResults <Item> results = null;
					do{
						// For example, 120 matches give pages of 100 and 20, and all 120 are
						// collected before any move.
						ItemView itemView = new ItemView(defaultPageSize, offset);
						itemView.setPropertySet(PropertySet.IdOnly);
						if(0 == searchFilter.getCount()){
							results = service.findItems(parentFolder, itemView);
						}
						else{
							results = service.findItems(parentFolder, searchFilter, itemView);					
						}						
						Iterator<Item> iterator = results.iterator();
						while(iterator.hasNext()){
							EmailMessage message = (EmailMessage)iterator.next();
							messages.add(message);										
						}
						offset += results.getItems().size();
					}
					while(results.getItems().size() == defaultPageSize);				
				}
				else{
					FindItemsResults <Item> results = null;					
					// A single request for maxRows message ids from offset 0.
					ItemView itemView = new ItemView(filter.getMaxRows());
					itemView.setPropertySet(PropertySet.IdOnly);
					if(0 == searchFilter.getCount()){
						results = service.findItems(parentFolder, itemView);
					}
					else{
						results = service.findItems(parentFolder, searchFilter, itemView);					
					}
					Iterator<Item> iterator = results.iterator();
					while(iterator.hasNext()){
						EmailMessage message = (EmailMessage)iterator.next();
						messages.add(message);										
					}		
				}
			}
			// Messages are moved one request at a time. A failure part way leaves the earlier ones
			// already moved.
			for (EmailMessage emailMessage : messages) {
				emailMessage.move(folderId);
			}
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorMovingMessages"), e);
		}
			
	}
	
	@Override
	public void responseToMeetingRequest(java.lang.String uid,int responseCode,boolean sendResponse,java.lang.String responseMessage) throws java.lang.Throwable{
		try{
			Appointment appointment = Appointment.bind(service, new ItemId(uid));
			if(sendResponse){
				// The response text is put into the appointment body only when a response is sent,
				// so a silent reply leaves the body unchanged.
				appointment.setBody(MessageBody.getMessageBodyFromText(responseMessage));
			}
			// 2 accepts tentatively, 4 declines, any other code accepts
			switch(responseCode){
				case 2:
					appointment.acceptTentatively(sendResponse);
					break;
					
				case 4:
					appointment.decline(sendResponse);
					break;
			
				default : 
					appointment.accept(sendResponse);
			}
		}
		catch(Exception e){
			throw new EWSException(RB.getString(this, "EWSConnection.errorRespondingToRequest"), e);
		}
	}
	
	@Override
	public void createFolder(String parentFolderId, ExchangeFolderExtendedInfo folder) throws Throwable{
		try {
			// EWSUtils.createServerFolder builds the folder in memory; the save on the next line
			// creates it on the server.
			Folder serverFolder = EWSUtils.createServerFolder(service, folder);
			// parentFolderId is taken as a raw folder id; paths are not resolved here.
			serverFolder.save(new FolderId(parentFolderId));	
			// The new server id is written back into the caller's folder object.
			folder.setId(serverFolder.getId().getUniqueId());
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorCreatingFolder", new Object[]{folder.getDisplayName()}), e);
		}
	}
	
	@Override
	public ExchangeFolder getExchangeFolderInfo(String folderIdentifier, boolean needsResolution, String pathSeparatorRegex){
		try {
			FolderId uid = null;
			// With needsResolution, the identifier is a path split by pathSeparatorRegex.
			// Otherwise it is taken as a raw folder id.
			if(needsResolution){
				uid = getFolderId(folderIdentifier, pathSeparatorRegex);
			}
			else{
				uid = new FolderId(folderIdentifier);
			}
			// The resolved folder is bound again here with the default property set before
			// conversion.
			Folder folder = Folder.bind(service, uid);
			return EWSUtils.createCFFolderInfo(service, folder);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingFolder", new Object[]{folderIdentifier}), e);
		}
		
	}
	
	@Override
	public ExchangeFolderExtendedInfo getExchangeExtendedFolderInfo(String folderIdentifier, boolean needsResolution, String pathSeparatorRegex){
		FolderId uid = null;
		try {
			if(needsResolution){
				// The same choice between path resolution and a raw id as in
				// getExchangeFolderInfo, but converted to the extended folder form.
				uid = getFolderId(folderIdentifier, pathSeparatorRegex);
			}
			else{
				uid = new FolderId(folderIdentifier);
			}
			Folder folder = Folder.bind(service, uid);
			return EWSUtils.createCFExtendedFolderInfo(service, folder);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingFolder", new Object[]{folderIdentifier}), e);
		}
	}
	
	@Override
	public ArrayList getSubFolders(String parentFolderId, FolderFilterInfo filter){
		ArrayList <ExchangeFolder> subFolders = new ArrayList <ExchangeFolder> ();
		// The search filter is built outside the try, so an exception from createSearchFilter is
		// not wrapped in EWSException.
		SearchFilter.SearchFilterCollection searchFilter = EWSUtils.createSearchFilter(filter);
		try {
			// -1 means all child folders, in pages of 100 with the offset advancing by each page's
			// size. For example, 130 children give pages of 100 and 30.
			if(filter.getMaxRows() == -1){
				int defaultPageSize = 100;
				int offset = 0;
				FindFoldersResults results;
				do{
					FolderView itemView = new FolderView(defaultPageSize, offset);
					if(0 == searchFilter.getCount()){
						results = service.findFolders(new FolderId(parentFolderId), itemView);
					}
					else{
						results = service.findFolders(new FolderId(parentFolderId), searchFilter, itemView);
					}						
					Iterator<Folder> iterator = results.iterator();
					while(iterator.hasNext()){
						Folder folder = iterator.next();
						// Each folder found is bound again with its full default properties before
						// conversion to the extended form.
						subFolders.add(EWSUtils.createCFExtendedFolderInfo(service, Folder.bind(service, folder.getId())));										
					}
					offset += results.getFolders().size();
				}
				while(results.getFolders().size() == defaultPageSize);				
			}
			else{
				// A single request for maxRows child folders from offset 0.
				FolderView itemView = new FolderView(filter.getMaxRows());
				FindFoldersResults results;
				if(0 == searchFilter.getCount()){
					results = service.findFolders(new FolderId(parentFolderId), itemView);
				}
				else{
					results = service.findFolders(new FolderId(parentFolderId), searchFilter, itemView);
				}
				Iterator<Folder> iterator = results.iterator();
				while(iterator.hasNext()){
					Folder folder = iterator.next();
					subFolders.add(EWSUtils.createCFExtendedFolderInfo(service, Folder.bind(service, folder.getId())));										
				}
			}
			return subFolders;
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingSubFolder"), e);
		}
		
	}
	
	@Override
	public String copyFolder(String sourceFolderId, String destinationFolderId){
		try {
			Folder sourceFolder = Folder.bind(service, new FolderId(sourceFolderId));
			// Returns the unique id of the new copy, not of the source folder.
			return sourceFolder.copy(new FolderId(destinationFolderId)).getId().getUniqueId();
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorCopyingFolder"), e);
		}
	}
	
	@Override
	public void deleteFolder(String[] folderIds, DeleteType type) {
		// Folders are bound and deleted one at a time. The first failure ends the loop, and
		// earlier folders stay deleted.
		for (String folderId : folderIds) {
			try {
				Folder folder = Folder.bind(service, new FolderId(folderId));
				switch(type){
					case HardDelete :
						folder.delete(DeleteMode.HardDelete);
						break;
					case SoftDelete	:
						folder.delete(DeleteMode.SoftDelete);
						break;
					case MoveToDeletedItems:
						folder.delete(DeleteMode.MoveToDeletedItems);
						break;
					// A type outside the three named cases falls back to moving the folder to
					// Deleted Items.
					default: 
						folder.delete(DeleteMode.MoveToDeletedItems);					
				}
			}
			catch (Exception e) {
				throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingFolder"), e);
			}			
		}		
	}
	
	@Override
	public String moveFolder(String sourceFolderId, String destinationFolderId){
		try {
			Folder sourceFolder = Folder.bind(service, new FolderId(sourceFolderId));
			// Returns the id of the folder object that move returns, so callers use it rather than
			// the source id.
			return sourceFolder.move(new FolderId(destinationFolderId)).getId().getUniqueId();
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorMovingFolder"), e);
		}
	}
	
	@Override
	public void updateFolder(String folderId, ExchangeFolderExtendedInfo folder){
		try {
			Folder serverFolder = Folder.bind(service, new FolderId(folderId));
			// EWSUtils.setNonNullValues copies the folder info onto the bound folder, and update
			// saves it.
			EWSUtils.setNonNullValues(serverFolder, folder);
			serverFolder.update();
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingFolder"), e);
		}
	}
	
	@Override
	public void emptyFolder(String folderId, DeleteType type, boolean deleteSubFolder){
		try {
			Folder folder = Folder.bind(service, new FolderId(folderId));
			// deleteSubFolder is passed through unchanged to decide whether child folders are
			// emptied away as well.
			switch(type){
				case HardDelete :
					folder.empty(DeleteMode.HardDelete, deleteSubFolder);
					break;
				case SoftDelete	:
					folder.empty(DeleteMode.SoftDelete, deleteSubFolder);
					break;
				case MoveToDeletedItems:
					folder.empty(DeleteMode.MoveToDeletedItems, deleteSubFolder);
					break;
				// Here a type outside the named cases falls back to SoftDelete, unlike
				// deleteFolder, whose fallback is MoveToDeletedItems.
				default: 
					folder.empty(DeleteMode.SoftDelete, deleteSubFolder);
					break;
			}
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorEmptyingFolder"), e);
		}
	}
	
	@Override
	public ArrayList getRoomList(){
		// The unqualified EmailAddress is the ColdFusion-side type; the library's own type is
		// always written fully qualified in this class.
		ArrayList <EmailAddress> roomList = new ArrayList<EmailAddress>();
		try {
			// Every room list the server knows of is converted through
			// EWSUtils.createCFEmailAddress.
			EmailAddressCollection roomLists = service.getRoomLists();
			for (microsoft.exchange.webservices.data.EmailAddress emailAddress : roomLists) {
				roomList.add(EWSUtils.createCFEmailAddress(emailAddress));
			}
			return roomList;
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingRoomList"), e);
		}		
	}
	@Override
	public ArrayList getRooms(EmailAddress emailAddress){
		ArrayList <EmailAddress> roomList = new ArrayList<EmailAddress>();
		try {
			// The caller's address, converted to the library type, names the room list whose rooms
			// are returned.
			microsoft.exchange.webservices.data.EmailAddress serverEmailAddress = EWSUtils.createServerEmailAddress(emailAddress);
			Collection<microsoft.exchange.webservices.data.EmailAddress> rooms = service.getRooms(serverEmailAddress);
			for (microsoft.exchange.webservices.data.EmailAddress serverAddress : rooms) {
				roomList.add(EWSUtils.createCFEmailAddress(serverAddress));
			}
			return roomList;
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingRooms", new Object[]{emailAddress.getAddress()}), e);
		}		
	}
	
	@Override
	public CFUserAvailability getUserAvailability(List<String> attendees, Date startDate, Date endDate, AvailabilityData type){
		List <AttendeeInfo> meetingAttendees = new ArrayList<AttendeeInfo>();
		// Attendee strings are converted outside the try, so an exception while converting one is
		// not wrapped in EWSException.
		for (String attendee : attendees) {
			meetingAttendees.add(AttendeeInfo.getAttendeeInfoFromString(attendee));				
		}
		TimeWindow timeWindow = new TimeWindow(startDate, endDate);
		try {
			GetUserAvailabilityResults userAvailability;
			// The ColdFusion availability type maps one-to-one to the library's, and anything else
			// falls back to free/busy only.
			switch(type){
				case FreeBusy:
					userAvailability = service.getUserAvailability(meetingAttendees, timeWindow, microsoft.exchange.webservices.data.AvailabilityData.FreeBusy);
					break;
				case Suggestions:
					userAvailability = service.getUserAvailability(meetingAttendees, timeWindow, microsoft.exchange.webservices.data.AvailabilityData.Suggestions);
					break;
				case FreeBusyAndSuggestions:
					userAvailability = service.getUserAvailability(meetingAttendees, timeWindow, microsoft.exchange.webservices.data.AvailabilityData.FreeBusyAndSuggestions);
					break;
				default:
					userAvailability = service.getUserAvailability(meetingAttendees, timeWindow, microsoft.exchange.webservices.data.AvailabilityData.FreeBusy);
			}
			return EWSUtils.createCFUserAvailability(userAvailability);
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingUserAvailability", new Object[]{attendees.toString()}), e);
		}
	}
	
	@Override
	public ArrayList getConversations(String folderId, CFConversationFilter filter){
		ArrayList <CFConversation> cfConversations = new ArrayList<CFConversation>();
		try {
			// folderId is used as a raw folder id; paths are not resolved here.
			FolderId uid = new FolderId(folderId);
			int defaultPageSize = 100;
			int offset = 0;
			Collection<Conversation> conversations = null;
			boolean recievedReqdNoOfConversations = false;			
			do {
				ConversationIndexedItemView view = new ConversationIndexedItemView(defaultPageSize, offset);
				conversations = service.findConversation(view, uid);
				for (Conversation conversation : conversations) {
					CFConversation cfConversation = EWSUtils.createCFConversation(conversation);
					if(true == cfConversation.matchFilter(filter)){
						cfConversations.add(cfConversation);
					}
					// The check runs after every conversation, matched or not. maxRows 0 therefore
					// returns an empty list after the first conversation, and -1 scans every page.
					if((filter.getMaxRows() != -1) && (cfConversations.size() == filter.getMaxRows())){
						recievedReqdNoOfConversations = true;
						break;
					}
				}
				// Leaves the paging loop as well, not just the inner loop over the current page.
				if(recievedReqdNoOfConversations == true)
					break;
				
				// The offset advances by the page size actually returned, and a short page ends
				// the loop.
				offset += conversations.size();
			}
			while(conversations.size() == defaultPageSize);			
			return cfConversations;
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingConversations"), e);
		}		
	}
	
	@Override
	public void copyConversations(String conversationFolderId, String destinationFolderId, String conversationId){
		// A filter holding only the id selects the conversations to act on. The folder is scanned
		// through getConversations, so the lookup costs a full paged read.
		CFConversationFilter conversationFilter = new CFConversationFilter();
		conversationFilter.setId(conversationId);
		ArrayList conversations = getConversations(conversationFolderId, conversationFilter);
		for (Iterator iterator = conversations.iterator(); iterator.hasNext();) {
			CFConversation conversation = (CFConversation) iterator.next();
			try {
				// Copies the conversation's items that lie in the source folder into the
				// destination folder.
				conversation.getConversation().copyItemsInConversation(new FolderId(conversationFolderId), new FolderId(destinationFolderId));
			}
			catch (Exception e) {
				throw new EWSException(RB.getString(this, "EWSConnection.errorCopyingConversations"), e);
				
			}
		}
	}
	
	@Override
	public void moveConversations(String conversationFolderId, String destinationFolderId, String conversationId){
		// The same id-only lookup as copyConversations, scanning the source folder page by page.
		CFConversationFilter conversationFilter = new CFConversationFilter();
		conversationFilter.setId(conversationId);
		ArrayList conversations = getConversations(conversationFolderId, conversationFilter);
		for (Iterator iterator = conversations.iterator(); iterator.hasNext();) {
			CFConversation conversation = (CFConversation) iterator.next();
			try {
				// Moves the conversation's items from the source folder into the destination
				// folder.
				conversation.getConversation().moveItemsInConversation(new FolderId(conversationFolderId), new FolderId(destinationFolderId));
			}
			catch (Exception e) {
				throw new EWSException(RB.getString(this, "EWSConnection.errorMovingConversations"), e);			
			}
		}
	}
	
	@Override
	public void setReadStateToConversations(String conversationFolderId, String conversationId, boolean read){
		CFConversationFilter conversationFilter = new CFConversationFilter();
		// The same id-only lookup, limited to the given folder.
		conversationFilter.setId(conversationId);
		ArrayList conversations = getConversations(conversationFolderId, conversationFilter);
		for (Iterator iterator = conversations.iterator(); iterator.hasNext();) {
			CFConversation conversation = (CFConversation) iterator.next();
			try {
				// The read state changes only for the conversation's items in the given folder.
				conversation.getConversation().setReadStateForItemsInConversation(new FolderId(conversationFolderId), read);
			}
			catch (Exception e) {
				throw new EWSException(RB.getString(this, "EWSConnection.errorSettingReadStateToConversations"), e);			
			}
		}
	}
	
	@Override
	public void deleteConversations(String conversationFolderId, String conversationId, DeleteType deleteType){
		CFConversationFilter conversationFilter = new CFConversationFilter();
		// The same id-only lookup, limited to the given folder.
		conversationFilter.setId(conversationId);
		ArrayList conversations = getConversations(conversationFolderId, conversationFilter);
		for (Iterator iterator = conversations.iterator(); iterator.hasNext();) {
			CFConversation conversation = (CFConversation) iterator.next();
			try {
				switch(deleteType){
					case HardDelete:
						conversation.getConversation().deleteItems(new FolderId(conversationFolderId), DeleteMode.HardDelete);
						break;
					case SoftDelete:
						conversation.getConversation().deleteItems(new FolderId(conversationFolderId), DeleteMode.SoftDelete);
						break;
					case MoveToDeletedItems:
						conversation.getConversation().deleteItems(new FolderId(conversationFolderId), DeleteMode.MoveToDeletedItems);
						break;
					// A delete type outside the three named cases falls back to moving the items
					// to Deleted Items.
					default:
						conversation.getConversation().deleteItems(new FolderId(conversationFolderId), DeleteMode.MoveToDeletedItems);						
				}				
			}
			catch (Exception e) {
				throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingConversations"), e);			
			}
		}	
	}
	
	@Override
	public ArrayList getAppointmentOccurences(AppointmentFilterInfo filter) throws java.lang.Throwable{
		try{
			ArrayList <ExchangeAppointment> appointments = new ArrayList<ExchangeAppointment>();
			Date startDate = filter.getFromStartTime();
			// Both window bounds, taken from the filter's getFromStartTime and getFromEndTime, are
			// converted from local time to UTC by EWSUtils.normalizeDate before the view is built.
			startDate = EWSUtils.normalizeDate("local2utc", startDate);
			Date endDate = filter.getFromEndTime();
			endDate = EWSUtils.normalizeDate("local2utc", endDate);
			CalendarView calendarView = new CalendarView(startDate, endDate);		
			// The calendar is chosen by folder id, then by path, otherwise the default Calendar,
			// as in getAppointments.
			FolderId calendarFolderId = findCalendar(filter);
			FindItemsResults <Appointment> allOccurences = service.findAppointments(calendarFolderId, calendarView);
			// The raw Iterator cast adapts the library's iterator to Appointment elements without
			// a compile-time check.
			Iterator <Appointment> iterator = (Iterator) allOccurences.iterator();
			// This local set hides the static appointmentPropSet inside this method only.
			PropertySet appointmentPropSet = new PropertySet(BasePropertySet.IdOnly,
				    new PropertyDefinitionBase[]{AppointmentSchema.Organizer,
			    								 AppointmentSchema.Body,
			    								 AppointmentSchema.RequiredAttendees,
			    								 AppointmentSchema.OptionalAttendees,
			    								 AppointmentSchema.Subject,
			    								 AppointmentSchema.Location,
			    								 AppointmentSchema.Resources,
			    								 AppointmentSchema.Start,
			    								 AppointmentSchema.End,
			    								 AppointmentSchema.DateTimeReceived,
			    								 AppointmentSchema.Duration,
			    								 AppointmentSchema.Importance,
			    								 AppointmentSchema.Sensitivity,
			    								 AppointmentSchema.HasAttachments,
			    								 AppointmentSchema.AppointmentType,
			    								 AppointmentSchema.IsAllDayEvent,
			    								 AppointmentSchema.LastModifiedTime,
			    								 AppointmentSchema.IsFromMe,
			    								 AppointmentSchema.ReminderMinutesBeforeStart,
			    								 AppointmentSchema.Categories,
			    								 AppointmentSchema.DateTimeReceived,
			    								 AppointmentSchema.ICalRecurrenceId,
			    								 isRecurringProperty});
			 while(iterator.hasNext()){
				Appointment appointment = iterator.next();
				// Each occurrence's id is bound again with the local set, one request per
				// occurrence.
				appointments.add(EWSUtils.createCFAppointment(Appointment.bind(service, appointment.getId(), appointmentPropSet)));										
			}
			return appointments;
		}
		catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingAppointments"), e);
		}		
	}
}
