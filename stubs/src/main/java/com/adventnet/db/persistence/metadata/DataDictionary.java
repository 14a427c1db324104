// Stand-in for the maker's persistence library: a module's data dictionary, by its location; the table definitions themselves are read from the database (MetaDataUtil).
package com.adventnet.db.persistence.metadata;

import java.net.URL;

public class DataDictionary {
    private final URL url;

    public DataDictionary(URL url) {
        this.url = url;
    }

    public URL getURL() {
        return url;
    }
}
