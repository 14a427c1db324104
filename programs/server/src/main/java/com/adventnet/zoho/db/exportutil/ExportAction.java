/*
 * Struts action for admin database operations chosen by ZDBACTION after checking that the current
 * user is an admin. STOREDBASXML stores the database as XML and then writes a success line.
 * BACKUPDB streams a zip backup as a download and returns before that line. Any other action value
 * only writes the success line.
 */
package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ExportAction extends Action implements SQLQueryColConstants
{

  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    ZDBRequest req = new ZDBRequestHttpImpl(request);
 
    String action = req.getRequiredParam("ZDBACTION");
    // Non-admin callers are stopped here, before DBID is read.
    ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(ZDBSecurityAPI.getZUID());
    Long dbId = req.getRequiredLongParam("DBID");
 
    if(action.equals("STOREDBASXML")) {
      ZDBExportAPI.storeDBAsXML(dbId,request);
    }
 
    else if(action.equals("BACKUPDB")) {
      response.setContentType("application/x-zip-compressed");
      Object[] dbDetails = ZDBMetaDataAPI.getDBDetails(dbId,req);
      // The download name is the second element of the database details, made file-name friendly,
      // with .zip appended.
      String name = ZDBExportUtil.convertToFileNameFriendly((String)dbDetails[1])+".zip";
      response.setHeader("Content-Disposition", "attachement;filename=\""+name+"\"");
      ZDBExportAPI.backupCompleteDatabase(dbId,response.getOutputStream(),request);
      return null;
    }
 
    response.getWriter().println("Successfull created the DB");
    return null;
  }
}
