package com.adobe.service.ddxm.client;

import java.util.logging.Level;

/** Stand-in for the maker's DDX assembler (not served by any registry): the settings of an assembly job. */
public class Environment {
    /**
     * Both setters ignore their value here, while the assembler applies them to the job.
     */
    public void setFailOnError(boolean failOnError) {
    }

    public void setLogLevel(Level level) {
    }
}
