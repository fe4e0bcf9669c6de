package com.valbevan.fusionreactor.plugin.frlr;

import java.io.File;

/**
 * One log file handed back to the host for disposal: the disposal code (4 archive and transfer,
 * 2 archive only), the file and the symbolic name of the bundle that hands it over.
 */
public class LogDisposal {
    private final short code;
    private final File file;
    private final String symbolicName;

    public LogDisposal(short code, File file, String symbolicName) {
        this.code = code;
        this.file = file;
        this.symbolicName = symbolicName;
    }

    public short getCode() {
        return code;
    }

    public File getFile() {
        return file;
    }

    public String getSymbolicName() {
        return symbolicName;
    }
}
