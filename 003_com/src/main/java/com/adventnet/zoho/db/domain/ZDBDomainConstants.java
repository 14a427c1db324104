package com.adventnet.zoho.db.domain;

public interface ZDBDomainConstants {
    public static final String INVALID_DFS_ID = "INVALID_DFS_ID";
}
