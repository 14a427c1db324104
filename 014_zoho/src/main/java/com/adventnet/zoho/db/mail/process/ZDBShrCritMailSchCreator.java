package com.adventnet.zoho.db.mail.process;

public class ZDBShrCritMailSchCreator {
}
