package com.adventnet.zoho.db.api;

/**
 * Constants of the report API, shared by the classes that implement it.
 */
public interface ZDBReportAPIConstants {
}
