package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;

import org.json.JSONObject;

/** Books the one-time task that moves a user's data from the old default space to the new one. */
public class ZDBCopyDataToDefaultSpaceScheduler {
    private final Long zuId;
    private final Long oldSpace;
    private final Long newSpace;

    public ZDBCopyDataToDefaultSpaceScheduler(Long zuId, Long oldSpace, Long newSpace) {
        this.zuId = zuId;
        this.oldSpace = oldSpace;
        this.newSpace = newSpace;
    }

    /** The task runs as the user, after the delay in ms of the setting zdb.defaultspace.copy.delay (60000 by default). */
    public void schedule(ZDBRequest request) throws Exception {
        JSONObject params = new JSONObject();
        params.put("ZUID", zuId);
        params.put("OLDSPACE", oldSpace.toString());
        params.put("NEWSPACE", newSpace.toString());
        long millisecs = Long.parseLong(ZDBGlobalSettings.get("zdb.defaultspace.copy.delay", "60000"));
        ZDBSchedulerUtil.updateSchedule(params.toString(), "java.lang.String", ZDBSchedulerUtil.getOneTimeSchedulerName(millisecs), ZDBCopyDataToDefaultSpaceTask.COPY_DATA_TO_DEFAULT_SPACE_DETAILS, zuId);
    }
}
