/*
 * Holds a single process-wide entity manager for ColDBWorkSpaceSize records, created once when the
 * class loads through the non-cacheable factory method. The static INSTANCE() accessor hands it
 * out, for example to the hourly size task.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config.metrics;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;

public class ColDBWorkspaceSizeManager {

    private final EntityManager<Long,ColDBWorkSpaceSize> metricManager;
    private static final ColDBWorkspaceSizeManager INSTANCE = new ColDBWorkspaceSizeManager();


    private ColDBWorkspaceSizeManager(){
        this.metricManager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(ColDBWorkSpaceSize.class);
    }

    public EntityManager<Long, ColDBWorkSpaceSize> getMetricManager(){
        return this.metricManager;
    }

    public static ColDBWorkspaceSizeManager INSTANCE(){
        return INSTANCE;
    }
}
