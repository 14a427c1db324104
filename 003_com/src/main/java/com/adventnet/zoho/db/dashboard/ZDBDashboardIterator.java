package com.adventnet.zoho.db.dashboard;

public class ZDBDashboardIterator {
}
