/*
 * At startup, marks the node as distributed in the distribution config only on a cold start, then
 * always initializes Redis.
 */
package com.adventnet.zoho.db.onpremise.distributedserver;

import com.adventnet.zoho.db.onpremise.distributedserver.redis.ZAOPRedisInitializer;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.util.PCUtil;

public class DSInitializer {

    public static void initialize() throws Exception {
        if (PCUtil.isColdStart()) {
            PCAppDistribution.INSTANCE().updateDistributionConfig("/node/deployment/is_distributed", "true");
        }

        ZAOPRedisInitializer.initialize();
    }
}
