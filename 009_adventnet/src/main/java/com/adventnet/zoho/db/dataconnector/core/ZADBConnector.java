package com.adventnet.zoho.db.dataconnector.core;

public class ZADBConnector {
}
