// Stand-in for the maker's persistence library: opens a module's data dictionary (it must exist); the table definitions are read from the database instead.
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.DataDictionary;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DataDictionaryParser {
    public static DataDictionary getDataDictionary(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new DataDictionary(url);
        }
    }
}
