package com.adventnet.zoho.db.mail.process;

/** The first step of a mail schedule run: checks the account; hands on to the parameter step. */
public interface IZDBMailSchRunAccountValidator {
    void setNext(IZDBMailSchRunParamMapConstructor paramMapConstructor);

    String[] validateSchedule(ZDBMailScheduleRunDetails schRunDetails) throws Exception;
}
