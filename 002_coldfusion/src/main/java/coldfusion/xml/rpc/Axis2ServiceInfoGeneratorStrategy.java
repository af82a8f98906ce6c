/*
 * Generates client stubs from a WSDL with the Axis2 code generator, compiles them and loads them
 * into a ServiceInfo for one service. generateServiceInfo builds and validates WSDL2Java-style
 * options, then runs generateCode, privileged when a security manager is installed. It compiles
 * every .java file that getGeneratedFilePathList finds and loads the resulting classes through a
 * URLClassLoader rooted at the output directory. Classes that extend the Axis2 Stub are stored
 * under the configured port name. The output directory is outputDir plus "_2", and any existing
 * copy is cleared before each run.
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

import org.apache.axis2.client.Stub;
import org.apache.axis2.util.CommandLineOptionParser;
import org.apache.axis2.wsdl.codegen.CodeGenerationException;
import org.apache.axis2.wsdl.util.WSDL2JavaOptionsValidator;
import org.w3c.dom.Document;

/**
 * Axis2 counterpart of the strategy base class; the service and saveJava values it uses come from
 * the superclass constructor.
 */
public class Axis2ServiceInfoGeneratorStrategy extends ServiceInfoGeneratorStrategy {
    public Axis2ServiceInfoGeneratorStrategy(XmlRpcService service, boolean saveJava) {
        super(service, saveJava);
    }

    /**
     * Throws BadWSDL2JavaSwitchException for rejected switches, ServiceStubGenerationException
     * when code generation fails, and ServiceStubDiscoveryException when the WSDL yields no
     * services or no Stub subclass.
     */
    public ServiceInfo generateServiceInfo(String name, String outputDir, String username, String password, String wsdl, Document wsdlDocument, String w2jargs, final Map config) {
        // A failed delete is only logged, so generation still proceeds into whatever the old
        // directory holds.
        final String outputdir = outputDir + "_2";
        File outDir = new File(outputdir);
        if (outDir.exists()) {
            try {
                FileUtils.deleteDirectory(outputdir, true);
            } catch (Exception e) {
                CFLogs.WEBSERVICE_LOG.warn(RB.getString(this, "XmlRpcServiceImpl.cannotDeleteStubDir", new Object[]{outputdir}), e);
            }
        }
        final List generatedFileList;
        List wsdl2JavaArgs = new ArrayList();
        wsdl2JavaArgs.add("-uri");
        wsdl2JavaArgs.add(wsdl);
        wsdl2JavaArgs.add("-o");
        wsdl2JavaArgs.add(outputdir);
        wsdl2JavaArgs.add("-uw");
        wsdl2JavaArgs.add("-u");
        wsdl2JavaArgs.add("-g");
        // The same port value later keys portMap, so with no port configured the stubs go under a
        // null key; because it is a HashMap, each further Stub class replaces the one stored
        // before it.
        String port = (String) config.get("port");
        if (null != port) {
            wsdl2JavaArgs.add("-pn");
            wsdl2JavaArgs.add(port);
        }
        // A WSDL location ending in "wsdl2" asks the generator for WSDL 2.0.
        if (wsdl.endsWith("wsdl2")) {
            wsdl2JavaArgs.add("-wv");
            wsdl2JavaArgs.add("2.0");
        }
        if (w2jargs != null) {
            // User switches are split on spaces and appended after the built-in ones, so "-p a.b
            // -ss" adds the three tokens "-p", "a.b" and "-ss".
            List wsdl2JavaArgsFromUser = ListFunc.ListToArray(w2jargs, " ");
            try {
                wsdl2JavaArgs.addAll(wsdl2JavaArgsFromUser);
            } catch (Exception e) {
                throw new BadWSDL2JavaSwitchException(e.getMessage(), w2jargs);
            }
        }
        String[] args = new String[wsdl2JavaArgs.size()];
        wsdl2JavaArgs.toArray(args);
        // Validation runs before anything is generated, so an unknown switch aborts the call and
        // its message lists the rejected options.
        CommandLineOptionParser l_commandLineOptionParser = new CommandLineOptionParser(args);
        List opt = l_commandLineOptionParser.getInvalidOptions(new WSDL2JavaOptionsValidator());
        if (opt.size() > 0) {
            throw new BadWSDL2JavaSwitchException("Invalid options specified. " + opt, w2jargs);
        } else {
            // Both branches run the same generation; with a security manager the call is wrapped
            // so it runs with this code's permissions, and the cause is unwrapped from
            // PrivilegedActionException.
            if (null == System.getSecurityManager()) {
                try {
                    generateCode(name, wsdl, wsdlDocument, l_commandLineOptionParser);
                } catch (CodeGenerationException e) {
                    throw new XmlRpcServiceImpl.ServiceStubGenerationException(name, wsdl, e);
                }
            } else {
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            generateCode(name, wsdl, wsdlDocument, l_commandLineOptionParser);
                            return null;
                        }
                    });
                } catch (PrivilegedActionException pex) {
                    throw new XmlRpcServiceImpl.ServiceStubGenerationException(name, wsdl, pex.getException());
                }
            }
            try {
                // Compiles against the service classpath when one is set and returns the absolute
                // paths of every .class file under the output directory.
                generatedFileList = (List) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        JavaCompiler compiler = new JavaCompiler();
                        compiler.setCompilerSpec(null);
                        if (service.getClassPath() != null)
                            compiler.setClasspath(service.getClassPath());
                        compiler.setOutputDirectory(outputdir);
                        compiler.setSaveJava("true");
                        // One source list drives both compilation and the later deletion, so only
                        // files that were compiled are removed.
                        List fileList = getGeneratedFilePathList(outputdir, ".java");
                        compiler.compileClass(fileList, true);
                        // Sources are deleted only after compileClass returns, so the compiler
                        // still sees them.
                        if (!saveJava) {
                            Iterator it = fileList.iterator();
                            while (it.hasNext()) {
                                File f = new File((String) it.next());
                                f.delete();
                            }
                        }
                        return getGeneratedFilePathList(outputdir, ".class");
                    }
                });
            } catch (PrivilegedActionException pex) {
                throw new ServiceRuntimeException(pex.getException());
            } catch (Exception ex) {
                throw new ServiceRuntimeException(ex);
            }
            try {
                // The parent is the thread's context loader, falling back to this class's loader,
                // so the generated stubs can resolve Axis2 and runtime classes.
                final URLClassLoader loader = (URLClassLoader) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        ClassLoader parent = Thread.currentThread().getContextClassLoader();
                        if (null == parent)
                            parent = getClass().getClassLoader();
                        return new URLClassLoader(new URL[]{Utils.getCanonicalFile(outputdir).toURL()}, parent);
                    }
                });
                final List finalList = generatedFileList;
                return (ServiceInfo) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        boolean found = false;
                        Class stub;
                        Map portMap = new HashMap();
                        // Each class name comes from the file path: the output directory prefix
                        // and one separator are removed, runs of slashes become dots, and ".class"
                        // is dropped, so /o_2/org/x/FooStub.class with /o_2 as the directory
                        // becomes org.x.FooStub.
                        for (int i = 0, size = finalList.size(), outputDirLength = new File(outputdir).getAbsolutePath().length(); i < size; i++) {
                            String absoluteFilePath = (String) finalList.get(i);
                            String classname = absoluteFilePath.substring(outputDirLength + 1);
                            classname = classname.replaceAll("[/\\\\]+", ".");
                            if (classname.endsWith(".class")) {
                                classname = classname.substring(0, classname.length() - 6);
                            }
                            stub = loader.loadClass(classname);
                            // Every generated class is loaded, but only Stub subclasses are
                            // recorded.
                            if (Stub.class.isAssignableFrom(stub)) {
                                found = true;
                                portMap.put(port, stub);
                            }
                        }
                        ServiceInfo serviceInfo = new Axis2ServiceInfo(name, portMap, wsdl);
                        // The ServiceInfo built above is discarded when no stub was found.
                        if (!found)
                            throw new ServiceStubDiscoveryException(name, wsdl);
                        return serviceInfo;
                    }
                });
            } catch (PrivilegedActionException pex) {
                throw new ServiceRuntimeException(pex.getException());
            } catch (XmlRpcServiceImpl.ServiceStubGenerationException ex) {
                throw ex;
            } catch (ServiceInfoGeneratorStrategy.ServiceStubDiscoveryException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new ServiceRuntimeException(ex);
            }
        }
    }

    /**
     * Takes the WSDL from the already parsed document together with the validated options.
     */
    private void generateCode(String name, String path, Document wsdlDocument, CommandLineOptionParser l_commandLineOptionParser) throws CodeGenerationException {


        CFCodeGenerationEngine codeGenerationEngine = new CFCodeGenerationEngine(l_commandLineOptionParser, wsdlDocument);


        List axisServices = codeGenerationEngine.getConfiguration().getAxisServices();
        // Fails before generate() writes any file when the configuration holds no Axis services.
        if (0 == axisServices.size()) {
            throw new ServiceStubDiscoveryException(name, path);
        }
        codeGenerationEngine.generate();
    }

    /**
     * Recursive walk that collects the absolute paths of files ending in fileType; a path that is
     * not a directory gives an empty list, and the order follows listFiles.
     */
    private List getGeneratedFilePathList(String outputdir, String fileType) {
        List fileList = new ArrayList();
        File outputDir = new File(outputdir);
        if (outputDir.isDirectory()) {
            File[] listFiles = outputDir.listFiles();
            for (File file : listFiles) {
                if (file.isFile()) {
                    if (file.getAbsolutePath().endsWith(fileType))
                        fileList.add(file.getAbsolutePath());
                } else
                    fileList.addAll(getGeneratedFilePathList(file.getAbsolutePath(), fileType));
            }
        }
        return fileList;
    }
}
