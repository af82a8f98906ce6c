/*
 * Derives every folder the installer uses from the instance root, reading the system property
 * again on each call so a later change takes effect.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;

/**
 * Where the connector installer finds the server it configures. The server's instance root is the
 * system property CFUSION_HOME (default: the working folder): its libraries are in runtime/lib,
 * the connector configurations in config/wsconfig, and config/ also lists the instances
 * (instances.xml) and clusters (cluster.xml) of the install.
 */
public class CIUtil {
    private CIUtil() {
    }

    public static String getInstanceRoot() {
        return new File(System.getProperty("CFUSION_HOME", ".")).getAbsolutePath();
    }

    public static String getJarDir() {
        return getInstanceRoot() + File.separator + "runtime" + File.separator + "lib";
    }

    public static String getJRunDir() {
        return getInstanceRoot() + File.separator + "config" + File.separator + "wsconfig";
    }

    /**
     * Tests os.name by its prefix, so "Windows 10" gives true.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
