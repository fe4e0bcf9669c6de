package com.valbevan.fusionreactor.plugin.frlr;

/**
 * One log file handed back to the host for disposal: the disposal code (4 archive and transfer,
 * 2 archive only), the file and the symbolic name of the bundle that hands it over.
 */
public class LogDisposal {
    private final short code;
    private final java.io.File file;
    private final String symbolicName;

    public LogDisposal(short code, java.io.File file, String symbolicName) {
        this.code = code;
        this.file = file;
        this.symbolicName = symbolicName;
    }

    public short getCode() {
        return code;
    }

    public java.io.File getFile() {
        return file;
    }

    public String getSymbolicName() {
        return symbolicName;
    }
}
