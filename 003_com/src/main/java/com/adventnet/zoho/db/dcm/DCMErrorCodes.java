package com.adventnet.zoho.db.dcm;

public interface DCMErrorCodes {
}
