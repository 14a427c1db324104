package com.adventnet.zoho.db.onpremise.session;

/**
 * A signed-in session of a user on a device: when and where it was created (address, operating
 * system, browser, platform and their style classes), its session id and auth token, and whether
 * it is active.
 */
public class Session {

    private final String deviceKey;
    private final String createdTime;
    private final String ip;
    private final String os;
    private final String osCss;
    private final String browser;
    private final String browserCss;
    private final String platform;
    private final String platformCss;
    private String sessionId;
    private final String authToken;
    private final boolean active;

    public Session(String deviceKey, String createdTime, String ip, String os, String osCss, String browser, String browserCss,
                   String platform, String platformCss, String sessionId, String authToken, Boolean active) {
        this.deviceKey = deviceKey;
        this.createdTime = createdTime;
        this.ip = ip;
        this.os = os;
        this.osCss = osCss;
        this.browser = browser;
        this.browserCss = browserCss;
        this.platform = platform;
        this.platformCss = platformCss;
        this.sessionId = sessionId;
        this.authToken = authToken;
        this.active = Boolean.TRUE.equals(active);
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getIp() {
        return ip;
    }

    public String getOs() {
        return os;
    }

    public String getOsCss() {
        return osCss;
    }

    public String getBrowser() {
        return browser;
    }

    public String getBrowserCss() {
        return browserCss;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPlatformCss() {
        return platformCss;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public boolean isActive() {
        return active;
    }
}
