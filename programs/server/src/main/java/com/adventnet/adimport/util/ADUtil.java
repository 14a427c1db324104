package com.adventnet.adimport.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;

/**
 * Gives the Active Directory import its persistence. The domain, OU and sign-on tables live in the
 * server's metadata database, whatever name space is asked for.
 */
public final class ADUtil {

    private ADUtil() {
    }

    public static Persistence getPersistence(Object nameSpace) {
        return nameSpace == null ? ZDBPersistenceUtil.getPersistence() : ZDBPersistenceUtil.getPersistence(nameSpace);
    }
}
