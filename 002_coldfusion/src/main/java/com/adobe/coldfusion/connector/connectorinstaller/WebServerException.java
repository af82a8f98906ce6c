/*
 * A subclass of ConnectorInstallerException, so callers that catch the broader type also catch
 * failures of the web server itself.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * The web server refused a step of the install: its configuration couldn't be written or it
 * couldn't be restarted.
 */
public class WebServerException extends ConnectorInstallerException {
    public WebServerException(String message) {
        super(message);
    }

    public WebServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
