package com.adventnet.zoho.db.mail.process;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.ArrayList;

/** One run of a mail schedule: what it sends (views, export type) to whom, and for which user. */
public class ZDBMailScheduleRunDetails {
    private final Long instanceId;
    private final String schName;
    private final Long zuId;
    private final boolean multiView;
    private final String exportType;
    private final String emailCriteria;
    private final boolean userTriggered;
    private ArrayList<Long> objList;
    private ZDBRequest request;
    private String[] emailIds;
    private long dbAdminZUId;

    public ZDBMailScheduleRunDetails(Long instanceId, String schName, Long zuId, boolean multiView, String exportType, String emailCriteria, boolean userTriggered) {
        this.instanceId = instanceId;
        this.schName = schName;
        this.zuId = zuId;
        this.multiView = multiView;
        this.exportType = exportType;
        this.emailCriteria = emailCriteria;
        this.userTriggered = userTriggered;
    }

    public Long getInstanceId() {
        return instanceId;
    }

    public String getSchName() {
        return schName;
    }

    public Long getZuId() {
        return zuId;
    }

    public boolean isMultiView() {
        return multiView;
    }

    public String getExportType() {
        return exportType;
    }

    public String getEmailCriteria() {
        return emailCriteria;
    }

    /** The run was asked for by a user (run now), not by the schedule. */
    public boolean isUserTriggered() {
        return userTriggered;
    }

    public ArrayList<Long> getObjList() {
        return objList;
    }

    public void setObjList(ArrayList<Long> objList) {
        this.objList = objList;
    }

    public ZDBRequest getRequest() {
        return request;
    }

    public void setRequest(ZDBRequest request) {
        this.request = request;
    }

    public String[] getEmailIds() {
        return emailIds;
    }

    public void setEmailIds(String[] emailIds) {
        this.emailIds = emailIds;
    }

    public void setDbAdminZUId(long dbAdminZUId) {
        this.dbAdminZUId = dbAdminZUId;
    }
}
