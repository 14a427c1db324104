package com.adventnet.zoho.db.mail.process;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.ArrayList;

public class ZDBMailScheduleRunDetails {
    public Object getEmailCriteria() {
        throw new UnsupportedOperationException("ZDBMailScheduleRunDetails.getEmailCriteria not written yet");
    }

    public Object getExportType() {
        throw new UnsupportedOperationException("ZDBMailScheduleRunDetails.getExportType not written yet");
    }

    public Object getInstanceId() {
        throw new UnsupportedOperationException("ZDBMailScheduleRunDetails.getInstanceId not written yet");
    }

    public ArrayList<Long> getObjList() {
        throw new UnsupportedOperationException("ZDBMailScheduleRunDetails.getObjList not written yet");
    }

    public ZDBRequest getRequest() {
        throw new UnsupportedOperationException("ZDBMailScheduleRunDetails.getRequest not written yet");
    }

    public Object getSchName() {
        throw new UnsupportedOperationException("ZDBMailScheduleRunDetails.getSchName not written yet");
    }

    public Object getZuId() {
        throw new UnsupportedOperationException("ZDBMailScheduleRunDetails.getZuId not written yet");
    }

    public Object isMultiView() {
        throw new UnsupportedOperationException("ZDBMailScheduleRunDetails.isMultiView not written yet");
    }

    public boolean isUserTriggered() {
        throw new UnsupportedOperationException("ZDBMailScheduleRunDetails.isUserTriggered not written yet");
    }

    public void setDbAdminZUId(long id) {
        throw new UnsupportedOperationException("ZDBMailScheduleRunDetails.setDbAdminZUId not written yet");
    }

    public void setEmailIds(String[] stringArr) {
        throw new UnsupportedOperationException("ZDBMailScheduleRunDetails.setEmailIds not written yet");
    }

    public void setObjList(ArrayList arrayList) {
        throw new UnsupportedOperationException("ZDBMailScheduleRunDetails.setObjList not written yet");
    }

    public void setRequest(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBMailScheduleRunDetails.setRequest not written yet");
    }
}
