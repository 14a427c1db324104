package com.adventnet.zoho.db.report;

public interface ZDBReportQueryConstants {
}
