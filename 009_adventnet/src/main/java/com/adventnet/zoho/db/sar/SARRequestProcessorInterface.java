package com.adventnet.zoho.db.sar;

public interface SARRequestProcessorInterface {
}
