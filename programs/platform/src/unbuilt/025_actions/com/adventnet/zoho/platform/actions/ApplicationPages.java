/*
 * Exposes one ApplicationInfo instance as the XWork model, so the framework binds request
 * parameters onto it and pages read it through getModel.
 */
package com.adventnet.zoho.platform.actions;

import com.adventnet.zoho.platform.dao.ApplicationInfo;
import com.opensymphony.xwork2.ModelDriven;

import java.util.logging.Logger;

public class ApplicationPages extends ZohoAction implements ModelDriven<ApplicationInfo>{
	
  private ApplicationInfo info = new ApplicationInfo();
	
  protected static Logger logger = Logger.getLogger(ApplicationPages.class.getName());
	
  @Override
  public ApplicationInfo getModel() {
    return info;
  }
}
