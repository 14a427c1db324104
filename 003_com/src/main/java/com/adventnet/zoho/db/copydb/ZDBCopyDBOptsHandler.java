/*
 * Declares a null-error callback and a lookup returning relation-info criteria by name.
 */
package com.adventnet.zoho.db.copydb;

public interface ZDBCopyDBOptsHandler {
    void consumeNullError(Object obj, Object[] objectArr, int num);

    Object getRelInfoCriteria(String name);
}
