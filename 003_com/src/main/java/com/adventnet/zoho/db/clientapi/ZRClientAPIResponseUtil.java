package com.adventnet.zoho.db.clientapi;

public class ZRClientAPIResponseUtil {
}
