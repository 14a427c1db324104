// Stand-in for the maker's app-builder engine: its SQL error.
package com.zoho.commons.exception.sql;

public class ZCLSQLException extends java.lang.RuntimeException {
  public ZCLSQLException() { }
  public ZCLSQLException(String message) { super(message); }
  public ZCLSQLException(String message, Throwable cause) { super(message, cause); }
  public ZCLSQLException(Throwable cause) { super(cause); }
}
