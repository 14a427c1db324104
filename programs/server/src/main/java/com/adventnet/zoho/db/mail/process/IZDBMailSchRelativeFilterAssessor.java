package com.adventnet.zoho.db.mail.process;

/** Checks the relative date filters of a mail schedule run; hands on to the run itself. */
public interface IZDBMailSchRelativeFilterAssessor {
    void setNext(IZDBMailSchRunProcessor runProcessor);

    String[] checkSchForRelativeFilters(ZDBMailScheduleRunDetails schRunDetails) throws Exception;
}
