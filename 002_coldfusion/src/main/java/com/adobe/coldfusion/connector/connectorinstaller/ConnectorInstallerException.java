/*
 * A checked exception that the installers and parsers throw, with or without the cause that
 * stopped the configuration.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * A connector configuration that can't be made, with the message shown to the user.
 */
public class ConnectorInstallerException extends Exception {
    public ConnectorInstallerException(String message) {
        super(message);
    }

    public ConnectorInstallerException(String message, Throwable cause) {
        super(message, cause);
    }
}
