/*
 * Configures the base logging service for a shell run and adds no behaviour of its own.
 */
package coldfusion.log;

import java.io.File;

/**
 * The logging service of a template run from the shell (cfcli): the server's logs go to files in
 * the log directory given on the command line (-logdir), with the default level unless that
 * directory holds a neo-logging.xml.
 */
public class CLILoggingServiceImpl extends LogService {

    public CLILoggingServiceImpl(String logDirectory) {
        // The config file path is built from the same directory the logs go to, so a single
        // directory argument decides both.
        super(new File(logDirectory, "neo-logging.xml"), logDirectory);
    }
}
