/*
 * Each static method takes the ExchangeMailTag, reads the attributes and filter info that the tag
 * and its child filters collected, and calls the server. The get and getMeetingInfo actions store
 * a query in the page context under the tag's name attribute. Every method picks the connection
 * the same way: the tag's named one, or a temporary one closed in finally whether or not the call
 * failed. MailQuery and its column arrays define the shape of the get result.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.webservice.InternetHeaders;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The work of cfexchangemail's actions get, delete, set, getMeetingInfo and move. Like the
 * calendar helper, each action uses the tag's named connection, or opens one for the action
 * and closes it afterwards, and hands server errors to the tag's processException.
 */
class MailTagHelper implements MailConstants {

	/** action="get": the messages matching the filters, as a query named by the name attribute. */
	static void getMessages(ExchangeMailTag tag) {
		ExchangeConnection con = tag.getConnection(false);
		// A temporary connection is opened when the tag has no named one, and only that one is
		// closed below.
		boolean tempConnection = con == null;
		if (tempConnection)
			con = tag.createConnection();
		// This is the tag's own filter object, so the folder and header settings written here
		// change it for later use as well.
		MessageFilterInfo filter = tag.getFilterInfo();
		if (tag.getFolder() != null)
			filter.setFolder(tag.getFolder());
		if (tag.getFolderId() != null)
			filter.setFolderId(tag.getFolderId());
		// The same flag goes to populate below, so the Header column is filled only when headers
		// were asked for.
		filter.setGetHeaders(tag.getGetHeaders());
		ArrayList messages = null;
		try {
			// If this call throws and processException returns, messages stays null and populate
			// yields a query with columns but no rows.
			messages = con.getMessages(filter);
		} catch (Throwable t) {
			tag.processException(t);
		} finally {
			if (tempConnection)
				con.closeConnection();
		}
		MailQuery query = new MailQuery();
		query.populate(messages, tag.getGetHeaders());
		tag.getPageContext().setAttribute(tag.getName(), query);
	}

	/** action="delete": the messages whose ids the uid attribute lists (comma separated). */
	static void deleteMessages(ExchangeMailTag tag) {
		String uids = tag.getUid();
		// The uid check runs before a connection is opened.
		if (uids == null)
			throw new RequiredAttributesException(tag.getTagPublicName(), "uid");
		ExchangeConnection con = tag.getConnection(false);
		boolean tempConnection = con == null;
		if (tempConnection)
			con = tag.createConnection();
		try {
			// A blank folder attribute becomes null through folder(tag).
			con.deleteMessages(coldfusion.exchange.webdav.Utils.splitString(uids), folder(tag));
		} catch (Throwable t) {
			tag.processException(t);
		} finally {
			if (tempConnection)
				con.closeConnection();
		}
	}

	/**
	 * action="set": gives every message the uid attribute lists the Importance, Sensitivity
	 * and IsRead of the message struct.
	 */
	static void saveMail(ExchangeMailTag tag, Map message, boolean isNew) {
		String uids = tag.getUid();
		// A new message needs no uid, while changing existing ones does.
		if (!isNew && uids == null)
			throw new RequiredAttributesException(tag.getTagPublicName(), "uid");
		// Importance and Sensitivity are validated before connecting, so a bad value fails without
		// a server call.
		String importance = tag.getStringAttribute(message, "Importance", false);
		if (importance != null && !tag.validateImportance(importance))
			ExchangeExceptions.throwInvalidImportanceException("Importance");
		String sensitivity = tag.getStringAttribute(message, "Sensitivity", false);
		if (sensitivity != null && !tag.validateSensitivity(sensitivity))
			ExchangeExceptions.throwInvalidSensitivityException("Sensitivity");
		Boolean isRead = tag.getBooleanAttribute(message, "IsRead", false);

		ExchangeConnection con = tag.getConnection(false);
		boolean tempConnection = con == null;
		if (tempConnection)
			con = tag.createConnection();
		try {
			// For a new message, one null id makes the loop run once through createMessage.
			// Otherwise each listed id gets its own modifyMessage, so "a,b" makes two calls with
			// the same three values. An exception on one id leaves the try, and later ids are not
			// modified.
			String[] ids = isNew ? new String[] { null } : coldfusion.exchange.webdav.Utils.splitString(uids);
			for (int i = 0; i < ids.length; i++) {
				ExchangeMessage msg = new ExchangeMessage();
				msg.setId(ids[i]);
				msg.setImportance(importance);
				msg.setSensitivity(sensitivity);
				msg.setRead(isRead);
				msg.setFolder(folder(tag));
				if (isNew)
					con.createMessage(msg, null, null);
				else
					con.modifyMessage(msg);
			}
		} catch (Throwable t) {
			tag.processException(t);
		} finally {
			if (tempConnection)
				con.closeConnection();
		}
	}

	/** action="getMeetingInfo": the meeting of a meeting message, as a query. */
	static void getMeetingInfo(ExchangeMailTag tag, String meetingUID, String mailUID) {
		ExchangeConnection con = tag.getConnection(false);
		boolean tempConnection = con == null;
		if (tempConnection)
			con = tag.createConnection();
		ArrayList meetings = null;
		try {
			// As with get, a failure that processException does not rethrow leaves meetings null
			// for populate.
			meetings = con.getMessageMeetingInfo(meetingUID, mailUID);
		} catch (Throwable t) {
			tag.processException(t);
		} finally {
			if (tempConnection)
				con.closeConnection();
		}
		MailMeetingQuery query = new MailMeetingQuery();
		query.populate(meetings);
		tag.getPageContext().setAttribute(tag.getName(), query);
	}

	/** action="move": the messages matching the filters go to the destination folder. */
	static void moveMailMessages(ExchangeMailTag tag) {
		ExchangeConnection con = tag.getConnection(false);
		boolean tempConnection = con == null;
		if (tempConnection)
			con = tag.createConnection();
		// The filters and folder select which messages move, just as they select messages for get.
		MessageFilterInfo filter = tag.getFilterInfo();
		if (tag.getFolder() != null)
			filter.setFolder(tag.getFolder());
		if (tag.getFolderId() != null)
			filter.setFolderId(tag.getFolderId());
		try {
			con.moveMessages(filter, tag.getDestinationFolder());
		} catch (Throwable t) {
			tag.processException(t);
		} finally {
			if (tempConnection)
				con.closeConnection();
		}
	}

	/**
	 * A folder that is empty or only whitespace, such as "  ", becomes null. Any other value, null
	 * included, is returned unchanged.
	 */
	private static String folder(ExchangeMailTag tag) {
		String folder = tag.getFolder();
		return folder != null && folder.trim().length() == 0 ? null : folder;
	}

	/** The query of action="get": one row per message. */
	static class MailQuery extends QueryTable {
		/**
		 * colNames, typeNames and types are parallel. Index i of each, and position i of the row
		 * built in populate, describe the same column, so all four must change together.
		 */
		private static final String[] colNames = { "uid", "FromId", "ToId", "CC", "BCC", "Subject",
				"Message", "HTMLMessage", "TimeReceived", "TimeSent", "Importance", "Sensitivity", "IsRead",
				"HasAttachment", "MessageType", "MeetingUID", "MeetingResponse", "Folder", "FolderId",
				"lastModified", "Header" };
		private static final String[] typeNames = { "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR",
				"VARCHAR", "VARCHAR", "VARCHAR", "TIMESTAMP", "TIMESTAMP", "VARCHAR", "VARCHAR", "BIT", "BIT",
				"VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "TIMESTAMP", "JAVA_OBJECT" };
		private static final int[] types = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP,
				Types.VARCHAR, Types.VARCHAR, Types.BIT, Types.BIT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.JAVA_OBJECT };
		/**
		 * Indexed by getMessageType(): 2 gives "Meeting", while a negative or too-large type gives
		 * an empty string.
		 */
		private static final String[] messageTypes = { "All", "Mail", "Meeting", "Meeting_Request",
				"Meeting_Response", "Meeting_Cancel" };

		void populate(ArrayList messages, boolean headers) {
			// Metadata is set even for an empty result, so a query with no rows still has every
			// column.
			meta = new QueryTableMetaData(colNames, typeNames, types);
			col_count = meta.getColumnCount();
			col_names = meta.getColumnLabels();
			if (messages == null || messages.size() == 0) {
				row_count = 0;
				return;
			}
			ensureCapacity(messages.size());
			for (Iterator it = messages.iterator(); it.hasNext();) {
				ExchangeMessage msg = (ExchangeMessage) it.next();
				int type = msg.getMessageType();
				Struct header = null;
				// The Header column holds a struct only when headers were requested and the
				// message has some. Otherwise it holds null.
				if (headers && msg.getHeaders() != null) {
					header = new Struct();
					InternetHeaders internetHeaders = msg.getHeaders();
					for (Map.Entry<String, String[]> e : internetHeaders.getAllHeaders().entrySet())
						header.put(e.getKey(), String.join(", ", e.getValue()));
				}
				addRow(new Object[] { msg.getId(), msg.getFromId(), msg.getToId(), msg.getCc(), msg.getBcc(),
						msg.getSubject(), msg.getMessage(), msg.getHtmlMessage(), msg.getTimeReceived(),
						msg.getTimeSent(), msg.getImportance(), msg.getSensitivity(), msg.isRead(),
						msg.getHasAttachment(), type >= 0 && type < messageTypes.length ? messageTypes[type] : "",
						msg.getMeetingUID(), msg.getMeetingResponseType(), msg.getFolder(), msg.getFolderId(),
						msg.getLastModified(), header });
			}
		}
	}
}
