/*
 * Serializable record of one zuid's failed attempts: the values it was created with, the latest
 * failure time, and a list of every recorded time as numeric strings. getFailureCount both counts
 * and prunes that list against a time window.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoginFailure implements Serializable {
    private String zuid;
    private String useCase;
    private String lastFailedAt;
    private long validity;
    private List<String> failedTimeList;

    private LoginFailure() { }

    /**
     * The list starts empty, so the time passed here is counted only after addLastFailedTime adds
     * it.
     */
    public LoginFailure(String zuid, String useCase, String failedTime, long validity) {
        this.lastFailedAt = failedTime;
        this.zuid = zuid;
        this.validity = validity;
        this.useCase = useCase;
        this.failedTimeList = new ArrayList<>();
    }

    public String getZuid() {
        return zuid;
    }

    public String getUseCase() {
        return useCase;
    }

    public String getLastFailedAt() {
        return lastFailedAt;
    }

    public long getValidity() {
        return validity;
    }

    public List<String> getFailedTimeList() {
        return failedTimeList;
    }

    public void addLastFailedTime(String failedTime) {
        this.failedTimeList.add(failedTime);
        this.lastFailedAt = failedTime;
    }

    /**
     * Both bounds are inclusive, and every entry outside them is removed from the list. For times
     * 100, 250 and 400 with a window of 200 to 500, the result is 2 and 100 is dropped. Any
     * non-numeric string throws NumberFormatException.
     */
    public long getFailureCount(String startTime, String endTime) {
        long count = 0L;
        long start = Long.parseLong(startTime);
        long end = Long.parseLong(endTime);
        Iterator<String> iterator = this.failedTimeList.iterator();
        while (iterator.hasNext()) {
            String failedTime = iterator.next();
            long failedAt = Long.parseLong(failedTime);
            if (failedAt >= start && failedAt <= end) {
                count++;
            } else {
                iterator.remove();
            }
        }
        return count;
    }
}
