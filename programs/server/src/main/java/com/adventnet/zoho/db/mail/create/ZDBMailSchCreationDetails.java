package com.adventnet.zoho.db.mail.create;

import com.adventnet.zoho.db.common.ZDBRequest;

/** A mail schedule to be created: its database, receivers, criteria, period and how many schedules it makes. */
public class ZDBMailSchCreationDetails {
    private final ZDBRequest req;
    private final Long dbId;
    private final Long zuId;
    private final String zaId;
    private final String[] emailIds;
    private final String schName;
    private final String schPeriod;
    private final String timeZone;
    private final boolean multiView;
    private final boolean shrCritApplied;
    private final String emailCriteria;
    private int schCount = 1;

    public ZDBMailSchCreationDetails(ZDBRequest req, Long dbId, Long zuId, String zaId, String[] emailIds, String schName, String schPeriod, String timeZone, boolean multiView, boolean shrCritApplied, String emailCriteria) {
        this.req = req;
        this.dbId = dbId;
        this.zuId = zuId;
        this.zaId = zaId;
        this.emailIds = emailIds;
        this.schName = schName;
        this.schPeriod = schPeriod;
        this.timeZone = timeZone;
        this.multiView = multiView;
        this.shrCritApplied = shrCritApplied;
        this.emailCriteria = emailCriteria;
    }

    public ZDBRequest getReq() {
        return req;
    }

    public Long getDbId() {
        return dbId;
    }

    public Long getZuId() {
        return zuId;
    }

    public String getZaId() {
        return zaId;
    }

    public String[] getEmailIds() {
        return emailIds;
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

    public boolean isMultiView() {
        return multiView;
    }

    /** Each receiver gets the views with the criteria they are shared to them with. */
    public boolean isShrCritApplied() {
        return shrCritApplied;
    }

    public String getEmailCriteria() {
        return emailCriteria;
    }

    /** A criteria decides which rows each receiver gets. */
    public boolean isEmailCriteriaApplied() {
        return emailCriteria != null && emailCriteria.trim().length() > 0;
    }

    /** How many schedules the creation makes: one, or one per receiver with share criteria. */
    public int getSchCount() {
        return schCount;
    }

    public void setSchCount(int schCount) {
        this.schCount = schCount;
    }
}
