package com.adventnet.zoho.db.security;

public interface ZRSecurityUtilAPI {
}
