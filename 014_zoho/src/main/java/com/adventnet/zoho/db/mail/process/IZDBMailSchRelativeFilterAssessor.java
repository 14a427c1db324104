package com.adventnet.zoho.db.mail.process;

public class IZDBMailSchRelativeFilterAssessor {
    public String[] checkSchForRelativeFilters(ZDBMailScheduleRunDetails zDBMailScheduleRunDetails) {
        throw new UnsupportedOperationException("IZDBMailSchRelativeFilterAssessor.checkSchForRelativeFilters not written yet");
    }

    public void setNext(IZDBMailSchRunProcessor iZDBMailSchRunProcessor) {
        throw new UnsupportedOperationException("IZDBMailSchRelativeFilterAssessor.setNext not written yet");
    }
}
