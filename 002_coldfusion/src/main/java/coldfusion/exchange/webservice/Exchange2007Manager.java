/*
 * Sends SOAP requests to an Exchange web-service endpoint and reads the XML answers, using host,
 * port, protocol, proxy and credentials from the login info of the WebDAV connection it was built
 * with. Each request goes through postExchangeRequest, then parseResponseXML, then
 * validateResponse, which rejects SOAP faults and any response code other than NoError. searchNode
 * and getNodeValue run namespace-prefixed XPath over the parsed document through one shared
 * resolver. getAttachments chains requests: resolve an optional folder path one level at a time,
 * find the item, fetch it, then fetch each file attachment separately.
 */
package coldfusion.exchange.webservice;

import coldfusion.exchange.ExchangeAbstractObject;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.webdav.WebDAVConnection;
import coldfusion.exchange.webdav.WebDAVLoginInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.encoding.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Exchange2007Manager {

	/**
	 * Supplies the login info read by every request; the cast in postExchangeRequest expects
	 * WebDAVLoginInfo.
	 */
	private WebDAVConnection con = null;
	/**
	 * Shared by every XPath lookup so the soap, m, t and e prefixes in the paths resolve.
	 */
	private static final ResponseNSPrefixResolver nsResolver =	new ResponseNSPrefixResolver();

	public Exchange2007Manager(WebDAVConnection con) {
		this.con = con;
	}
	/**
	 * The file attachments of the item the restriction of its kind finds (see
	 * Exchange2007WebServiceHelper.createFindItemRequest) in the well-known folder, or in the folder
	 * path when one is given; with their content when asked. An item with no attachments gives an
	 * empty list.
	 */
	public ArrayList getAttachments(ExchangeAbstractObject item, String folderName, String folderPath, boolean getContent) throws Exception {
		String[] folder = null;
		// A path given but not resolved is an error (code 3), while a null path searches the named
		// folder only.
		if (folderPath != null && (folder = getSubFolderId(folderPath)) == null)
			throw new Exchange2007Exception(3, "Folder not found: " + folderPath);
		Document found = post(Exchange2007WebServiceHelper.createFindItemRequest(item, folderName,
				folder == null ? null : folder[0], folder == null ? null : folder[1], null));
		ArrayList result = new ArrayList();
		Object ids = searchNode(found, "soap:Envelope/soap:Body/m:FindItemResponse/m:ResponseMessages/m:FindItemResponseMessage/m:RootFolder/t:Items/*/t:ItemId");
		if (ids == null)
			return result;
		// When several items match, only the first ItemId is used.
		NamedNodeMap itemId = (ids instanceof Node ? (Node) ids : ((Node[]) ids)[0]).getAttributes();
		Document doc = post(Exchange2007WebServiceHelper.createGetItemRequest(itemId.getNamedItem("Id").getNodeValue(),
				itemId.getNamedItem("ChangeKey").getNodeValue(), null));
		Object attachmentIds = searchNode(doc, "soap:Envelope/soap:Body/m:GetItemResponse/m:ResponseMessages/m:GetItemResponseMessage/m:Items/*/t:Attachments/t:FileAttachment/t:AttachmentId");
		// searchNode gives null, one Node or a Node[], so all three are turned into an array; an
		// item without file attachments gives an empty loop.
		Node[] nodes = attachmentIds == null ? new Node[0] : attachmentIds instanceof Node ? new Node[] { (Node) attachmentIds } : (Node[]) attachmentIds;
		for (Node attachmentId : nodes) {
			// Each attachment costs one more request, so n attachments mean n + 2 requests after
			// the folder lookup.
			Document attachment = post(Exchange2007WebServiceHelper.createGetAttachmentRequest(
					attachmentId.getAttributes().getNamedItem("Id").getNodeValue(), null));
			String path = "soap:Envelope/soap:Body/m:GetAttachmentResponse/m:ResponseMessages/m:GetAttachmentResponseMessage/m:Attachments/t:FileAttachment/";
			ExchangeAttachment cfAttachment = new ExchangeAttachment();
			cfAttachment.setFileName(getNodeValue(attachment, path + "t:Name"));
			cfAttachment.setMimeType(getNodeValue(attachment, path + "t:ContentType"));
			String content = getNodeValue(attachment, path + "t:Content");
			// The size is the decoded byte count, e.g. 8 base64 characters with no padding give 6
			// bytes; it is set even when content is not requested.
			byte[] bytes = content == null ? new byte[0] : Base64.decode(content);
			cfAttachment.setFileSize(bytes.length);
			if (getContent)
				cfAttachment.setFileContent(new ByteArrayInputStream(bytes));
			result.add(cfAttachment);
		}
		return result;
	}

	/** Posts a request and returns its checked answer. */
	private Document post(String message) throws Exception {
		// Parsing must come first because validation reads the document's ResponseCode and Fault
		// nodes.
		Document doc = parseResponseXML(postExchangeRequest(message));
		validateResponse(doc);
		return doc;
	}

	protected String postExchangeRequest(String message) throws Exception {

		String proxyHost = null;
		String protocol = "https";
		// -1 keeps the port out of the URL; only a positive configured port replaces it, so 0 or a
		// negative value is ignored.
		int serverPort = -1;
		// Proxy port stays 0 unless a positive one is configured; it is only used when a proxy
		// host is set.
		int proxyPort =0;

		WebDAVLoginInfo loginInfo = (WebDAVLoginInfo) con.getLoginInfo();
		String serverName = loginInfo.getExchangeHost();

		if (loginInfo.getPort() > 0)
			serverPort = loginInfo.getPort();

		if (loginInfo.getProtocol() != null)
			protocol = loginInfo.getProtocol();

		if (loginInfo.getProxyHost() != null)
			proxyHost = loginInfo.getProxyHost();

		if (loginInfo.getProxyPort() > 0)
			proxyPort = loginInfo.getProxyPort();

		String userName = loginInfo.getMailId();
		String password = loginInfo.getUserPassword();
		
		StringBuilder builder = new StringBuilder();
		builder.append(protocol);
		builder.append("://");
		builder.append(serverName);
		
		if(-1 != serverPort){
			builder.append(":");
			builder.append(serverPort);
		}

		builder.append("/ews/Exchange.asmx");
		String urlStr = builder.toString();

		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		if (proxyHost != null) 
			clientBuilder.setProxy(new HttpHost(proxyHost, proxyPort));
		
		BasicCredentialsProvider credProvider = new BasicCredentialsProvider();
		// Credentials are offered for any host and realm, and also sent up front as a Basic header
		// below, so the first request already carries them.
		credProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName,password));

		clientBuilder.setDefaultCredentialsProvider(credProvider);

		HttpPost method = new HttpPost(urlStr);
		StringBuffer tmpBuf = new StringBuffer();
		// A null password becomes an empty string in the header, giving "user:".
		tmpBuf.append(userName).append(":").append((password==null) ? "" : password);
		String authValue = "Basic " + Base64.encode(tmpBuf.toString().getBytes());
		method.addHeader(new BasicHeader("Authorization", authValue));
		method.addHeader(new BasicHeader("Content-Type", "text/xml; charset=utf-8"));
		method.setEntity(new StringEntity(message, "UTF-8"));

		CloseableHttpClient httpClient = clientBuilder.build();
		try {
		HttpResponse response = httpClient.execute(method);

		int code = response.getStatusLine().getStatusCode();
		// Any status other than 200, including other 2xx codes, raises code 4 with the status
		// attached.
		if (code != 200)
			throw new Exchange2007Exception(4, code, "Error executing HTTPS request");

		HttpEntity responseEntity = response.getEntity();
		if(responseEntity != null){
			byte[] byteResponse = EntityUtils.toByteArray(responseEntity);
			ByteArrayInputStream inStream = new ByteArrayInputStream(byteResponse);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
			String line = null;
			StringBuilder responseBuffer = new StringBuilder();
			// Reading line by line turns CRLF into LF and ends the text with a newline; the XML
			// parser accepts both.
			while((line = reader.readLine()) != null) {
				responseBuffer.append(line+"\n");
			}

			inStream.close();
			return responseBuffer.toString();
		}

		// A response with no entity returns null to the caller.
		return null;
		} finally {
			// Runs on every path, including thrown exceptions, so each call's client is closed.
			httpClient.close();
		}
	}
	protected static Document parseResponseXML(String xmlStr) throws Exception{
		StringReader reader = new StringReader(xmlStr);
		InputSource input = new InputSource(reader);
		DocumentBuilderFactory factory = getDocumentBuilderFactory();
		factory.setValidating(false);
		// Namespace awareness is required because every XPath used here relies on the soap, m, t
		// and e prefixes.
		factory.setNamespaceAware(true);
		// server responses must not pull in external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(input);
	}
	private static DocumentBuilderFactory getDocumentBuilderFactory() {
		// Without a security manager the factory is created directly; with one, it is created in a
		// privileged block so the lookup uses this code's permissions rather than its callers'.
		if (System.getSecurityManager() == null)
			return DocumentBuilderFactory.newInstance();

        DocumentBuilderFactory dbf = (DocumentBuilderFactory) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return DocumentBuilderFactory.newInstance();
                    }
                });
        return dbf;
    }


	protected static void validateResponse(Document doc) throws Exception {
		// Faults are checked first: a fault body has no ResponseCode, and would otherwise be
		// reported as a missing response code.
		checkSOAPFault(doc);
		verifyResponseCode(doc);
	}

	private static String verifyResponseCode(Document doc)throws Exception{

		// The wildcards match Body, the operation response, ResponseMessages and the single
		// response message, so this path covers every operation.
		String responseCode =getNodeValue(doc,"soap:Envelope/*/*/*/*/m:ResponseCode");
		if (responseCode == null)
				throw new Exchange2007Exception(1, "Response code is null");
			
			
		// Comparison ignores case; any value other than NoError raises code 3.
		if(!responseCode.equalsIgnoreCase("NoError"))
				throw new Exchange2007Exception(3, "Error executing the request");
	
		
		return responseCode;
	}
	private static void checkSOAPFault(Document doc) throws Exception {

		Object obj = searchNode(doc, "soap:Envelope/soap:Body/soap:Fault");

		if (obj == null)
			return;

		// One fault node gives code 5 with "faultstring:message" when both parts exist, otherwise
		// "SOAP Fault"; several fault nodes give code 2.
		if (obj instanceof Node) {

			String faultString = getNodeValue((Node)obj, "soap:faultstring") ;
			getNodeValue((Node)obj, "detail/e:ResponseCode");
			String message = getNodeValue((Node)obj, "detail/e:Message");
				
			if (faultString != null && message != null)
				throw new Exchange2007Exception(5, faultString+":"+message);
			else
				throw new Exchange2007Exception(5, "SOAP Fault");
			
		} else
			throw new Exchange2007Exception(2, "Response code is invalid");

	}
	/**
	 * Returns null, Boolean, Double, String, a single Node or a Node[], depending on the XPath
	 * result, so callers must check which they got.
	 */
	protected static Object searchNode(Node startNode, String path) 	throws Exception{

		XObject xobj = XPathAPI.eval(startNode, path, nsResolver);
		return getXObjectValue(xobj);
	}
	/**
	 * Returns the text of the first child, e.g. "a.txt" for a Name element holding that text; a
	 * missing or empty element gives null.
	 */
	protected static String getNodeValue(Node startNode, String path) throws Exception{

		Object faultDtls = searchNode(startNode, path);
		if ( faultDtls != null){
			Node valueNode = ((Node)faultDtls).getFirstChild();
			if (valueNode != null)
				return valueNode.getNodeValue();
		}

		return null;
	}
	private static Object getXObjectValue(XObject xobj)	throws Exception {

		switch (xobj.getType()) {
		case XObject.CLASS_NULL:
			return null;

		case XObject.CLASS_BOOLEAN:
			return xobj.bool() ? Boolean.TRUE : Boolean.FALSE;

		case XObject.CLASS_NUMBER:
			return new Double(xobj.num());

		case XObject.CLASS_STRING:
			return xobj.str();

		// An empty node set maps to null and a single node to the node itself, so "not found" is
		// always null rather than an empty array.
		case XObject.CLASS_NODESET: {
			NodeList nodes = xobj.nodelist();
			if (nodes.getLength() == 0)
				return null;

			if (nodes.getLength() == 1)
				return nodes.item(0);

			Node[] nodeArray = new Node[nodes.getLength()];
			for (int i = 0; i < nodes.getLength(); i++)
				nodeArray[i] = nodes.item(i);
			return nodeArray;
		}
		}
		// Result types not handled above are reported as null.
		return null;
	}
	public static void printNodeList(NodeList nodes, int indent) {
		for(int i=0; i<nodes.getLength(); i++)
			printNode(nodes.item(i), indent);
	}
	/**
	 * Writes the node as one tab-indented "Node = name : value" line, then its children one tab
	 * deeper, recursing through the whole subtree.
	 */
	public static void printNode(Node node, int indent) {

		for(int i=0; i<indent; i++)
			System.out.print("\t");

		System.out.println("Node = " + node.getNodeName() + " : " + node.getNodeValue());
		printNodeList(node.getChildNodes(), indent+1);
	}

	protected String[] getSubFolderId(String folderPath) throws Exception{

		// StringTokenizer skips empty segments, so "/Inbox//Sub/" walks Inbox, then Sub.
		StringTokenizer tokenizer = new StringTokenizer(folderPath, "/");
		String rootFolder = "msgfolderroot";
		String currFolder = null;
		String folderId = null;
		String changeKey = null;
		while(tokenizer.hasMoreTokens()){
			currFolder = tokenizer.nextToken();
			// Each level is searched under the previous level's id and change key; the first level
			// has a null parent, and the root name is passed unchanged each time.
			String[] ids = getFolderId(currFolder, rootFolder, folderId, changeKey);

			if(ids == null) 
				return null;

			folderId = ids[0];
			changeKey = ids[1];
		}

		// A path with no segments leaves folderId null and resolves to nothing.
		if ( folderId == null) 
			return null;

		return new String[]{folderId, changeKey};
	}
	private String[] getFolderId( String folderName, String rootFolder, String parentFolderId, String parentFolderChangeKey) throws Exception{

		// Goes through the same post, parse and validate steps as post(), so a fault or error code
		// raises an exception instead of returning null.
		String msg = Exchange2007WebServiceHelper.createFindFolderRequest(folderName, rootFolder, parentFolderId, parentFolderChangeKey, null);
		String response = postExchangeRequest(msg);
		Document doc = parseResponseXML(response);
		validateResponse(doc);
		String folderKeyPath = "soap:Envelope/soap:Body/m:FindFolderResponse/m:ResponseMessages/" + 
			"m:FindFolderResponseMessage/m:RootFolder/t:Folders/*/t:FolderId";
		
		Object msgObjs =searchNode(doc, folderKeyPath);
		if (msgObjs == null) 
			return null;

		Node folderNode = null;
		if (msgObjs instanceof Node) {
			folderNode = ((Node)msgObjs);
		} 
		else if (msgObjs instanceof Node[]) {
			// When several folders match a name, the first FolderId is used.
			folderNode = ((Node[])msgObjs)[0];
		}

		if ( folderNode != null) {

			NamedNodeMap attribMap = folderNode.getAttributes();
			String folderId = null;
			String changeKey = null;

			folderId = attribMap.getNamedItem("Id").getNodeValue();
			changeKey = attribMap.getNamedItem("ChangeKey").getNodeValue();

			return new String[] {folderId, changeKey};
		} 

		return null;
	}


}
