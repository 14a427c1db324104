/*
 * Scheduled task that reads whether all base details should be pushed, then passes that flag with
 * the proxy settings to the METrack scheduler.
 */
package com.adventnet.zoho.db.onpremise.metrack;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.onpremise.metrack.util.METrackUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.me.tools.zcutil.METrack;

public class METrackSchedulerTask extends ZRTask
{
  public METrackSchedulerTask()
  {
  }

  @Override
  public void executeTask(TaskContext tc) throws Exception
  {
    // An unset property counts as true; ZROPDataHandler.setResponse stores false after each
    // response.
    boolean pushAllBaseDetails = Boolean.parseBoolean(ZDBUtil.getZdbSysProbValue("zrop.metrack.push.all.base.data","true"));
    METrack.ZCScheduler(METrackUtil.getProxyProps(),pushAllBaseDetails);
  }
}
