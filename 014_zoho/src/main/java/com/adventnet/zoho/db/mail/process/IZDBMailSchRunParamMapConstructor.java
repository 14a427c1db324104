package com.adventnet.zoho.db.mail.process;

public interface IZDBMailSchRunParamMapConstructor {
    String[] constructParamMap(ZDBMailScheduleRunDetails zDBMailScheduleRunDetails);
}
