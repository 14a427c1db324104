/*
 * Keeps a record of failed attempts for each zuid in a persistable centralised cache, behind one
 * lazily created shared instance. addLastFailureAudit appends a failure time, the two getters read
 * the record back, and resetFailureAttempts drops the record.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.cache;

import com.adventnet.zoho.db.onpremise.distributedserver.cache.ZAOPCacheFactory;
import com.zoho.onprem.fw.pc.core.cache.PCCache;

import java.util.Optional;

public class LoginFailedCache {
    private final PCCache<String, LoginFailure> cacheDetailsMap = ZAOPCacheFactory
            .getOrCreatePersistableCentralisedCache("LOGIN_FAILURE_CACHE_DETAILS", String.class, LoginFailure.class);
    private static LoginFailedCache instance;

    public synchronized static LoginFailedCache getInstance() {
        if (instance == null) {
            instance = new LoginFailedCache();
        }
        return instance;
    }

    private LoginFailedCache() { }

    public synchronized void addLastFailureAudit(String usecase,String zuid, String failedTime, long validity) {
        // Usecase and validity are stored only when no record exists yet; an existing record keeps
        // its first values and only gains the new time.
        LoginFailure loginFailure = Optional.ofNullable(cacheDetailsMap.get(zuid)).orElse(new LoginFailure(zuid, usecase, failedTime, validity));
        loginFailure.addLastFailedTime(failedTime);
        // Writing the record back keeps the cache's copy in step with the appended time.
        cacheDetailsMap.put(zuid,loginFailure);
    }
    public void resetFailureAttempts(String zuid) {
        cacheDetailsMap.remove(zuid);
    }

    public String getLastFailedAuditTime(String zuid) {
        return Optional.ofNullable(cacheDetailsMap.get(zuid)).map(LoginFailure::getLastFailedAt).orElse(null);
    }

    public long getFailureAuditCount(String zuid,String startTime,String endTime) {
        // Returns -1 when the zuid has no record, so a caller can tell a missing or reset record
        // apart from zero failures in the window.
        return Optional.ofNullable(cacheDetailsMap.get(zuid))
                .map(loginFailure -> loginFailure.getFailureCount(startTime,endTime)).orElse(-1L);
    }

}
