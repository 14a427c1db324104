package com.adventnet.zoho.db.util;

public class ZMap <K, V> extends java.util.concurrent.ConcurrentHashMap<K, V> {
}
