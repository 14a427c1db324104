package com.adventnet.zoho.db.mail.process;

public class ZDBMailSchRunEmailIdFetcher {
}
