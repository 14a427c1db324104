package com.adventnet.zoho.db.mail.process;

public interface IZDBMailSchRunEmailIdFetcher {
    String[] fetchEmailIds(ZDBMailScheduleRunDetails zDBMailScheduleRunDetails);
}
