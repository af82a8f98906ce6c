/*
 * Turns a WSDL into Axis 1 client stubs, compiles them and returns an Axis1ServiceInfo that maps
 * port names to locator classes. It clears a "_1"-suffixed output directory and configures the
 * Axis Emitter with optional wsdl2java switches and credentials. It then runs the Emitter,
 * compiles every generated file inside a privileged block, and deletes the sources unless saveJava
 * is set. A URLClassLoader over that directory then loads each generated service class. Each
 * Locator's getPorts supplies the port names. Failures are wrapped in service-specific runtime
 * exceptions.
 */
package coldfusion.xml.rpc;

import coldfusion.jsp.JavaCompiler;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ListFunc;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.XmlRpcService;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.GeneratedFileInfo;
import org.w3c.dom.Document;

public class Axis1ServiceInfoGeneratorStrategy extends ServiceInfoGeneratorStrategy
{
    public Axis1ServiceInfoGeneratorStrategy(XmlRpcService service, boolean saveJava)
    {
      super(service, saveJava);
    }

    @Override
    public ServiceInfo generateServiceInfo(String name, String outputDir, String username, String password, String wsdl, Document wsdlDocument, String w2jargs,Map config)
    {


    	ServiceInfo serviceInfo = null;
        // Axis 1 stubs go into their own directory with a "_1" suffix
        String outputdir = outputDir + "_1";

        // A leftover stub directory is removed first; if deletion fails it is only logged and
        // generation continues over the old files.
        File outDir = new File(outputdir);
        if (outDir.exists())
        {
	        try
	        {
	        	FileUtils.deleteDirectory(outputdir, true);
	        }
	        catch (Exception e)
	        {
	          CFLogs.WEBSERVICE_LOG.warn( RB.getString(this,
	                                                   "XmlRpcServiceImpl.cannotDeleteStubDir",
	                                                   new Object[] {outputdir}), e);
	        }
        }

        CFEmitter cfe = new CFEmitter();
        Emitter emitter = cfe.getEmitter();


        if (w2jargs != null)
        {
          // Switches are split on spaces, e.g. "-a -T 1.2" becomes three arguments; any error
          // while processing them is reported with the raw switch string.
          List l = ListFunc.ListToArray(w2jargs, " ");
          try
          {
            String[] args = new String[l.size()];
            l.toArray(args);
            cfe.processArgs(args);
          }
          catch (Exception e)
          {
            throw new ServiceInfoGeneratorStrategy.BadWSDL2JavaSwitchException(e.getMessage(), w2jargs);
          }
        }

        emitter.setOutputDir(outputdir);


        // Credentials are set only for a non-empty username; the password is passed as given, even
        // if null.
        if ( (username != null) && (username.length() > 0))
        {
          emitter.setUsername(username);
          emitter.setPassword(password);
        }
        try
        {
          // Any emitter failure becomes a ServiceStubGenerationException naming the service and
          // WSDL.
          emitter.run(wsdl, wsdlDocument);
        }
        catch (Exception e)
        {
          throw new XmlRpcServiceImpl.ServiceStubGenerationException(name, wsdl, e);
        }

        final GeneratedFileInfo fileinfo = emitter.getGeneratedFileInfo();

        try
        {

          // Classes are compiled into the same directory the class loader below searches, using
          // the service's classpath when one is set.
          AccessController.doPrivileged(new PrivilegedExceptionAction()
          {
              @Override
              public Object run() throws Exception
              {
                JavaCompiler compiler = new JavaCompiler();


                if (service.getClassPath() != null)
                  compiler.setClasspath(service.getClassPath());

                compiler.setOutputDirectory(outputdir);
                compiler.setSaveJava("true");

                List list = fileinfo.getList();

                Iterator it = list.iterator();


                List fileList = new ArrayList();
                while (it.hasNext())
                {
                	GeneratedFileInfo.Entry entry = (GeneratedFileInfo.Entry) it.next();
                	String sourceFile = entry.fileName;
                    fileList.add(sourceFile);
                }

                compiler.compileClass(fileList, true);

                // Without saveJava the generated sources are deleted after compiling; delete
                // results are ignored.
                if (!saveJava)
                {
                  it = list.iterator();
                  while (it.hasNext())
                  {
                	  GeneratedFileInfo.Entry entry = (GeneratedFileInfo.Entry) it.next();
                	  File f = new File(entry.fileName);
                	  f.delete();
                  }
                }
                return null;
              }
            });
        }

        catch (PrivilegedActionException pex){
 	    	// The privileged wrapper is unwrapped so the real cause is what gets wrapped.
 	    	throw new ServiceRuntimeException(pex.getException());
 	    }
        catch(Exception ex){
        	throw new ServiceRuntimeException(ex);
        }
        try
        {

          URLClassLoader loader = (URLClassLoader)AccessController.doPrivileged(
            new PrivilegedExceptionAction()
            {
          	  @Override
          	public Object run() throws Exception
                {
                  // The loader's parent is the thread context loader, or this class's own loader
                  // when there is none.
                  ClassLoader parent = Thread.currentThread().getContextClassLoader();
                  if (parent == null)
                    parent = getClass().getClassLoader();

                  return new URLClassLoader(new URL[]
                                           {
                    Utils.getCanonicalFile(outputdir).toURL()}, parent);
                }
            });

          // Only generated entries of type "service" are examined; none at all is reported as a
          // discovery failure.
          List service_list = fileinfo.findType("service");
          if (service_list == null)
            throw new ServiceStubDiscoveryException(name, wsdl);

          boolean found = false;

          HashMap portMap = new HashMap();

          for (int i = 0, size = service_list.size(); i < size; i++)
          {
        	  GeneratedFileInfo.Entry entry = (GeneratedFileInfo.Entry) service_list.get(i);
        	  String classname = entry.className;
        	  final Class locator = loader.loadClass(classname);
        	  // Every service class is loaded, but only names ending in "Locator" are inspected
        	  // for ports.
        	  if (classname.endsWith("Locator"))
        	  {
        		  //
        		  // Locator classes list their port names through getPorts()
        		  //
        		  Method getPorts = locator.getMethod("getPorts", Constants.EMPTY_CLASS_ARRAY);
        		  if (getPorts != null)
        		  {
        			  found = true;
        			  // The locator is created through its no-argument constructor, and getPorts
        			  // is expected to return an Iterator of QName.
        			  final Object serviceObj = AccessController.doPrivileged(new PrivilegedExceptionAction()
          	              {
          	          	  @Override
          	          	  public Object run() throws Exception
          	              {
          	                     return locator.newInstance();
          	              }
          	              });
        			  Iterator portIt = (Iterator)getPorts.invoke(serviceObj, Constants.EMPTY_OBJECT_ARRAY);

        			  while (portIt.hasNext())
        			  {
        				  QName qName = (QName) portIt.next();
        				  // Ports are keyed by local name only, so a later locator with the same
        				  // local port name replaces the earlier entry.
        				  String portName = qName.getLocalPart();
        				  portMap.put(portName, locator);
        			  }
        		  }
        	  }
          }
          // The info object is built before the check, but it is returned only when at least one
          // locator exposed getPorts.
          serviceInfo = new Axis1ServiceInfo(name, portMap);
          if (!found)
            throw new ServiceStubDiscoveryException(name, wsdl);
        }
        catch (PrivilegedActionException pex){
        	throw new ServiceRuntimeException(pex.getException());
        }
        catch (XmlRpcServiceImpl.ServiceStubGenerationException ex) {
 	    	// These specific failures are rethrown unchanged so the generic catch below does not
 	    	// wrap them.
 	    	throw ex;
 	    }
        catch (ServiceStubDiscoveryException ex) {
 	    	throw ex;
 	    }
        catch(Exception ex){
        	throw new ServiceRuntimeException(ex);
        }
        return serviceInfo;
    }


}
