package com.adventnet.adimport.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * Keeps the progress of an import in the importing user's session: the number of users to import
 * and the users that failed so far.
 */
public class RequestersCountUpdater {

    public static final String TOTAL_COUNT = "AD_IMPORT_TOTAL_COUNT";
    public static final String FAILED_COUNT = "AD_IMPORT_FAILED_COUNT";
    public static final String FAILED_USERS = "AD_IMPORT_FAILED_USERS";

    private final HttpSession session;
    private final List<String> failedUsers = new ArrayList<>();

    public RequestersCountUpdater(HttpSession session) {
        this.session = session;
    }

    public synchronized void setTotalRequestersCount(int count) {
        failedUsers.clear();
        if (session != null) {
            session.setAttribute(TOTAL_COUNT, count);
            session.setAttribute(FAILED_COUNT, 0);
            session.setAttribute(FAILED_USERS, new ArrayList<String>());
        }
    }

    public synchronized void upDateFailedRequestersCount(String user) {
        failedUsers.add(user);
        if (session != null) {
            session.setAttribute(FAILED_COUNT, failedUsers.size());
            session.setAttribute(FAILED_USERS, new ArrayList<>(failedUsers));
        }
    }

    public synchronized int getFailedRequestersCount() {
        return failedUsers.size();
    }
}
