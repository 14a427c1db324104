package com.adventnet.zoho.db.common;

/**
 * Constants shared by the error code lists; the lists extend it.
 */
public interface ZDBCommonConstants {
}
