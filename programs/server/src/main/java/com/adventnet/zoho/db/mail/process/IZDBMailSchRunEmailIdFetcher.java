package com.adventnet.zoho.db.mail.process;

/** Finds the receivers of a mail schedule run; hands on to the relative filter check. */
public interface IZDBMailSchRunEmailIdFetcher {
    void setNext(IZDBMailSchRelativeFilterAssessor relativeFilterAssessor);

    String[] fetchEmailIds(ZDBMailScheduleRunDetails schRunDetails) throws Exception;
}
