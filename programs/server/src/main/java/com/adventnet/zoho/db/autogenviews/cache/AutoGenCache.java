package com.adventnet.zoho.db.autogenviews.cache;

public interface AutoGenCache {
}
