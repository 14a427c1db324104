package com.adventnet.zoho.db.zshowinteg;

public interface ZAZShowSDK {
}
