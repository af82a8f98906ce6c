/*
 * Renders HTML with the StormBase browser engine and passes the rendered DocumentFrame to an
 * Exporter. The string, URL and file overloads of processContent each wrap their source in a
 * CFContentLoader and call the ContentLoader overload. That overload starts rendering into a
 * viewport and blocks on a Waiter until the render-done tracker or an authentication failure posts
 * a response. It then hands the frame the document properties, header and footer providers and
 * page-number handler set earlier, and exports. HTTP credentials reach the static global
 * authentication listener through an inheritable thread-local that holds them only for the
 * duration of one render.
 */
package coldfusion.document;

import coldfusion.document.pdf.PdfDocumentWriter;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentSectionProperties;
import coldfusion.document.spi.DocumentWriter;
import coldfusion.document.spi.Exporter;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.PageNoCallbackHandler;
import coldfusion.document.spi.URLConnectionSettings;
import coldfusion.log.CFLogs;
import coldfusion.util.Waiter;
import coldfusion.vfs.VFSFileFactory;

import com.icesoft.util.trackers.RenderDoneTracker;
import com.icesoft.util.trackers.RenderDoneTrackerListener;

import ice.net.Authentication;
import ice.net.AuthenticationEvent;
import ice.net.AuthenticationListener;
import ice.net.AuthenticationManager;
import ice.net.HttpURLConnection;
import ice.net.proxy.Proxy;
import ice.storm.ContentLoader;
import ice.storm.HistoryEntry;
import ice.storm.HistoryManager;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DocumentProcessor {
    /**
     * Created in the constructor. It is disposed and set to null at the end of any processContent
     * call whose sectionQueue is null, after which this instance cannot render again.
     */
    private StormBase _stormBase = null;
    private DocumentProperties docProps;
    private HeaderFooterContentProvider headerContentProvider;
    private PageNoCallbackHandler pageNoCallbackHandler;
    private DocumentSectionProperties docSectionProps;
    /**
     * Defaults to a DocumentExporter created in the constructor; setExporter replaces it.
     */
    private Exporter exporter;   
    /**
     * Passed to Waiter.getResponse. If that wait throws InterruptedException, the error is
     * reported as TimeOutException carrying this value.
     */
    private long requestTimeOut = 0;    
    /**
     * The constructor tolerates null when building the loader factory, but setUserAgent and
     * processContent(ContentLoader, URL, List) call methods on this directly, so rendering needs a
     * non-null value.
     */
    private URLConnectionSettings connSettings;
    /**
     * Taken from the content loader factory so every CFContentLoader created here uses that
     * factory's proxy.
     */
    private Proxy proxy;
        
    /**
     * Inheritable, so threads started from the rendering thread after set() also see its
     * credentials. The static listener reads it, and processContent clears it when done.
     */
    private static ThreadLocal authenticationThreadLocal = new InheritableThreadLocal();

    static
    {
    	// Runs once when the class loads. It installs a single global authentication manager for
    	// ice.net HTTP connections, and that manager's listener finds per-render credentials
    	// through the thread-local.
    	AuthenticationManager authManager = new AuthenticationManager();
    	authManager.addAuthenticationListener(
    			new IceAuthenticationListener());
    	HttpURLConnection.setGlobalAuthenticationManager(authManager);
    }
    
    private HeaderFooterContentProvider footerContentProvider;
    
    public DocumentProcessor() {
        this(new URLConnectionSettings());
    }
    
    public DocumentProcessor(URLConnectionSettings connSettings) {
        this.connSettings = connSettings;
        _stormBase = new StormBase();
        HistoryManager historyManager = _stormBase.getHistoryManager();
        // Detaches the engine's default history manager from property events before swapping in
        // the no-op one, so the old one stops receiving changes.
        _stormBase.removePropertyChangeListener(historyManager, null);
        _stormBase.setHistoryManager(new DummyHistoryManager());
        this.exporter = new DocumentExporter();
        // A null connSettings falls back to the factory's no-argument constructor.
        ContentLoaderFactoryImpl contentLoaderFactory = connSettings == null ? new ContentLoaderFactoryImpl() : new ContentLoaderFactoryImpl(connSettings);
        this.proxy = contentLoaderFactory.getProxy();
        _stormBase.setContentLoaderFactory(contentLoaderFactory);
    }
    
    public void setDocumentProperties(DocumentProperties docProps) {
        this.docProps = docProps;
    }
    
    public void setHeaderContentProvider(HeaderFooterContentProvider headerContentProvider) {
        this.headerContentProvider = headerContentProvider;
    }
    
    public void setFooterContentProvider(HeaderFooterContentProvider footerContentProvider) {
        this.footerContentProvider = footerContentProvider;
    }
    
    public void setPageNoCallbackHandler(PageNoCallbackHandler pageNoCallbackHandler) {
        this.pageNoCallbackHandler = pageNoCallbackHandler;
    }
    
    public void setDocSectionProps(DocumentSectionProperties docSectionProps) {
        this.docSectionProps = docSectionProps;
    }
    
    public void setExporter(Exporter exporter) {
        this.exporter = exporter;
    }
    
    public void setRequestTimeOut(long requestTimeOut)
    {
    	this.requestTimeOut = requestTimeOut;
    }
    
    /**
     * The string is encoded with the given charset, and the content type declares the same
     * charset. If the charset name is unsupported, the bytes use the platform default encoding
     * while the header still names the requested charset. A null charset makes getBytes throw
     * NullPointerException rather than UnsupportedEncodingException.
     */
    public void processContent(String content, URL baseUrl, String charset, List sectionQueue) throws Exception
    {
        InputStream in = null;
        try
        {
            in = new ByteArrayInputStream( content.getBytes( charset ) );
        }
        catch( UnsupportedEncodingException ueex )
        {
            in = new ByteArrayInputStream( content.getBytes() );
        }
        ContentLoader cl = new CFContentLoader( baseUrl, in, "text/html; charset=" + charset, proxy, connSettings );
        processContent( cl, baseUrl, sectionQueue );        
    }
    
    /**
     * Builds the content type from whichever of mimeType and charset is present. Both give, for
     * example, text/html; charset=UTF-8; charset alone gives charset=UTF-8; with no charset,
     * mimeType is used as is, even if null.
     */
    public void processContent( URL url, String charset, String mimeType, URL baseUrl, List sectionQueue ) throws Exception
    {
        String contentType = null;
        if(mimeType != null && charset != null) {
            contentType = mimeType + "; charset=" + charset;
        }
        else if(charset != null) {
            contentType = "charset=" + charset;
        }
        else {
            contentType = mimeType;
        }
        
        ContentLoader cl = new CFContentLoader( url, contentType, proxy, connSettings );
        
        // URLConnection rejects request properties once connected, so the header is added before
        // rendering starts the load.
        setUserAgent( cl );
        processContent( cl, baseUrl, sectionQueue );
    }
    
    private void setUserAgent( ContentLoader cl )
    {
        URLConnection uc = cl.getURLConnection();       
        String userAgent = connSettings.getUserAgent();
        // Falls back to ColdFusion when no user agent is configured.
        userAgent = userAgent == null ? "ColdFusion" : userAgent;
        uc.addRequestProperty( "User-Agent", userAgent );
    }
    
    /**
     * A null mimeType becomes text/html. The charset is appended even when null, giving text/html;
     * charset=null.
     */
    public void processContent(File file, String charset, String mimeType, URL baseUrl, List sectionQueue) throws Exception
    {
        InputStream in = null;
        try
        {
        	in = VFSFileFactory.getInputStream(file.getAbsolutePath());
            mimeType = mimeType == null ? "text/html" : mimeType;
            mimeType = mimeType + "; charset=" + charset; 
            ContentLoader cl = new CFContentLoader( file.toURL(), in, mimeType, proxy, connSettings );
            processContent( cl, baseUrl, sectionQueue );        	
        }
        finally
        {
        	// Closed only after processContent returns, because the loader reads this stream
        	// during the synchronous render and export.
        	if( in != null )
        		in.close();
        }        
	}
    
    public void processContent(ContentLoader cl, URL baseUrl, List sectionQueue) throws TimeOutException, RenderException, Exception {
        try {
        	// One Waiter per call: the tracker or authenticationFailed posts to it, and this
        	// thread blocks on it below.
        	Waiter taskwaiter = new Waiter();  
        	String id = "CFDOCUMENT" + Thread.currentThread().getName();        	
        	DocumentViewportCallback dvc = new DocumentViewportCallback(taskwaiter);
            _stormBase.setViewportCallback(dvc);
            _stormBase.setComponentToolkitName( "swing" );

            AuthenticationData authData = null;
            // Credentials are published only when a user name is configured. Otherwise the global
            // listener finds null and leaves challenges unanswered.
            if( connSettings.getAuthUserName() != null )
            {
            	authData = new AuthenticationData( connSettings.getAuthUserName(), connSettings.getAuthPassword(), dvc);
            	authenticationThreadLocal.set(authData);
            }
            try
            {
            // Returns before rendering finishes; completion is signalled through the viewport
            // callback's tracker.
            _stormBase.renderContent(cl, id );
            Object msg;
            try {
            	// A null response means rendering finished normally. A message string from the
            	// tracker or a URL from authenticationFailed means failure.
            	msg = taskwaiter.getResponse(requestTimeOut);
            }
            catch(InterruptedException e) {
            	throw new TimeOutException(requestTimeOut);
            }            
            
            if( msg != null )
            {
            	// An authentication failure also posts a non-null response (the URL), so it is
            	// checked first to raise AuthenticationFailedException instead of a generic
            	// RenderException.
            	if( authData != null && authData.isAuthFailed() )
            	{
            		throw new AuthenticationFailedException( authData.authFailedURL );
            	}
            	else
            		throw new RenderException(msg.toString());
            }
            
            // The frame was built by createTopLevelContainer during rendering and is still held
            // because no failure response was posted.
            DocumentFrame frame = dvc.getBrowserPanel();
                             
            frame.setBaseURL(baseUrl);
            frame.setDocumentProperties(docProps);
            frame.setDocumentSectionProperties(docSectionProps);
            frame.setHeaderContentProvider(headerContentProvider);
            frame.setFooterContentProvider(footerContentProvider);
            frame.setPageNoCallbackHandler(pageNoCallbackHandler);
            frame.exportContent(exporter, sectionQueue);
            // With a non-null sectionQueue the frame and engine stay alive after export. Only a
            // null queue disposes them, here and in the finally block.
            if(sectionQueue == null)
                dvc.dispose();
            }
            catch (Exception ex) {
        		// Logs the error, stops the viewport's loading and suspends the engine before
        		// rethrowing.
        		CFLogs.SERVER_LOG.error(ex);
        		_stormBase.stopLoading(dvc.getViewportName());
        		_stormBase.suspend();
                throw ex;
            }
        } finally {
            // Runs on success and on failure alike. Afterwards _stormBase is null, so a further
            // processContent call on this instance would throw NullPointerException.
            if (_stormBase != null && sectionQueue == null) {
                _stormBase.dispose();
                _stormBase = null;
            }
            // Always cleared so a later render on the same thread does not reuse these
            // credentials.
            authenticationThreadLocal.set(null);
        }
    }
    
    /**
     * The links written: iText 2.1.7's writer keeps no list of them, so every writer gives the
     * immutable empty list. docProps must have been set first.
     */
    public List getLinks() throws Exception {
        DocumentWriter writer = docProps.getWriter();
        if (writer instanceof PdfDocumentWriter) {
            PdfDocumentWriter pdfWriter = (PdfDocumentWriter)writer;
            return Collections.EMPTY_LIST;
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Carries the tracker's message, or the toString of whatever response was posted.
     */
    public static class RenderException extends Exception
    {
    	public RenderException(String message)
    	{
    		super(message);    		
    	}
    }
        
    /**
     * Holds the URL that was challenged a second time; no message is set.
     */
    public static class AuthenticationFailedException extends Exception
    {
    	private URL url;
    	
    	public AuthenticationFailedException(URL url)
    	{
    		this.url = url;    		
    	}
    	
    	public URL getURL()
    	{
    		return url;    		
    	}
    }
    
    /**
     * Keeps the requestTimeOut that was in effect when the wait was interrupted.
     */
    public static class TimeOutException extends Exception
    {
    	private long timeout;
    	
    	public TimeOutException(long timeout)
    	{
    		this.timeout = timeout;    		
    	}
    	
    	public long getTimeout()
    	{
    		return timeout;    		
    	}
    }

    /**
     * Connects engine viewport events to the waiting render thread. It builds one DocumentFrame
     * for the viewport, attaches a render-done tracker that posts to the Waiter, and drops the
     * frame on failure. stormBase is null until init is called.
     */
    private static class DocumentViewportCallback implements ViewportCallback
    {
    	private StormBase stormBase;
        private DocumentFrame browserFrame;
        private String viewportId = null;
        private Waiter taskwaiter = null; 
         
        public DocumentViewportCallback(Waiter taskwaiter) {    
			this.taskwaiter = taskwaiter;
        }
       
        
        public DocumentFrame getBrowserPanel() {
            return browserFrame;
        }
        
        public String getViewportName() {
        	return viewportId;
        }

        /**
         * Stores the viewport id for later lookups. The frame is created once and reused if called
         * again, but each call registers a new tracker.
         */
        public Container createTopLevelContainer(Viewport viewport) {
            viewportId = viewport.getId();
            if (browserFrame == null) {
            	browserFrame = new DocumentFrame(this.stormBase, viewport);
            	browserFrame.setVisible(false);
            }
            RenderDoneTracker rt = new RenderDoneTracker(viewport.getId());
            rt.addTrackerListener(new RenderDoneTrackerListener()
            {
                public void renderingDone(String viewportId, int resolutionType, String msg)
                {
                    // 0 means rendering finished; 1 and 2 end rendering with a message
                    if (resolutionType == 0)
                    {
                    	// A null response tells processContent that rendering succeeded; the frame
                    	// is kept for export.
                    	taskwaiter.setResponse(null);
                    }
                    else if (resolutionType == 1)
                    {
                    	taskwaiter.setResponse(msg);
                    	// Types 1 and 2 are handled identically: the message is posted and the
                    	// frame reference is dropped.
                    	disposeTopLevelContainer(stormBase.findViewportByName(viewportId));
                    }
                    else if (resolutionType == 2)
                    {
                    	taskwaiter.setResponse(msg);
                    	disposeTopLevelContainer(stormBase.findViewportByName(viewportId));
                    }
                }
            });
            stormBase.addPropertyChangeListener(rt, viewport.getId());
            
            return browserFrame.getPanel();        
        }

        /**
         * Only hides and forgets the frame. The viewport argument is not read, which lets
         * authenticationFailed pass null.
         */
        public void disposeTopLevelContainer(Viewport viewport) {
            if(browserFrame != null) {
            	browserFrame.setVisible(false);
                browserFrame = null;
            }
        }

        public void processViewportMessage(Viewport viewport, String messageName, Object addArg, Object value) {
		}

        public void init(StormBase stormBase) {
            this.stormBase = stormBase;
        }
        
        /**
         * Posting the URL wakes the waiting thread with a non-null response, and processContent
         * then checks isAuthFailed.
         */
        public void authenticationFailed( URL url )
        {
        	taskwaiter.setResponse( url );
        	disposeTopLevelContainer( null );
        }
        
        /**
         * Used by processContent when no section queue is given; stormBase must already be set by
         * init.
         */
        protected void dispose() {       
        	disposeTopLevelContainer(stormBase.findViewportByName(viewportId));
        }
    }

    /**
     * No-op history: nothing is recorded, navigation calls do nothing, both sizes are 0, and every
     * query returns null or false.
     */
    private static class DummyHistoryManager implements HistoryManager {

        public void setBackHistorySize(int size) {
        }

        public void setForwardHistorySize(int size) {
        }

        public int getBackHistorySize() {
            return 0;
        }

        public int getForwardHistorySize() {
            return 0;
        }

        public String[] getBackHistory(String viewportId) {
            return null;
        }

        public String[] getForwardHistory(String viewportId) {
            return null;
        }

        public HistoryEntry[] getBackEntries(String viewportId) {
            return null;
        }

        public HistoryEntry[] getForwardEntries(String viewportId) {
            return null;
        }

        public HistoryEntry addToForwardHistory(String viewportId, String location, int documentPosition) {
            return null;
        }

        public HistoryEntry addToBackHistory(String viewportId, String location, int documentPosition) {
            return null;
        }

        public String getCurrentLocation(String viewportId) {
            return null;
        }

        public void reload(String viewportId) {
        }

        public void goBack(String viewportId) {
        }

        public void goBack(String viewportId, int steps) {
        }

        public void goForward(String viewportId) {
        }

        public void goForward(String viewportId, int steps) {
        }

        public void goingSomewhere(ContentLoader contentLoader, String viewportId) {
        }

        public boolean canGoBack(String viewportId) {
            return false;
        }

        public boolean canGoForward(String viewportId) {
            return false;
        }

        public void clearAllHistories() {
        }

        public void clearHistoryForViewport(Viewport viewport) {
        }

        public void propertyChange(PropertyChangeEvent evt) {
        }
    }         

    
    /**
     * Credentials for one render, plus the set of URLs already answered; a second challenge for
     * the same URL counts as a refused login. authFailedURL stays null until authenticationFailed
     * runs.
     */
    private static class AuthenticationData
    {
    	private String userName;
    	private String password;
    	private DocumentViewportCallback callback;
    	private Set urlSet = new HashSet();
    	private URL authFailedURL;
    	
    	public AuthenticationData( String userName, String password, DocumentViewportCallback callback )
    	{
    		this.userName = userName;
    		this.password = password;
    		this.callback = callback;
    	}
	    
    	public String getUserName()
    	{
    		return userName;
    	}
	
    	public String getPassword()
    	{
    		return password;
    	}
	
    	public boolean authenticationTried( URL url )
    	{
    		return urlSet.contains( url );
    	}
    	
    	public void addURL( URL url )
    	{
    		urlSet.add( url );
    	}
    	
		/**
		 * Each call overwrites the stored URL and wakes the waiting render through the callback.
		 */
		void authenticationFailed(URL url) {
			authFailedURL = url;
			callback.authenticationFailed( url );
		}

		boolean isAuthFailed() {
			return authFailedURL != null;
		}
    }
    
    /**
     * Listener on the global authentication manager. It acts only when the current thread holds
     * AuthenticationData, and otherwise leaves the challenge untouched.
     */
    private static class IceAuthenticationListener implements AuthenticationListener 
    {
		public void onAuthenticationEvent(
				AuthenticationEvent authenticationEvent) {
			Authentication authentication = authenticationEvent.getAuthentication();
			AuthenticationData authData = (AuthenticationData)authenticationThreadLocal.get();
			if( authData != null )
			{
				URL url = authentication.getUrl();
				// The first challenge for a URL gets the configured user name and password. A
				// repeat means they were refused, so it gives up and reports failure. Example:
				// page.html challenged once is answered; challenged a second time, the render ends
				// with AuthenticationFailedException for page.html.
				if( !authData.authenticationTried( url ) )
				{
					authentication.setUserName( authData.getUserName() );
					authentication.setPassword( authData.getPassword() );
					authData.addURL( url );
				}
				else
				{
					authentication.setGiveUp( true );
					authData.authenticationFailed( url );
				}
			}
		}
	}
}
