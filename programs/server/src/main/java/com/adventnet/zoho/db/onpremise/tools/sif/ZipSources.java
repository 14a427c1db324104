package com.adventnet.zoho.db.onpremise.tools.sif;

/** A file or folder to put in the support archive: its path under the installation and its name in the archive. */
public class ZipSources {

    private String source;
    private String alias;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /** The name in the archive; null means the source's own name. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
