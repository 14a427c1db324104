package com.adventnet.zoho.db.onpremise.securityconfig.model;

/**
 * One row of the login history shown in the security settings: who signed in or out, when, from
 * where and how it ended. The getters name the fields of its JSON form.
 */
public class LoginAudit {

    private final String date;
    private final String user;
    private final String userRole;
    private final String ipAddress;
    private final String authType;
    private String eventType;
    private String status;
    private String failureReason;
    private String logoutType;
    private String logoutBy;

    public LoginAudit(String date, String user, String userRole, String ipAddress, String authType) {
        this.date = date;
        this.user = user;
        this.userRole = userRole;
        this.ipAddress = ipAddress;
        this.authType = authType;
    }

    public String getDate() {
        return date;
    }

    public String getUser() {
        return user;
    }

    public String getUserRole() {
        return userRole;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getAuthType() {
        return authType;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public String getLogoutType() {
        return logoutType;
    }

    public void setLogoutType(String logoutType) {
        this.logoutType = logoutType;
    }

    public String getLogoutBy() {
        return logoutBy;
    }

    public void setLogoutBy(String logoutBy) {
        this.logoutBy = logoutBy;
    }
}
