// Stand-in for the maker's transaction kinds (names only).
package com.zoho.commons.db.rdbms.enums;

public enum TransactionType { _REQUIRES, _REQUIRES_NEW, _SUPPORTS }
