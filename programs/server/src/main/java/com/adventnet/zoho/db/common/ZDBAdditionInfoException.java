package com.adventnet.zoho.db.common;

/**
 * Marks an exception whose message only adds details to its cause; the request log writes that
 * message beside the error of the cause.
 */
public interface ZDBAdditionInfoException {
}
