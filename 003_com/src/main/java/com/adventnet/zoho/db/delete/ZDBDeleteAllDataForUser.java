package com.adventnet.zoho.db.delete;

public class ZDBDeleteAllDataForUser {
    public static final String DELETEALLDATAFORUSER_TASK_DETAILS = "DELETEALLDATAFORUSER_TASK_DETAILS";
}
