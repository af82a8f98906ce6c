package coldfusion.runtime.dotnet;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.server.DotNetService;
import coldfusion.server.ServiceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class represents the interface to the JNB Proxy Generator (jnbproxy.exe).
 * 
 */
public class ProxyGenerator {
   
    private String jnbProxy;    
    
    private String port;
    
    private String protocol;

    /**
     * Shared by every instance, since it is static and each setCoreSystemClasses call replaces it
     * for all of them. While it is null and core classes are not requested, readClasses keeps no
     * class at all.
     */
    private static Set coreSystemClasses;
    
    // jnbproxy.exe can work only on Windows systems. Not on others.
    private static final boolean isWindows = System.getProperty("os.name")
            .toUpperCase().startsWith("WINDOWS");
    
    private static Logger logger = CFLogs.DOTNET_LOG;
    
    private AssemblyManifestReader manifestReader;
    
    /**
     * Creates an instance which represents the JNB Proxy Generator.
     * 
     * @param jnbProBinDir is the Proxy Generator binary directory.
     * @param port is the port number of the local coldfusion.dotnet.DotNetService instance.
     * @param protocol is the transport type of the DotNetService instance.
     */
    public ProxyGenerator(File jnbProBinDir, String port, String protocol) {
        // The absolute path is resolved once here, so the later exec does not depend on the
        // working directory.
        jnbProxy = new File(jnbProBinDir, "jnbproxy.exe").getAbsolutePath();
        this.port = port;
        this.protocol = protocol;
    }
    
    /**
     * Sets the {@link Set} of Core System classes. Unless core classes are
     * requested, only those dependent classes which are not in this set will
     * be returned.
     * 
     * @param classSet is the Set of Core System classes.
     */
    void setCoreSystemClasses(Set classSet) {
        // This instance method assigns a static field, so the set it stores is seen by every
        // ProxyGenerator.
        coreSystemClasses = classSet;
    }
    
    /**
     * Sets the AssemblyManifestReader.
     * <p>
     * AssemblyManifestReader is used to get the list of assemblies which are
     * referenced by the assemblies for which we are generating the proxies.
     * 
     * @param assemblyManifestReader
     */
    public void setAssemblyManifestReader(AssemblyManifestReader assemblyManifestReader) {
        this.manifestReader = assemblyManifestReader;
    }
    
    /**
     * Generates the proxy jar.
     * 
     * @param className is the fully qualified class name.
     * @param assemblies is the List of File objects which represent the assemblies for the class className.
     * @param proxyList is the List of File objects which represent the various proxy type mapping information
     * for the generation of proxy.
     * @param outputJar is the File object which represents the output jar, which will contain the generated proxy classes.
     * @param includeSupportingClasses if true, the generated jar will also contain the base class files.
     * 
     * @throws ProxyGenerationException
     */
    public void generateProxy(String className, List assemblies, List proxyList, File outputJar, boolean includeSupportingClasses) throws ProxyGenerationException {
        // The assembly path, including any manifest lookups, is built before the delegate's
        // Windows check runs.
        String assemblyPath = getAssemblyPath(assemblies);
        generateProxy(className, assemblyPath, proxyList, outputJar, includeSupportingClasses);
    }
    
    /**
     * Generates the proxy jar.
     * 
     * @param className is the fully qualified class name.
     * @param proxyList is the List of File objects which represent the various proxy type mapping information
     * for the generation of proxy.
     * @param outputJar is the File object which represents the output jar, which will contain the generated proxy classes.
     * @param includeSupportingClasses if true, the generated jar will also contain the base class files.
     * 
     * @throws ProxyGenerationException
     */
    public void generateProxy(String className, String assemblyPath, List proxyList, File outputJar, boolean includeSupportingClasses) throws ProxyGenerationException {
        
        if (!isWindows) {
            throw new UnsupportedOperationException("Proxy Generation not supported on Non-Windows systems");
        }
        final String[] commandArray = getProxyGenCommandArray(className, assemblyPath, proxyList, outputJar, includeSupportingClasses);
        executeProxyGen(commandArray);
    }
    
    /**
     * Generates the proxy jar.
     * 
     * @param classes is the {@link Set} of fully qualified Class names for which the proxies need to generated.
     * @param assemblies is the List of File objects which represent the assemblies for the class className.
     * @param proxyList is the List of File objects which represent the various proxy type mapping information
     * for the generation of proxy.
     * @param outputJar is the File object which represents the output jar, which will contain the generated proxy classes.
     * @param includeSupportingClasses if true, the generated jar will also contain the base class files.
     * 
     * @throws ProxyGenerationException
     */
    public void generateProxy(Set classes, List assemblies, List proxyList, File outputJar, boolean includeSupportingClasses) throws ProxyGenerationException {
        
        if (!isWindows) {
            throw new UnsupportedOperationException("Proxy Generation not supported on Non-Windows systems");
        }
        // Unlike the single-class overload, the Windows check comes before getAssemblyPath, so no
        // manifest lookup happens on other systems.
        String assemblyPath = getAssemblyPath(assemblies);
        final String[] commandArray = getProxyGenCommandArray(classes, assemblyPath, proxyList, outputJar, includeSupportingClasses);
        executeProxyGen(commandArray);
    }

    /**
     * Generates the proxy jar.
     * 
     * @param classListFile is the file listing the fully qualified Class names for which the proxies need to generated.
     * @param proxyList is the List of File objects which represent the various proxy type mapping information
     * for the generation of proxy.
     * @param outputJar is the File object which represents the output jar, which will contain the generated proxy classes.
     * @param includeSupportingClasses if true, the generated jar will also contain the base class files.
     * 
     * @throws ProxyGenerationException
     */
    public void generateProxy(File classListFile, String assemblyPath, List proxyList, File outputJar, boolean includeSupportingClasses) throws ProxyGenerationException {
        
        if (!isWindows) {
            throw new UnsupportedOperationException("Proxy Generation not supported on Non-Windows systems");
        }
        List cmdList = getCommandList(assemblyPath, proxyList,
                outputJar, includeSupportingClasses);
        
        // "/f" must be directly followed by the list file path. Class names are then read from
        // that file instead of being passed as arguments.
        cmdList.add("/f");
        
        cmdList.add(classListFile.getAbsolutePath());
        
        final String[] commandArray = (String[]) ((String[]) cmdList.toArray(new String[cmdList.size()]));
        executeProxyGen(commandArray);
    }
    
    private void executeProxyGen(final String[] commandArray)  throws ProxyGenerationException
    {
        // Without a security manager, the command runs directly. Otherwise it runs in
        // doPrivileged, so the exec permission is checked against this class's protection domain
        // and not against its callers'.
        if (System.getSecurityManager() == null)
        {
            _executeProxyGen(commandArray);
        }
        else
        {
            try
            {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    
                    @Override
                    public Object run() throws Exception
                    {
                        _executeProxyGen(commandArray);
                        return null;
                    }
                });
            }
            catch (PrivilegedActionException e)
            {
                // Checked exceptions thrown by run, including ProxyGenerationException, arrive
                // wrapped in PrivilegedActionException. Unchecked ones pass through doPrivileged
                // unwrapped.
                throw new ProxyGenerationException(e);
            }
        }
    }

    private void _executeProxyGen(String[] commandArray) throws ProxyGenerationException
    {
            Runtime runtime = Runtime.getRuntime();
            int exitValue;
            try {
                // The array form skips shell parsing, so each element is one argument and paths
                // with spaces stay whole.
                Process p = runtime.exec(commandArray);
                
                // Both pipes are drained on their own threads before waitFor. A full pipe buffer
                // could otherwise block the child, and waitFor would never return.
                consumeStreams(p);
                
                p.waitFor();
                exitValue = p.exitValue();
            } catch (Throwable e) {
                logger.error("Error while generating the proxy jar : ", e);

                StringBuffer buff = new StringBuffer();
                for (int i = 0; i < commandArray.length; i++) {
                    buff.append(commandArray[i]).append(" ");
                }
                // The full command line is logged so a failing run can be reproduced by hand.
                logger.error("Command to generate proxy was " + buff.toString());

                throw new ProxyGenerationException(e);
            }
            // Any non-zero exit is a failure without detail here. The error stream has already
            // been logged by its consumer thread.
            if (exitValue != 0) {
                throw new ProxyGenerationException();
            }
    }
    
    public Set getDependentClasses(String className, List assemblies, boolean includeCoreClasses) throws ProxyGenerationException {
        
        return getDependentClasses(className, getAssemblyPath(assemblies), includeCoreClasses);
    }
    
    public Set getDependentClasses(final String className, final String assemblyPath, final boolean includeCoreClasses) throws ProxyGenerationException {
        // Same privilege pattern as executeProxyGen: run directly without a security manager,
        // otherwise in doPrivileged.
        if (System.getSecurityManager() == null)
        {
            return _getDependentClasses(className, assemblyPath, includeCoreClasses);
        }
        else
        {
            try
            {
                Set result = (Set)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception
                    {
                        return _getDependentClasses(className, assemblyPath, includeCoreClasses);
                    }
                });
                return result;
            }
            catch (PrivilegedActionException e)
            {
                throw new ProxyGenerationException(e);
            }
        }
    }
    
    /**
     * Runs jnbproxy in list mode and returns the class names it prints after the
     * supporting-classes header.
     */
    public Set _getDependentClasses(String className, String assemblyPath, boolean includeCoreClasses) throws ProxyGenerationException
    {
        if (!isWindows) {
            throw new UnsupportedOperationException("Proxy Generation not supported on Non-Windows systems");
        }
        Runtime runtime = Runtime.getRuntime();

        final String[] commandArray = getListCommandArray(className, assemblyPath);
        try {
            Process p = runtime.exec(commandArray);
            Set classSet = new HashSet();

            // The error stream is logged on its own thread while standard output is parsed here,
            // so neither pipe can fill and stall the process.
            consumeStream(p.getErrorStream(), true);
            readClasses(p.getInputStream(), classSet, includeCoreClasses);
            p.waitFor();
            return classSet;
        } catch (Throwable e) {
            logger.error("Error occurred in generating the dependent class list " + Arrays.asList(commandArray), e);

            StringBuffer buff = new StringBuffer();
            for (int i = 0; i < commandArray.length; i++) {
                buff.append(commandArray[i]).append(" ");
            }
            logger.error("Command to generate proxy was " + buff.toString());

            throw new ProxyGenerationException(e);
        }
    }
    
    /**
     * Lines up to and including the one starting with "List of supporting classes" are skipped.
     * Every later line is taken as one class name, as-is and untrimmed.
     */
    private void readClasses(final InputStream in, final Set classSet, final boolean includeCoreClasses) {
        new Runnable() {
            public void run() {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                try {
                    boolean listStarted = false;
                    String className;
                    while ((className = reader.readLine()) != null) {
                        if (listStarted) {

                            if (includeCoreClasses) {
                                classSet.add(className);
                            } else {
                                if ((coreSystemClasses != null)
                                        && (!coreSystemClasses.contains(className))) {
                                    classSet.add(className);
                                }
                            }
                        } else {
                            if (className.startsWith("List of supporting classes")) {
                                listStarted = true;
                            }
                        }
                    }
                } catch (IOException e) {
                } catch (Throwable e) {
                    // An IOException just ends reading quietly. Anything else is rethrown to the
                    // caller.
                    throw e;
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }.run(); 
    }
    
    private void consumeStreams(Process p) {
        
        consumeStream(p.getInputStream(), false);
        consumeStream(p.getErrorStream(), true);
    }
    
    /**
     * Reads in 512-byte chunks until end of stream, decoding with the platform default charset.
     * With log set, each chunk is logged separately, so one line of output can be split across two
     * entries.
     */
    private void consumeStream(final InputStream in, final boolean log) {
        new Thread(new Runnable() {
            public void run() {
                byte[] buff = new byte[512];
                try {
                    int read;
                    while ((read = in.read(buff)) != -1) {
                        if (log) {
                            logger.error(new String(buff, 0, read));
                        }
                    }
                } catch (IOException e) {
                } catch (Throwable e) {
                    throw e;
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }).start(); 
    }

    private String[] getListCommandArray(String className, String assemblyPath) {
        
        // With a null proxyList and outputJar, getCommandList adds no "/d", "/n" or
        // "/proxiespath". Passing true keeps "/ns" out.
        List cmdList = getCommandList(assemblyPath, null, null, true);
        cmdList.add("/ls");
        
        cmdList.add(className);
        return (String[]) ((String[]) cmdList.toArray(new String[cmdList.size()]));
    }
    
    private String[] getProxyGenCommandArray(String className, String assemblyPath,
            List proxyList, File outputJar, boolean includeSupportingClasses) {
                
        List cmdList = getCommandList(assemblyPath, proxyList, outputJar, includeSupportingClasses);
        
        // The single class name always goes last, after every option.
        cmdList.add(className);

        return (String[]) ((String[]) cmdList.toArray(new String[cmdList.size()]));
    }
    
    private String[] getProxyGenCommandArray(Set classes, String assemblyPath,
            List proxyList, File outputJar, boolean includeSupportingClasses) {
        
        List cmdList = getCommandList(assemblyPath, proxyList, outputJar, includeSupportingClasses);
        
        // Set iteration order is undefined, so class arguments can come in a different order
        // between runs.
        cmdList.addAll(classes);

        return (String[]) ((String[]) cmdList.toArray(new String[cmdList.size()]));
    }

    /**
     * Builds the common jnbproxy.exe arguments.
     * 
     * @return List of command line parts
     */
    private List getCommandList(String assemblyPath, List proxyList, 
            File outputJar, boolean includeSupportingClasses) {
        List cmdList = new ArrayList();

        cmdList.add(jnbProxy);
        
        // "/al" is added only for a non-null, non-empty path.
        if ((assemblyPath != null) && (assemblyPath.length() > 0)) {
            cmdList.add("/al");
            cmdList.add(assemblyPath);
        }

        cmdList.add("/host");
        cmdList.add("localhost");

        if (outputJar != null) {
            cmdList.add("/d");
            // outputJar needs a parent directory. getParent is null for a bare file name, and exec
            // rejects null elements.
            cmdList.add(outputJar.getParent());

            cmdList.add("/n");
            String name = outputJar.getName();
            // Only the last extension is removed: "proxy.jar" becomes "proxy", "a.b.jar" becomes
            // "a.b", and a name with no dot is kept whole.
            int indexOfDot = name.lastIndexOf('.');
            if (indexOfDot != -1) 
            {
                name = name.substring(0, indexOfDot);
            }
            cmdList.add(name);
        } else {
            cmdList.add("/ls");
        }

        if (includeSupportingClasses == false) {
            cmdList.add("/ns");
        }
        
        // A null or empty proxyList leaves out "/proxiespath" entirely.
        String proxiesPath = expandList(proxyList);
        if (proxiesPath != null) 
        {
            cmdList.add("/proxiespath");
            cmdList.add(proxiesPath);
        }
        cmdList.add("/nj");
        cmdList.add("/pd");
        cmdList.add("j2n");
        cmdList.add("/port");
        cmdList.add(port);
        cmdList.add("/pro");
        // protocol must be non-null. "http" in any case maps to "h", and every other value maps to
        // "b".
        String protocolStr = (protocol.equalsIgnoreCase("http")) 
                ? "h" : "b";
        cmdList.add(protocolStr);

        cmdList.add("/cf");
        
        return cmdList;
    }
    
    /**
     * Joins absolute file paths with ";", for example [/x/a.dll, /x/b.dll] becomes
     * "/x/a.dll;/x/b.dll". Returns null for a null or empty list.
     */
    private String expandList(List list) 
    {
        if ((list != null) && !list.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            String semicolon = "";
            for (int i = 0; i < list.size(); i++) {
                File file = (File) list.get(i);
                sb.append(semicolon).append(file.getAbsolutePath());
                semicolon = ";";
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Creates the assemblyPath from the specified list of assemblies. Also 
     * searches for all the referenced assemblies if a AssemblyManifestReader is
     * available and appends them to the assemblyPath.
     * 
     * @param assemblies is a List of assemblies.
     * @return string containing the assembly path.
     */
    private String getAssemblyPath(List assemblies) {
        
        String assemblyPath = expandList(assemblies);
        if (manifestReader == null) {
            return assemblyPath;
        }

        // The set collapses references shared by several assemblies into one entry. Its order is
        // undefined.
        Set referencedSet = new HashSet();
        DotNetService dotNetService = ServiceFactory.getDotNetService();
        // Points the current DotNetServerAgent at the local service's port and protocol before the
        // manifest reader is queried.
        DotNetServerAgent.setCurrent("localhost", "" + dotNetService.getLocalDotnetPort(), dotNetService.getProtocol(), false);
        // Once a manifest reader is set, assemblies must be non-null, because size() is called on
        // it here.
        for (int i = 0; i < assemblies.size(); i++) {
            File file = (File) assemblies.get(i);
            String[] references = manifestReader.getReferencedAssemblies(file.getAbsolutePath());
            for (int j = 0; j < references.length; j++) {
                String reference = references[j];
                referencedSet.add(reference);
            }
        }
        if (referencedSet.size() == 0) {
            return assemblyPath;
        }
        
        // Referenced names follow the listed assemblies. For example, "/x/a.dll" with references
        // {r1} becomes "/x/a.dll;r1".
        StringBuffer sb = new StringBuffer(assemblyPath);
        String semicolon = ";";
        Iterator iterator = referencedSet.iterator();
        while (iterator.hasNext()) {
            sb.append(semicolon).append((String) iterator.next());
        }
        return sb.toString();
    }
}
