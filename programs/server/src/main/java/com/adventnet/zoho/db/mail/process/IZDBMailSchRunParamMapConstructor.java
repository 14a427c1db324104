package com.adventnet.zoho.db.mail.process;

/** Builds the parameters of a mail schedule run; hands on to the receiver step. */
public interface IZDBMailSchRunParamMapConstructor {
    void setNext(IZDBMailSchRunEmailIdFetcher emailIdFetcher);

    String[] constructParamMap(ZDBMailScheduleRunDetails schRunDetails) throws Exception;
}
