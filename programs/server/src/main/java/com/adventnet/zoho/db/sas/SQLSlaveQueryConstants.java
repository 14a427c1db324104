package com.adventnet.zoho.db.sas;

public interface SQLSlaveQueryConstants {
}
