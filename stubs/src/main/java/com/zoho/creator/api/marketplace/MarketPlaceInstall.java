// Stand-in for the app builder's installation task of a package from another space: plain, it restores the patch (the application's definition that ZohoCreatorBean.createPatch backed up) as a new application of the installing space (CLIENTSPACEID), named as the package's application in the sharing space (SHAREDBY, PACKAGEID).
package com.zoho.creator.api.marketplace;

import com.zoho.creator.scheduler.system.SystemScheduler;

public class MarketPlaceInstall extends com.zoho.creator.task.ZCSystemTask {
  @Override
  public void execute(SystemScheduler scheduler) {
    java.util.Map<String, String> inputs = new java.util.HashMap<>();
    scheduler.getTaskInput().forEachRemaining(input -> inputs.put(input.get("KEY"), input.get("VALUE")));
    try (java.io.InputStream patch = com.zoho.creator.file.CreatorFileAPI.getInstance().getFile("/patches/" + inputs.get("PATCHID") + ".json")) {
      String name = new com.adventnet.appcreator.bean.ZohoCreatorBean(inputs.get("SHAREDBY")).getApplication(Long.valueOf(inputs.get("PACKAGEID"))).getApplicationName();
      com.zoho.creator.dmo.util.BackupUtil.restoreApplication(null, inputs.get("CLIENTSPACEID"), patch, name, false, true, true, null, null);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
