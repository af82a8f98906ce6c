package coldfusion.sql;

import java.io.File;

/**
 * The data source service of a template run from the shell (cfcli): the drivers file given and
 * the install's neo-datasource.xml beside it, read once and not watched for changes.
 */
public class CLIDataSourceServiceImpl extends Executive {

    public CLIDataSourceServiceImpl(File driversFile, String rootDir) {
        super(driversFile, new File(driversFile.getParentFile(), "neo-datasource.xml"), rootDir);
        setEnableWatch(false);
    }
}
