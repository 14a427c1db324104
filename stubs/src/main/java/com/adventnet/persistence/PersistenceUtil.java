// Stand-in for the maker's persistence library: hands out the Persistence over the project's database.
package com.adventnet.persistence;

public class PersistenceUtil {
    public static Persistence getPersistence() {
        return JdbcPersistence.INSTANCE;
    }
}
