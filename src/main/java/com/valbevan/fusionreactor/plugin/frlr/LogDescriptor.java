/*
 * Holds a log's name, its log file name and a description; all three are set once by the
 * constructor and are only read through the getters afterwards.
 */
package com.valbevan.fusionreactor.plugin.frlr;

public class LogDescriptor {
    private final String name;
    private final String logfile;
    private final String description;

    public LogDescriptor(String name, String logfile, String description) {
        this.name = name;
        this.logfile = logfile;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getLogfile() {
        return logfile;
    }

    public String getDescription() {
        return description;
    }
}
