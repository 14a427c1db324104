package com.adventnet.zoho.db.mail.create;

public interface IZDBMailSchCreationDBWriter {
    Long addMailScheduleEntries(ZDBMailSchCreationDetails zDBMailSchCreationDetails) throws Exception;
}
