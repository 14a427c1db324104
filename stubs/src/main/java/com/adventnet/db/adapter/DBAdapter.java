// Stand-in for the maker's persistence library: the database adapter; here its connection settings.
package com.adventnet.db.adapter;

import java.util.Properties;

public class DBAdapter {
    private final Properties dbProps;

    public DBAdapter(Properties dbProps) {
        this.dbProps = dbProps;
    }

    /** url, username, password and drivername of the database in use. */
    public Properties getDBProps() {
        return dbProps;
    }
}
