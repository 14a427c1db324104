package com.adventnet.zoho.db.metadata;

public class DataSpaceConfigCache {
}
