/*
 * Boots the server when the container initialises this servlet. init checks the Java version,
 * fills in unset XML factory and Derby system properties, installs SSL support and a hostname
 * verifier, and resolves the root directory through several fallbacks. On a first run it copies
 * any license key and passwords from config.ini into the license and password property files and
 * blanks them in config.ini. Only after that does it create and start a CFServiceImpl, which
 * destroy later stops. hash, generateRandom and stringify together produce the random hex seed
 * written on first run.
 */
package coldfusion.server.j2ee;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.CFService;
import coldfusion.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Properties;
import java.util.Random;

import javax.servlet.http.HttpServlet;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class CFStartUpServlet extends HttpServlet {

    /**
     * Package-private fields that init fills and that the getters pass on when the service is
     * built.
     */
    String cfRootDir;
    String appServerRootDir;
    String javaPolicyFileLocation;
    String appServer;
    /**
     * Digest algorithm used by hash, whose 32-byte output becomes 64 hex characters.
     */
    private final static String algorithm = "SHA-256";

    /**
     * Set by initCFService, and still null when init returns at the version check.
     */
    CFService service;

    public void init() {
        log(RB.getString(this, "CFStartUpServlet.service.start"));
        log("ColdFusion: VM version = " + System.getProperty("java.vm.version"));
        // Returning here skips every later step, including creating and starting the service.
        if (!validVMVersion()) {
            log(RB.getString(this, "CFStartUpServlet.unsupported.VM"));
            return;
        }

        String transformerFactory = System.getProperty("javax.xml.transform.TransformerFactory");
        // Set only when absent, so a value given on the command line wins; the XPath factory below
        // follows the same rule.
        if (transformerFactory == null) {
            System.setProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.processor.TransformerFactoryImpl");
        }

        String xpathFactory = System.getProperty("javax.xml.xpath.XPathFactory");
        if (xpathFactory == null) {
            System.setProperty("javax.xml.xpath.XPathFactory", "org.apache.xpath.jaxp.XPathFactoryImpl");
        }

        System.setProperty("JINTEGRA_NATIVE_MODE", "");
        System.setProperty("JINTEGRA_PREFETCH_ENUMS", "");
        // init does not declare SSLException or WrongHostNameVerifierException, so either one
        // propagates out of it and stops the rest of startup.
        sslSupport();
        cfRootDir = getInitParameter("cfRootDir");
        if (cfRootDir.startsWith("./")) {
            // Only the dot is removed, so "./cfusion" resolves as getRealPath("/cfusion") against
            // the web application root.
            cfRootDir = getServletContext().getRealPath(cfRootDir.substring(1));
        }

        // Check if cfroot dir is valid
        File cfRootDirFile = new File(cfRootDir);
        // Fallback order is the init parameter, then the coldfusion.rootDir system property, then
        // the directory above the web root. When the property is unset, cfRootDirFile still points
        // at the invalid path, so the last fallback is used.
        if (!cfRootDirFile.isDirectory()) {
            cfRootDir = System.getProperty("coldfusion.rootDir");
            if (cfRootDir != null) cfRootDirFile = new File(cfRootDir);
            if (!cfRootDirFile.isDirectory()) {
                cfRootDir = getServletContext().getRealPath("../");
                cfRootDirFile = new File(cfRootDir);
            }
            // Only fallback paths are canonicalised, and if that fails the uncanonical path is
            // kept.
            try {cfRootDir = cfRootDirFile.getCanonicalPath();} catch (IOException e) {}
        }
        // Stripping one trailing separator keeps later concatenations such as cfRootDir + "/lib"
        // from doubling it, so "/opt/cf/" becomes "/opt/cf".
        if (cfRootDir.endsWith(File.separator)) cfRootDir = cfRootDir.substring(0, cfRootDir.length() - 1);

        String derbyHome = System.getProperty("derby.system.home");
        if (derbyHome == null) {
            // Derby's home defaults to the db folder under the root unless it is already set.
            System.setProperty("derby.system.home", cfRootDir + "/db");
        }
        appServerRootDir = getInitParameter("appServerRootDir");
        javaPolicyFileLocation = getInitParameter("javaPolicyFileLocation");
        appServer = getInitParameter("appServer");

        FileInputStream fisLic = null;
        FileInputStream fisPass = null;
        FileInputStream fisUser = null;
        FileOutputStream fosLic = null;
        FileOutputStream fosPass = null;
        FileOutputStream fosUser = null;

        try {
            // If this file cannot be read, the exception falls into the empty catch below, and all
            // config.ini handling is skipped with no log entry.
            String licFile = cfRootDir + "/lib/license.properties";
            // Read from the license file
            Properties props = new Properties();
            fisLic = new FileInputStream(new File(licFile));
            props.load(fisLic);

            // config.ini is looked up two directory levels above the root directory.
            String userProvProps = cfRootDir + "/../../config.ini";
            File userPropsFile = new File(userProvProps);

            if (userPropsFile != null && userPropsFile.exists()) {
                // Read from the user file
                Properties userprops = new Properties();
                fisUser = new FileInputStream(userPropsFile);
                userprops.load(fisUser);

                String userSerialNumber = userprops.getProperty("license_key");
                String userPrevSerialNumber = userprops.getProperty("license_key_previous");
                String userAdminPassword = userprops.getProperty("password_admin");
                String userRDSPassword = userprops.getProperty("password_rds");
                String configureStatus = userprops.getProperty("configured");
                // Only the exact lowercase string "true" counts as configured.
                boolean isConfigured = (configureStatus != null) && configureStatus.equals("true");
                if (!isConfigured) {
                    File seedPropertiesFile = new File(cfRootDir + "/lib/seed.properties");
                    // A seed is generated only when the file is absent, so restarts before
                    // configuration keep the existing seed.
                    if (seedPropertiesFile != null && !seedPropertiesFile.exists()) {
                        // lib/seed.properties does not exist yet, so generate a new seed.
                        String digest = hash();
                        if (digest != null) {
                            // Keeps the first 16 of the 64 hex characters, which is the first 8
                            // digest bytes.
                            digest = digest.substring(0, 16);
                            FileWriter writer = null;
                            try {
                                writer = new FileWriter(seedPropertiesFile);
                                // Permissions are applied after FileWriter has created the file.
                                // Read, write and execute are cleared for everyone, then the
                                // owner gets read and write.
                                seedPropertiesFile.setExecutable(false, false);
                                seedPropertiesFile.setReadable(false, false);
                                seedPropertiesFile.setWritable(false, false);
                                seedPropertiesFile.setReadable(true, true);
                                seedPropertiesFile.setWritable(true, true);
                                // Any exception while writing is swallowed, and the writer is
                                // still closed below.
                                writer.write("seed=" + digest + "\n");
                                writer.write("algorithm=AES/CBC/PKCS5Padding");
                            } catch (Exception e) {
                            } finally {
                                if (writer != null) {
                                    try {
                                        writer.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }

                        }
                    }

                    // A null value and an empty value both count as not provided.
                    boolean isAdminPwdProvided = (userAdminPassword != null && !userAdminPassword.equals(""));
                    boolean isRDSPwdProvided = (userRDSPassword != null && !userRDSPassword.equals(""));
                    boolean isLicKeyProvided = (userSerialNumber != null && !userSerialNumber.equals(""));

                    // When nothing is provided, no file is written and configured stays unset, so
                    // the next start runs this block again.
                    if (isAdminPwdProvided || isRDSPwdProvided || isLicKeyProvided) {
                        if (isLicKeyProvided) {
                            props.setProperty("sn", userSerialNumber);
                            if (userPrevSerialNumber != null && !userPrevSerialNumber.equals("")) {
                                props.setProperty("previous_sn", userPrevSerialNumber);
                            }
                            // Rewrites license.properties with every property read earlier plus
                            // the new keys. Properties.store writes its own header comment and
                            // does not keep the file's original comments or key order.
                            fosLic = new FileOutputStream(new File(licFile));
                            props.store(fosLic, "ColdFusion License");
                        }

                        if (isAdminPwdProvided || isRDSPwdProvided) {
                            String passwordFile = cfRootDir + "/lib/password.properties";
                            Properties passwordProps = new Properties();
                            // password.properties must already exist. If it does not, the
                            // exception skips the rest, by which point license.properties may
                            // already be rewritten, and config.ini is left unchanged.
                            fisPass = new FileInputStream(new File(passwordFile));
                            passwordProps.load(fisPass);
                            if (isAdminPwdProvided) {
                                passwordProps.setProperty("password", userAdminPassword);
                                // encrypted is set to false along with each plain value written
                                // here.
                                passwordProps.setProperty("encrypted", "false");
                            }
                            if (isRDSPwdProvided) {
                                passwordProps.setProperty("rdspassword", userRDSPassword);
                                passwordProps.setProperty("encrypted", "false");
                            }
                            fosPass = new FileOutputStream(new File(passwordFile));
                            passwordProps.store(fosPass, "");
                        }

                        //We need not store provided password and sn in config.ini
                        userprops.setProperty("password_admin", "");
                        userprops.setProperty("password_rds", "");
                        userprops.setProperty("license_key", "");
                        userprops.setProperty("license_key_previous", "");
                        // Marking the file configured makes the outer check skip this whole block
                        // on later starts.
                        userprops.setProperty("configured", "true");
                        // config.ini is rewritten last, so its values are cleared only after the
                        // license and password files were written without an exception.
                        fosUser = new FileOutputStream(userPropsFile);
                        userprops.store(fosUser, "Server Configuration");
                    }
                }
            }

        }
        catch (Exception e) {
        } finally {
            // All streams are closed inside one try, so an IOException from one close skips the
            // closes after it.
            try {
                if (fisLic != null)
                    fisLic.close();

                if (fisPass != null)
                    fisPass.close();

                if (fisUser != null)
                    fisUser.close();

                if (fosLic != null)
                    fosLic.close();

                if (fosPass != null)
                    fosPass.close();

                if (fosUser != null)
                    fosUser.close();

            } catch (IOException e) {

            }
        }


        // The service must exist before startCFService, which reads it through getCFService.
        initCFService();

        startCFService();

        CFLogs.SERVER_LOG.info(RB.getString(this, "CFStartUpServlet.services.available"));
    }

    public void destroy() {
        // Stops the service that init created.
        service.stop();
    }

    public String getCFRootDir() {
        return cfRootDir;
    }

    public String getAppServerRootDir() {
        return appServerRootDir;
    }

    public String getAppServer() {
        return appServer;
    }

    public String getJavaPolicyFileLocation() {
        return javaPolicyFileLocation;
    }

    public void startCFService() {
        // Starts whichever service setCFService stored last.
        getCFService().start();
    }

    public void initCFService() {
        // Passes the values that init resolved, so init must have set them before this runs.
        setCFService(new CFServiceImpl(getCFRootDir(),
                getAppServerRootDir(),
                getJavaPolicyFileLocation(),
                getAppServer(), getServletContext()));
    }

    /**
     * Replaces the stored service without stopping the previous one.
     */
    public void setCFService(CFService serv) {
        service = serv;
    }

    public CFService getCFService() {
        return service;
    }

    /**
     * Accepts "1.x" where the single character after "1." is at least '4', and every version
     * numbered without "1." (Java 9 and later). For example, "1.4.2", "1.8.0_281" and "17.0.15"
     * pass, while "1.3.1" fails.
     */
    private boolean validVMVersion() {
        String ver = System.getProperty("java.version");
        // Version string should be 1.{major}.{minor}
        if (ver.length() >= 3 && ver.startsWith("1.")) {
            // Only one character is compared, so "1.5.0" passes because '5' >= '4'.
            return ver.charAt(2) >= '4';
        }
        // Reached by strings shorter than three characters or not starting with "1.". The string
        // "1." alone is rejected, while "9" or "11.0.2" pass.
        return !ver.startsWith("1.");
    }

    /**
     * The legacy SSL provider and handler package are registered only when
     * java.protocol.handler.pkgs is unset and the VM has no built-in SSL provider. The hostname
     * verifier is installed either way.
     */
    private static void sslSupport() throws SSLException {
        String checkHandler = System.getProperty("java.protocol.handler.pkgs");
        if (checkHandler == null && Security.getProvider("SunJSSE") == null) {
            try {
                System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
                // Loaded by name, so a missing class or a failing constructor ends up wrapped in
                // SSLException.
                Class providerCls = Class.forName("com.sun.net.ssl.internal.ssl.Provider");
                Provider provider = (Provider) providerCls.newInstance();
                Security.addProvider(provider);
            } catch (Exception e) {
                throw new SSLException(e);
            }
        }
        // Runs whether or not the provider was registered above.
        setDefaultHostnameVerifier();
    }

    private static void setDefaultHostnameVerifier() {
        // official JAVAX hostname verifiers.
        final javax.net.ssl.HostnameVerifier javaxVerifier = createJavaxVerifier();
        if (javaxVerifier != null) {

            // Applies to every HttpsURLConnection created afterwards in this JVM that is not given
            // a verifier of its own.
            javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(javaxVerifier);
        }
    }

    private static javax.net.ssl.HostnameVerifier createJavaxVerifier() {
        Object o;

        // The property is matched case-insensitively. Unset or WILDCARD gives the
        // browser-compatible verifier, STRICT the strict one, and ALL one that accepts any host.
        // NONE returns null, so the JVM default is left as it is, and any other value throws.
        String verifierType = System.getProperty("coldfusion.ssl.hostnameverifier");

        if (verifierType == null || "WILDCARD".equalsIgnoreCase(verifierType)) {
            o = new BrowserCompatHostnameVerifier();
        } else {
            if ("STRICT".equalsIgnoreCase(verifierType)) {
                o = new StrictHostnameVerifier();
            } else if ("ALL".equalsIgnoreCase(verifierType)) {
                o = new AllowAllHostnameVerifier();
            } else if ("NONE".equalsIgnoreCase(verifierType)) {
                o = null;
            } else {
                throw new WrongHostNameVerifierException(verifierType);
            }
        }

        return (javax.net.ssl.HostnameVerifier) o;
    }

    /**
     * Wraps a failure to register the legacy SSL provider.
     */
    public static class SSLException extends ApplicationException {

        SSLException(Throwable ex) {
            super(ex);
        }

    }

    public static class WrongHostNameVerifierException extends ApplicationException {

        /**
         * Holds the unrecognised hostname verifier setting that was rejected.
         */
        public String name = "";

        WrongHostNameVerifierException(String name) {
            this.name = name;
        }

    }

    /**
     * Turns 20 random bytes into a String with the platform default charset, encodes that as UTF-8
     * and hashes it with SHA-256. The result is 64 uppercase hex characters, or null if the
     * algorithm or the encoding is unavailable.
     */
    public String hash() {
        byte[] buf;
        String string = new String(generateRandom());
        String encoding = "UTF-8";
        MessageDigest digest;

        try {
            digest = java.security.MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        digest.reset();

        try {
            buf = string.getBytes(encoding);
            digest.update(buf);
            buf = digest.digest();
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        return stringify(buf);
    }

    /**
     * Each call draws 20 fresh bytes from a new SecureRandom.
     */
    public static byte[] generateRandom() {
        int numBytes = 20;
        Random r = new SecureRandom();
        byte[] salt = new byte[numBytes];
        r.nextBytes(salt);
        return salt;
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first, so the byte 0xAF gives "AF" and
     * an empty array gives "".
     */
    public static String stringify(byte[] buf) {
        StringBuffer sb = new StringBuffer(2 * buf.length);
        int h, l;
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xF0 before shifting avoids sign extension of negative bytes; for
            // (byte)0xAF, h is 10 and l is 15.
            h = (buf[i] & 0xF0) >> 4; // high and low nibble, 4 bits
            l = (buf[i] & 0x0F);
            // A nibble above 9 maps into 'A' to 'F', so h = 10 gives 'A' + 0, which is 'A'.
            sb.append((char) (h > 9 ? 'A' + h - 10 : '0' + h));
            sb.append((char) (l > 9 ? 'A' + l - 10 : '0' + l));
        }
        return sb.toString();
    }
}
