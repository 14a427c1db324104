// Stand-in for the maker's app-builder engine: its SQL error.
package com.zoho.commons.exception.sql;

public class ZCLSQLException extends java.lang.RuntimeException {
  public ZCLSQLException() { }
  public ZCLSQLException(String a0) { super(a0); }
  public ZCLSQLException(String a0, Throwable a1) { super(a0, a1); }
  public ZCLSQLException(Throwable a0) { super(a0); }
}
