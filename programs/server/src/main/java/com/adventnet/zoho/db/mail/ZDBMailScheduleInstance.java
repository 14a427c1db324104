package com.adventnet.zoho.db.mail;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.ArrayList;
import java.util.Map;

/**
 * One mail schedule as requested or as stored: its views, receivers (e-mail ids and groups), mail
 * options, period and time zone. Made with MailScheduleBuilder.
 */
public class ZDBMailScheduleInstance {
    private Long instanceId;
    private Long dbId;
    private String schName;
    private String schPeriod;
    private String timeZone;
    private Boolean taskStatus;
    private String zaId;
    private boolean multiView;
    private ArrayList<Long> objList;
    private ArrayList<String> mailIdList;
    private ArrayList<Long> grpIdList;
    private Map<String, String> emailOptsMap;
    private ZDBRequest request;

    public Long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(Long instanceId) {
        this.instanceId = instanceId;
    }

    public Long getDbId() {
        return dbId;
    }

    public String getSchName() {
        return schName;
    }

    public String getSchPeriod() {
        return schPeriod;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /** Whether the schedule's task runs (null when it is not stored yet). */
    public Boolean getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(Boolean taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getZaId() {
        return zaId;
    }

    public boolean isMultiView() {
        return multiView;
    }

    public ArrayList<Long> getObjList() {
        return objList;
    }

    public ArrayList<String> getMailIdList() {
        return mailIdList;
    }

    public ArrayList<Long> getGrpIdList() {
        return grpIdList;
    }

    public Map<String, String> getEmailOptsMap() {
        return emailOptsMap;
    }

    public ZDBRequest getRequest() {
        return request;
    }

    /** Sets the parts of a schedule one by one; build() gives the schedule. */
    public static class MailScheduleBuilder {
        private final ZDBMailScheduleInstance inst = new ZDBMailScheduleInstance();

        public MailScheduleBuilder setInstanceId(Long instanceId) {
            inst.instanceId = instanceId;
            return this;
        }

        public MailScheduleBuilder setDbId(Long dbId) {
            inst.dbId = dbId;
            return this;
        }

        public MailScheduleBuilder setSchName(String schName) {
            inst.schName = schName;
            return this;
        }

        public MailScheduleBuilder setSchPeriod(String schPeriod) {
            inst.schPeriod = schPeriod;
            return this;
        }

        public MailScheduleBuilder setTimeZone(String timeZone) {
            inst.timeZone = timeZone;
            return this;
        }

        public MailScheduleBuilder setTaskStatus(Boolean taskStatus) {
            inst.taskStatus = taskStatus;
            return this;
        }

        public MailScheduleBuilder setZaId(String zaId) {
            inst.zaId = zaId;
            return this;
        }

        public MailScheduleBuilder setIsMultiView(boolean multiView) {
            inst.multiView = multiView;
            return this;
        }

        public MailScheduleBuilder setObjList(ArrayList<Long> objList) {
            inst.objList = objList;
            return this;
        }

        public MailScheduleBuilder setMailIdList(ArrayList<String> mailIdList) {
            inst.mailIdList = mailIdList;
            return this;
        }

        public MailScheduleBuilder setGrpIdList(ArrayList<Long> grpIdList) {
            inst.grpIdList = grpIdList;
            return this;
        }

        public MailScheduleBuilder setEmailOptsMap(Map<String, String> emailOptsMap) {
            inst.emailOptsMap = emailOptsMap;
            return this;
        }

        public MailScheduleBuilder setRequest(ZDBRequest request) {
            inst.request = request;
            return this;
        }

        public ZDBMailScheduleInstance build() {
            return inst;
        }
    }
}
