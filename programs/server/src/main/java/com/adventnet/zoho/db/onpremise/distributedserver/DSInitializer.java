/*
 * Prepares this node for distributed operation. On a cold start only, it marks the deployment as
 * distributed in the shared distribution config. On every call it then initializes Redis and
 * registers any missing pregen scheduler tasks.
 */
package com.adventnet.zoho.db.onpremise.distributedserver;

import com.adventnet.zoho.db.onpremise.distributedserver.redis.ZAOPRedisInitializer;
import com.adventnet.zoho.db.onpremise.server.pregen.OPPregenSchedulerUtil;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.util.PCUtil;

public class DSInitializer
{
    public static void initialize() throws Exception
    {
        if(PCUtil.isColdStart())
        {
            PCAppDistribution.INSTANCE().updateDistributionConfig("/node/deployment/is_distributed", "true");
        }
        ZAOPRedisInitializer.initialize();
        OPPregenSchedulerUtil.addPreGenTasksIfAbsent();
    }
}
