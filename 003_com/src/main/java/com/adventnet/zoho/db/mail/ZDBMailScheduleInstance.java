package com.adventnet.zoho.db.mail;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.ArrayList;
import java.util.Map;

public class ZDBMailScheduleInstance {
    public Long getDbId() {
        throw new UnsupportedOperationException("ZDBMailScheduleInstance.getDbId not written yet");
    }

    public Map<String,String> getEmailOptsMap() {
        throw new UnsupportedOperationException("ZDBMailScheduleInstance.getEmailOptsMap not written yet");
    }

    public ArrayList<Long> getGrpIdList() {
        throw new UnsupportedOperationException("ZDBMailScheduleInstance.getGrpIdList not written yet");
    }

    public Long getInstanceId() {
        throw new UnsupportedOperationException("ZDBMailScheduleInstance.getInstanceId not written yet");
    }

    public ArrayList<String> getMailIdList() {
        throw new UnsupportedOperationException("ZDBMailScheduleInstance.getMailIdList not written yet");
    }

    public ArrayList<Long> getObjList() {
        throw new UnsupportedOperationException("ZDBMailScheduleInstance.getObjList not written yet");
    }

    public ZDBRequest getRequest() {
        throw new UnsupportedOperationException("ZDBMailScheduleInstance.getRequest not written yet");
    }

    public String getSchName() {
        throw new UnsupportedOperationException("ZDBMailScheduleInstance.getSchName not written yet");
    }

    public String getSchPeriod() {
        throw new UnsupportedOperationException("ZDBMailScheduleInstance.getSchPeriod not written yet");
    }

    public Object getTaskStatus() {
        throw new UnsupportedOperationException("ZDBMailScheduleInstance.getTaskStatus not written yet");
    }

    public String getTimeZone() {
        throw new UnsupportedOperationException("ZDBMailScheduleInstance.getTimeZone not written yet");
    }

    public String getZaId() {
        throw new UnsupportedOperationException("ZDBMailScheduleInstance.getZaId not written yet");
    }

    public Object isMultiView() {
        throw new UnsupportedOperationException("ZDBMailScheduleInstance.isMultiView not written yet");
    }

    public void setInstanceId(Long id) {
        throw new UnsupportedOperationException("ZDBMailScheduleInstance.setInstanceId not written yet");
    }
}
