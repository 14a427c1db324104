/*
 * Action bean that holds an application name, file path, sharer, workspace owner and uploaded
 * schema files through setters and getters, plus an ordered workspace map and a fixed table of
 * form template numbers. Some pairs differ in name, so the value given to setWsOwner is read back
 * by getWorkspaceowner. The template table is static, shared by every instance and read-only once
 * the class is loaded.
 */
package com.adventnet.zoho.platform.actions;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public class CreateApplication extends ZohoAction {
	
  private String wsOwner;
	
  private String sharedBy;
	
  private Map workSpaceMap =new LinkedHashMap();
	
  private boolean isWorkSpace = false;
	
  private boolean isAjaxReq = false;
	
  private File[] appSchema = null;
	
  private String zcAppName = null;
	
  private String filePath = null;
	
  private static Logger logger = Logger.getLogger(CreateApplication.class.getName());
	
  /**
   * Keys match exactly and by case, so "Feedback" is found but "feedback" gives null; the 13
   * entries use each number from 0 to 12 once.
   */
  private static Map<String, Integer> formTemplateNos = new HashMap<String, Integer>();
	
	static {
		formTemplateNos.put("dvdcollectioncontact", 8);
		formTemplateNos.put("assettracker", 6);
		formTemplateNos.put("blooddonation", 10);
		formTemplateNos.put("bugtracker", 2);
		formTemplateNos.put("contact", 7);
		formTemplateNos.put("customersurvey", 11);
		formTemplateNos.put("Feedback", 0);
		formTemplateNos.put("Inventory", 5);
		formTemplateNos.put("jobapplicant", 1);
		formTemplateNos.put("Leads", 9);
		formTemplateNos.put("partyinvitation", 4);
		formTemplateNos.put("Registration", 12);
		formTemplateNos.put("todo", 3);
		// Wrapping comes after all puts, so callers of getFormTemplateNo get a view whose put
		// throws UnsupportedOperationException.
		formTemplateNos = Collections.unmodifiableMap(formTemplateNos);
	}
	
  public String getZCAPPNAME() {
    return zcAppName;
  }

	
  public void setZCAPPNAME(String zcAppName) {
    this.zcAppName = zcAppName;
  }

	
  public String getFILEPATH() {
    return filePath;
  }

	
  public void setFILEPATH(String fp) {
    this.filePath = fp;
  }

	
  public void setSharedBy(String sharedBy) {
    this.sharedBy = sharedBy;
  }

	
  public String getSharedBy() {
    return sharedBy;
  }

	
  public void setAppSchema(File[] appSchema) {
    this.appSchema = appSchema;
  }

	
  public File[] getAppSchema() {
    return appSchema;
  }

	
  public Map getWorkSpacesList() {
		
    return workSpaceMap;
  }
	
  public void setWsOwner(String wsOwner) {
    this.wsOwner = wsOwner;
  }
	
  public String getWorkspaceowner() {
    return wsOwner;
  }
	
  public boolean getIsWorkSpace() {
    return isWorkSpace;
  }

	
  public Map getFormTemplateNo() {
    return formTemplateNos;
  }

}
