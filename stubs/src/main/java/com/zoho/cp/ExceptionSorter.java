// Stand-in for the maker's connection-pool library.
package com.zoho.cp;

import java.sql.SQLException;

/** Tells whether a failure leaves its connection unusable, so that the pool drops it. */
public interface ExceptionSorter {

    boolean isExceptionFatal(SQLException e);
}
