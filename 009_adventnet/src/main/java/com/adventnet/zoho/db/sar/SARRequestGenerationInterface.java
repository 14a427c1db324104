package com.adventnet.zoho.db.sar;

public interface SARRequestGenerationInterface {
}
