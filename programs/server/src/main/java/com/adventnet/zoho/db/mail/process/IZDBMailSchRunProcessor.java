package com.adventnet.zoho.db.mail.process;

/** The last step of a mail schedule run: makes and sends the mails. */
public interface IZDBMailSchRunProcessor {
    String[] processSchedule(ZDBMailScheduleRunDetails schRunDetails) throws Exception;
}
