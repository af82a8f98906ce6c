/*
 * Renders charts from JSON data with a VelneNoComponentD, caches the image bytes in an Ehcache and
 * writes each image as a file into a temp cache directory. That directory is served under the
 * CFFileServlet/_cf_chart path, and generateGraph returns an HTML img and map tag pointing at it.
 * load must run before rendering, because it reads the serialized settings that fix the cache
 * path, type, size and time to live. start calls load, clears old files and sets status to 4; stop
 * sets status back to 16, which getGraphData refuses. The cache manager and the rendering
 * component are static and shared, and rendering happens while holding the lock on this.
 */
package coldfusion.graph;

import coldfusion.runtime.NeoException;
import coldfusion.server.ConfigMap;
import coldfusion.server.GraphingService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceListener;
import coldfusion.server.ServiceMetaData;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.CFFileServlet;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;

import com.velneno.VelneNoComponentD;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;

/**
 * Charting service that renders charts with VelneNo and caches the images
 */
public class InteractiveGraphingServiceImpl extends ServiceBase implements GraphingService
{

    /**
     * 16 is the stopped value that getGraphData rejects; start sets it to 4.
     */
    private int               status                      = 16;
    /**
     * Passed to CFFileServlet.cleanupTempCache when the service starts.
     */
    private int               CHART_CLEANUP_TIME          = 5;

    static final String       PREFIX_IMAGE_PATH           = "CF";
    private static final String CHARTING_CACHE_MANAGER_NAME = "CF_Chart_CacheManager";

    private File              configFile;
    private String            graphingPath;
    private ServletContext    constructorServletContext;

    private String cachePath;
    private int cacheSize;
    private int cacheType;
    private int timeToLive;
    
    private ConfigMap         _settings                   = null;
    /**
     * cachemanager that manages the cache
     */
    private static CacheManager cacheMgr = null;
    /**
     * Single rendering component shared by all calls; each render overwrites its state, so the
     * image and map must be read under the same lock as the render.
     */
    private static VelneNoComponentD detachedZCComponent = null;
    
    /**
     * Running counter that getID adds to a random part so ids within one JVM differ.
     */
    private static long uniqueID 		= 100000;
    private static Random randomID		= new SecureRandom();
    
    /**
     * The graphing directory is stored canonicalized; the servlet context is kept only when one is
     * given.
     */
    public InteractiveGraphingServiceImpl(File configFile, String graphingDirectory, ServletContext servletContext)
    {
        this.configFile = configFile;
        this.graphingPath = Utils.getCanonicalPath(graphingDirectory);
        if (servletContext != null)
        {
            this.constructorServletContext = servletContext;
        }
    }

    @Override
    public byte[] generateBytes(String graphType, int height, int width, String url, String xmlStyle, String graphJSON) throws IOException
    {
        return generateBytes(graphType, height, width, url, xmlStyle, graphJSON, false);
    }

    @Override
    public byte[] generateBytes(String graphType, int height, int width, String url,
                                          String xmlStyle, String graphJSON, boolean isNewCharting) throws IOException
    {
        // A hit returns the cached bytes without rendering. A miss goes to the private overload,
        // which renders and also stores the result.
        Ehcache ehCache =  getChartsCacheManager(CHARTING_CACHE_MANAGER_NAME);
        Element imgElement = ehCache.get(graphJSON);
        if(imgElement != null)
        {
            return (byte[])imgElement.getObjectValue();
        }
        return generateBytes(null, graphType, height, width, url, xmlStyle, graphJSON, isNewCharting);
    }
    
    @Override
    public String generateGraph(String graphType, int height, int width, String contextPath, String url,
                                  String xmlStyle, String graphJSON, boolean newFormat)
    {
    	byte[] imageBytes = null;
        String imageTag = null;

        // For example, contextPath "app" gives "/app/CFFileServlet/_cf_chart", and the image URL
        // becomes that path plus "/" + id + "." + graphType.
        final String path = getServletPathString(contextPath, "CFFileServlet/_cf_chart");
        final String id = getID();
        final String fileName = id + '.' + graphType;

        synchronized (this)
        {
			// The component is rendered even on a cache hit, because the image tag needs its html
			// area and node info.
			VelneNoComponentD zc =  getZCComponent(id, height, width, graphJSON );
			Ehcache ehCache =  getChartsCacheManager(CHARTING_CACHE_MANAGER_NAME);
			// Same key format the private generateBytes stores under, e.g.
			// "{...}height:400;width:600", so one JSON at two sizes gives two entries.
			Element imgElement = ehCache.get(graphJSON + "height:"+height+";width:"+width);
			if(imgElement != null)
			{
				imageBytes = (byte[])imgElement.getObjectValue();
			}
			else
			{
				try 
				{
					imageBytes = generateBytes(zc, graphType, height, width, url, xmlStyle, graphJSON, false);
				}
			    catch (IOException ioex) 
			    {
			    	throw new RuntimeWrapper(ioex);
			    }
			}
			imageTag = constructImageTag(zc, path, id, graphType);
        }
        // Copied into a final local so the anonymous PrivilegedAction can read it.
        final byte[] tmpImageBytes = imageBytes;
        AccessController.doPrivileged(new PrivilegedAction()
        {

            public Object run()
            {
                try
                {
                    // The file name is the id plus the type, e.g. "<cachePath>/420100000.png",
                    // which matches the src built by getImageSrc.
                    String tempFile = getCachePath() + File.separator + fileName;
                    FileUtils.writeFile(tempFile, tmpImageBytes, null);
                    // The written file is queued for removal after the configured time to live.
                    CFFileServlet.submitTaskForCleanup(new File(tempFile), getTimeToLive());
                }
                catch (Throwable th)
                {
                    throw new GraphingEngineException(th);
                }
                return null;
            }

        }
        );
        return imageTag;
    }
    
    /**
     * Builds the CacheManager once, on the first call, using the cacheType, cacheSize and
     * cachePath in effect at that moment. After that it only looks up the named cache, so later
     * changes made by store do not alter the existing cache. Throws UnknownCacheTypeException for
     * any type other than 0 or 1.
     */
    private Ehcache getChartsCacheManager(String cacheName) {
    	if( cacheMgr == null )	
    	{
        	Configuration cacheManagerConfig = new Configuration();
        	CacheConfiguration config = new CacheConfiguration( );
        	cacheManagerConfig.setName( cacheName );
        	config.setName( cacheName );
            switch(cacheType)
	        {
				case 0:
					config.setMaxEntriesLocalHeap( cacheSize ); // for the memory cache the cache size is the number of images held in memory
					config.setOverflowToDisk( false );				
					config.setDiskPersistent( false );
					break;
				
				case 1:
					// Type 1 keeps entries on disk under cachePath and keeps them across restarts
					// of the cache manager.
					config.setOverflowToDisk( true );				
					config.setDiskPersistent( true );
					DiskStoreConfiguration diskStoreConfig = cacheManagerConfig.getDiskStoreConfiguration( );
					if( diskStoreConfig == null )
					{
						diskStoreConfig = new DiskStoreConfiguration(  );
						cacheManagerConfig.diskStore( diskStoreConfig );
					}
					diskStoreConfig.path( cachePath );
					config.setMaxEntriesLocalHeap( 1 ); //  for disk CACHE, here 1 indicates the entire memory CACHE size, thus setting a minimal value
					config.setMaxEntriesLocalDisk( cacheSize ); // for the disk cache the cache size is the number of images held on disk
					break;
					
	            default:
	            	throw new UnknownCacheTypeException( cacheType );
	        }
	        cacheManagerConfig.addCache(config);
	        cacheMgr = new CacheManager(cacheManagerConfig);
    	}
        Ehcache cache = null;
        if( cacheMgr != null )
        {
            cache = cacheMgr.getEhcache(cacheName);
        }
        return cache;        
    }
    
    
    /**
     * Renders graphJSON at the given size into the shared static component and returns it. The
     * component is created lazily on first use. Any failure while creating or rendering it is
     * wrapped in GraphingEngineException. The id attribute is set only when a non-null id is
     * passed; the private generateBytes passes null.
     */
    private VelneNoComponentD getZCComponent(String id, int height, int width, String graphJSON)
    {
    	HashMap attrs = new HashMap();
		attrs.put( "license", "VELNENO_LICENSE_KEY,ExampleVendor" );
		if( id != null && id != "")
			attrs.put( "id", id );
		attrs.put( "width", String.valueOf(width));
		attrs.put( "height", String.valueOf(height));
		
		try
		{
			attrs.put( "data", graphJSON );
		} 
		catch (Exception ex) 
		{
			throw new GraphingEngineException(ex);
		}
		
		
		if(detachedZCComponent==null)
		{
			try 
			{
				detachedZCComponent = new VelneNoComponentD();
			} 
			catch (Exception ex) 
			{
				throw new GraphingEngineException(ex);
			}
		}
		try 
		{
			detachedZCComponent.render(attrs);
		} 
		catch (Exception ex) 
		{
			throw new GraphingEngineException(ex);
		}

		return detachedZCComponent;
    }
    
    /**
     * Renders when no component is supplied, then encodes the image. png is written as is. jpg is
     * first drawn onto an RGB image with a white background, because JPEG has no alpha channel.
     * Any other type writes nothing, so an empty array is cached and returned. The result is
     * stored under the JSON plus height and width.
     */
    private byte[] generateBytes(VelneNoComponentD zc, String graphType, int height, int width, String url, String xmlStyle, String graphJSON, boolean isNewCharting) throws IOException
    {
    	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    	
        try 
        {
        	
			Image image = null;
		    synchronized( this )
		    {
		    	if(zc == null)
		    	{
		    		zc =  getZCComponent(null, height, width, graphJSON);
		    	}
				image = zc.getImage();
	        }
    		// The cast assumes the component returns a BufferedImage; if it does not, the
    		// ClassCastException ends up wrapped in GraphingEngineException.
    		BufferedImage bimage = (BufferedImage)image;
    		if (graphType.equalsIgnoreCase("png"))
    		{	
    			ImageIO.write(bimage, "png", byteStream);
    		}
    		else if (graphType.equalsIgnoreCase("jpg"))
    		{
    			BufferedImage bimagejpg = 
    				    new BufferedImage(bimage.getWidth(),
    				    				  bimage.getHeight(),
    				                      BufferedImage.TYPE_INT_RGB);
    				
    				bimagejpg.createGraphics().drawImage(bimage, 0, 0, Color.WHITE, null);
 
    				ImageIO.write(bimagejpg, "jpg", byteStream);
    				
    		}
        } 
        catch (Exception ex) 
        {
    		throw new GraphingEngineException(ex);	
        }
        Ehcache ehCache =  getChartsCacheManager(CHARTING_CACHE_MANAGER_NAME);
        ehCache.put(new Element(graphJSON + "height:"+height+";width:"+width, byteStream.toByteArray()));
        return byteStream.toByteArray();        	
    }

    @Override
    public String generateGraph(String graphType, int height, int width, String contextPath, String url, String xmlStyleFile, String xmlFile)
    {
    	return null;
    }
    
    public String getCachePath() {
		return cachePath;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public int getCacheType() {
		return cacheType;
	}
	

	public int getTimeToLive()
    {
        return timeToLive;
    }

	public void setTimeToLive(int timeToLive)
    {
        this.timeToLive = timeToLive;
    }
	
    /**
     * Reads a chart file back from the cache directory. Throws GraphingServiceUnavailableException
     * while status is 16.
     */
    @Override
    public byte[] getGraphData(String graphID, ServletContext context, boolean remove)
            throws IOException
    {
        if(getStatus() == 16)
        {
            throw new GraphingServiceUnavailableException();
        }
        try
        {
        	final String cachepath = getCachePath();
        	byte[] imgBytes = (byte[]) AccessController.doPrivileged(new PrivilegedAction()
        	{
        		public Object run()
        		{
	        		try 
	        		{
	        			String imageRealPath = "";
	        			// The file name is what follows the first "/", e.g. "x/420100000.png"
	        			// gives "420100000.png"; an id with no "/" is refused.
	        			int index = graphID.indexOf("/");
	        			if (index==-1)
	        			{
	        				throw new ForbiddenOperationException();
	        			}
	        			else
	        			{
	        				String filePath = graphID.substring(index+1).trim(); 
	        			
	        				File imageFile = new File(cachepath, filePath);
	        				// Canonicalizing resolves ".." segments, so a name like "x/../other"
	        				// resolves outside the cache path and fails the startsWith check.
	        				imageRealPath = imageFile.getCanonicalPath();
	        				if (filePath.equals("") || (!imageRealPath.startsWith(getCachePath())) || !imageFile.exists())
	        				{
	        					throw new ForbiddenOperationException();
	        				}
			        		else
			        		{
			        			return FileUtils.readBinaryFile(imageRealPath);
				   			}
	        			}
		        	}
		        	catch (Throwable th)
		        	{
		        		// ForbiddenOperationException and read errors are both rethrown wrapped in
		        		// GraphingEngineException.
		        		throw new GraphingEngineException(th);
		        	}
		        }
		    });
        	return imgBytes;
        }
        catch(Throwable th)
        {    
            throw new GraphingEngineException(th);
        }
    }

    @Override
    public int getMaxEngines()
    {
        return 1;
    }

    public Map getSettings()
    {
        return _settings;
    }

    public void setUpWatermark()
    {
    }

    public void addServiceListener(ServiceListener listener)
    {
    }

    @Override
    public ServiceMetaData getMetaData()
    {
        return null;
    }

    @Override
    public Object getProperty(String name)
    {
        return null;
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Stop only resets the status, so restarting amounts to reloading settings and clearing old
     * files.
     */
    @Override
    public void restart() throws ServiceException
    {
        stop();
        start();
    }

    @Override
    public void setProperty(String name, Object value)
    {
    }

    /**
     * Settings must load first, because the cleanup needs the cache path that load sets.
     */
    @Override
    public void start() throws ServiceException
    {
        load();
        CFFileServlet.cleanupTempCache(new File(getCachePath()), CHART_CLEANUP_TIME);
        status = 4;
    }

	/**
	 * The config file holds a serialized Vector whose first element is the ConfigMap. CacheType,
	 * CacheSize and TimeToLive must be Numbers. Any failure, including a cast error or a missing
	 * key, is printed and rethrown as ServiceException.
	 */
	@Override
	public void load() throws ServiceException {
		try
		{
            Vector v = (Vector) deserialize(configFile);
            _settings = (ConfigMap) v.elementAt(0);
            _settings.init(this, "settings");
            _settings.setConfigMapListener(this);
            // Ends in the same "CFFileServlet/_cf_chart" suffix that generateGraph uses for image
            // URLs.
            String cachePath = ServiceFactory.getRuntimeService().getTempCacheDirectory() + File.separator + "CFFileServlet/_cf_chart";
            setCachePath( cachePath );
            setCacheType( ((Number) _settings.get("CacheType")).intValue(), cachePath );
            setCacheSize(((Number) _settings.get("CacheSize")).intValue());
            setTimeToLive( ((Number) _settings.get("TimeToLive")).intValue() );        

		}
		catch (Exception ex) {
			ex.printStackTrace();
		    throw new ServiceException(ex);
		}

	}

	/**
	 * Writes the settings back to the config file, then reapplies type, size and time to live
	 * while keeping the current cache path.
	 */
	@Override
	public void store() throws ServiceException {
        Vector v = new Vector();
        v.addElement(_settings);
        serialize(v, configFile);
        
        setCacheType( ((Number) _settings.get("CacheType")).intValue(), getCachePath() );
        setCacheSize(((Number) _settings.get("CacheSize")).intValue());
        setTimeToLive( ((Number) _settings.get("TimeToLive")).intValue() );        
        
	}

	/**
	 * Built once and kept in the inherited rb field. The keys, types and formats lists line up by
	 * position, six entries each.
	 */
	@Override
	public Map getResourceBundle() {
		
        if (rb == null)
        {
            rb = new HashMap();
            rb.put("settings.keys", "CacheType,CacheSize,TimeToLive,MaxEngines,ServletName,CachePath");
            rb.put("settings.types", "java.lang.Number,java.lang.Number,java.lang.Number,java.lang.Number,java.lang.String,java.lang.String");
            rb.put("settings.formats","coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter");
        }
        return rb;

	}

	// creates the cache directory if it does not exist yet
    private void setCachePath(String cacheDir)
    {		
		File f = new File(cacheDir);
		if(!f.exists())
		{
			f.mkdirs();
		}
		// Checked again after mkdirs, because creation can fail or the path can be an existing
		// file; cachePath changes only when a usable directory exists.
		if( !f.exists() || !f.isDirectory())
		{
			throw new InvalidCacheDirectoryException(cacheDir);
		}
		this.cachePath = cacheDir;
	}
    
	/**
	 * Only 0 (memory) and 1 (disk) pass, which are the two branches getChartsCacheManager knows
	 * how to build.
	 */
	private void setCacheType(int cacheType, String cachePath)
    {
        this.cacheType = cacheType;
        switch (cacheType)
        {
            case 0:
            	break;    		
    		
            case 1:
        		// do nothing     		
            	break;    		
        		
            default:
            	throw new UnknownCacheTypeException( cacheType ); 	
        }
	}    
    
	private void setCacheSize(int cacheSize)
    {
        this.cacheSize = cacheSize;
	}
    
    private String getServletName()
    {
        return (String) _settings.get("ServletName");
    }
    
	@Override
	public void stop() throws ServiceException {

        status = 16;
	}

     /**
      * A null context path throws NullContextPathException. A leading "/" is added when it is
      * missing, e.g. "" gives "/CFFileServlet/_cf_chart", and "app" and "/app" both give
      * "/app/CFFileServlet/_cf_chart".
      */
     private String getServletPathString(String contextPath, String extraInfo)
     {
		StringBuffer servletPath = new StringBuffer();
        
        if (contextPath == null)
        {
        	throw new NullContextPathException(); 	
        }

        if (!contextPath.equals("") && !contextPath.startsWith("/"))
        {
            servletPath.append("/");
        }

        servletPath.append(contextPath);
        servletPath.append("/");
        servletPath.append(extraInfo);
        return servletPath.toString();
    }
     
    /**
     * Fills a fixed HTML template. Every {{id}} is replaced, so the img, tooltip div and map share
     * the id and the img usemap points at the map. {{style}} is emptied, the map body comes from
     * the component's html area, and its node info is appended.
     */
    private String constructImageTag(VelneNoComponentD zc, String path, String id, String graphType)
	{
		String htmlarea = zc.getHtmlArea();
		String nodeinfo = zc.getNodeInfo();
		
		String template = "\n<img border=\"0\" class=\"chart\" id=\"{{id}}-img\" src=\""+getImageSrc(path, id, graphType)+"\" usemap=\"#{{id}}-map\"/>\n<div id=\"{{id}}-tooltip\" style=\"position:absolute;display:none;{{style}}\"></div>\n<map id=\"{{id}}-map\" name=\"{{id}}-map\">\n{{map}}\n</map>\n{{nodeinfo}}";
		template = template.replace("{{id}}", id);
		template = template.replace("{{style}}", "");
		template = template.replace("{{map}}", htmlarea);
		template = template.replace("{{nodeinfo}}", nodeinfo);
	
		return template.toString();
	}
    
    public String getImageSrc(String path, String id, String graphType)
    {
		return path+"/" + id + "." + graphType;
    }
    
    /**
     * Multiplies a random int below 1,000,000,000 by 10,000,000 and adds the counter. For example,
     * random 42 with counter 100000 gives 420000000 + 100000 = 420100000. The largest product,
     * about 9.99e15, fits in a long.
     */
    public String getID()
	{
		long l = (randomID.nextInt(1000000000)) * 10000000L;
		l += uniqueID++;
		StringBuilder sb = new StringBuilder(32);
		String id = sb.append(l).toString();
		return id;
	}
    
    static public class GraphingEngineException
    extends NeoException
    {
        GraphingEngineException(Throwable th)
        {
            super(th);
        }
    }
    
    static public class UnknownCacheTypeException
    extends NeoException
    {
    	/**
    	 * The cache type that was rejected, for the error message.
    	 */
    	public int type;
        UnknownCacheTypeException(int t)
        {
        	type = t;
        }
    }
  
    public class ChartingCacheException
    extends NeoException
    {
    	public String cache;
    	public ChartingCacheException(String cacheDir)
    	{
    		cache= cacheDir;
    	}
    }
    
    static public class InvalidCacheDirectoryException
    extends NeoException
    {
    	/**
    	 * The directory that could not be created or is not a directory.
    	 */
    	public String cacheDirectory;
    	InvalidCacheDirectoryException(String path)
    	{
    		cacheDirectory = path;
    	}
    }
  
    static public class GraphingServiceUnavailableException
    extends NeoException
    {
        GraphingServiceUnavailableException()
        {
        }
    }

    static public class ForbiddenOperationException
    extends NeoException
    {
        ForbiddenOperationException()
        {
        }
    }    

    static public class NullContextPathException
    extends NeoException
    {
    	NullContextPathException()
    	{
    	}
    }        
}
