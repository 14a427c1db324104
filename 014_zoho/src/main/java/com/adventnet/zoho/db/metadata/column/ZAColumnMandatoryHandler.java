package com.adventnet.zoho.db.metadata.column;

public class ZAColumnMandatoryHandler {
}
