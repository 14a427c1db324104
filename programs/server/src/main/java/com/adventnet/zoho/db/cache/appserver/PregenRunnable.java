package com.adventnet.zoho.db.cache.appserver;

import com.zoho.reports.pregen.CacheGenerationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pregenerates the cached response of one job (cache key) from its stored request parameters; a
 * job that fails is dropped from the parameter map so that it is not tried again.
 */
public class PregenRunnable implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(PregenRunnable.class.getName());

    private final String key;
    private final String param;

    public PregenRunnable(String key, String param) {
        this.key = key;
        this.param = param;
    }

    @Override
    public void run() {
        try {
            CacheGenerationUtil.pregenerate(param);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Pregeneration failed for job " + key, e);
            ParamMapUtil.deleteFailedJobs(key);
        }
    }
}
