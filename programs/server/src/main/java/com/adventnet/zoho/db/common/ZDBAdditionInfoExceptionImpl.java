package com.adventnet.zoho.db.common;

/**
 * Wraps an exception with details of where it happened (the values being worked on), which the
 * request log shows beside the cause's error.
 */
public class ZDBAdditionInfoExceptionImpl extends Exception implements ZDBAdditionInfoException {

	private static final long serialVersionUID = 1L;

	public ZDBAdditionInfoExceptionImpl(String additionalInfo, Throwable cause) {
		super(additionalInfo, cause);
	}
}
