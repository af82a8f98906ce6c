/*
 * Loads and stores exactly as MailSpooler does. The constructor's only addition is switching the
 * file watch off right after the base setup.
 */
package coldfusion.mail;

import java.io.File;

/**
 * The mail spool service of a template run from the shell (cfcli): the mail settings of the
 * install's neo-mail.xml, read once; a one-off run does not watch the file for changes.
 */
public class CLIMailSpooler extends MailSpooler {

    public CLIMailSpooler(File configFile, String rootDir) {
        super(configFile, rootDir);
        setEnableWatch(false);
    }
}
