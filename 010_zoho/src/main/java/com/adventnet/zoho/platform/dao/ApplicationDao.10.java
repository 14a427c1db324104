package com.adventnet.zoho.platform.dao;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.CreatorExceptionTag;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SendMailUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.creator.config.util.PropertiesUtil;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanBean;
import com.zoho.creator.pricing.UpdatePlanImpl;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data access helpers for users, scheduler task inputs, web apps, developers and evaluation
 * status; each method reads or writes the persistence picked from the zuid, space id or owner
 * passed in, or the default one when none is given.
 */
public class ApplicationDao
{
    private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());
 

 
    /**
     * Returns one Properties per active MyUsers row that also passes the email filter on
     * DataModelConstants.ZC_EMAIL_IDS, with keys name, zuid and isOnline set to "false"; a null
     * zuid reads from the default persistence.
     */
    public ArrayList  getMyUsers(Long loginUserZuid) throws Exception
    {
    	ArrayList<Properties> myUsers = new ArrayList<Properties>();
        Persistence pers = AppCreatorUtil.getPersistence();
        if( loginUserZuid != null ) {
        	pers = AppCreatorUtil.getPersistence(String.valueOf(loginUserZuid));
        }
        SelectQuery selQry = new SelectQueryImpl(new Table("MyUsers"));
        selQry.addSelectColumn(new Column("MyUsers","*"));
        Criteria cc = new Criteria(new Column("MyUsers","STATUS"),"Active",0);
        cc = cc.and(new Criteria(new Column("MyUsers","EMAIL_ID"),AppCreatorUtil.getPrimitiveStringArray(DataModelConstants.ZC_EMAIL_IDS),9));
        selQry.setCriteria(cc);
        DataObject dobj = pers.get(selQry);
        Iterator iterator = dobj.getRows("MyUsers");
        HashMap usersMap = new HashMap();
        // ulist gathers names with a trailing comma, e.g. "ann,bob,"; usersMap is keyed by name,
        // so a repeated name keeps only its last Properties in the map while both stay in the
        // returned list.
        String ulist = "";
        while(iterator.hasNext())
        {
            Row row = (Row)iterator.next();
            String username = (String)row.get("USER_NAME");
            Long userzuid = (Long)row.get("ZUID");
            Properties props = new Properties();
            props.setProperty("name", username);
            // zuid is stored as a Long through put, so getProperty("zuid") returns null; callers
            // must read it with get.
            props.put("zuid", userzuid);
            props.setProperty("isOnline", "false");
            usersMap.put(username, props);
            ulist+=(username+",");
            myUsers.add(props);
        }
        setOnlineStatus(ulist,usersMap);
        return myUsers;
    }
    
    public void setOnlineStatus(String ulist , Map usersMap) throws  Exception
    {
        boolean isChatEnabled = false;
        Hashtable usersStatus = new Hashtable();
        Enumeration keys = usersStatus.keys();
        while(keys.hasMoreElements())
        {
            String username = (String)keys.nextElement();
            Map userMap = (Map)usersMap.get(username);
            if(isChatEnabled)
            {
                userMap.put("isOnline", usersStatus.get(username));
            }
            else
            {
                userMap.put("isOnline",false);
            }
        }

    }
    
    
    /**
     * Writes one CHAR-typed variable row for the schedule; column 4 holds the value that
     * getTaskInputParamValue reads back.
     */
    public void addDefaultTaskInput(Long taskInputId,String varName, String varValue) throws Exception
    {
        Persistence pers = AppCreatorUtil.getPersistence();
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("Scheduler_Def_Task_Input");
        row.set(1,taskInputId);
        row.set(3,"CHAR");
        row.set(2,varName);
        row.set(4,varValue);
        dobj.addRow(row);
        pers.add(dobj);
    }
    /**
     * Changes only rows matching both schedule id and variable name; nothing is inserted when no
     * row matches.
     */
    public void updateDefaultTaskInput(Long taskInputId,String varName, String varValue) throws Exception
    {
        Criteria criteria = new Criteria(new Column("Scheduler_Def_Task_Input","SCHEDULE_ID"),taskInputId,0);
        criteria = criteria.and(new Criteria(new Column("Scheduler_Def_Task_Input","VARIABLE_NAME"),varName,0));
        UpdateQuery updateQuery = new UpdateQueryImpl("Scheduler_Def_Task_Input");
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("VARIABLE_VALUE",varValue);
        Persistence pers  = AppCreatorUtil.getPersistence();
        pers.update(updateQuery);
    }
    /**
     * The callback URL is stored first, so it persists even if the public app update below fails.
     */
    public void updateInstalledAppStatus(Long taskInputId,String newCallbackURL,ApplicationInfo origInfo,boolean isAppInstalled) throws Exception
    {
         this.updateDefaultTaskInput(taskInputId,"NEW_CALLBACKURL",newCallbackURL);
          if( isAppInstalled ) {
        	  // The count is raised on the caller's object before the lookup, so origInfo shows
        	  // the new count even when no public row exists and nothing is written.
        	  origInfo.setCount( origInfo.getCount() + 1 );
        	  DataObject pubDobj = getPublicAppDO( origInfo.getCanvasurl() );
        	  Row pubRow = pubDobj.getRow( "APPLICATION_INFO" );
        	  if( pubRow != null ) {
        		  pubRow.set( "INSTALL_COUNT", Integer.valueOf( origInfo.getCount() ) );
        		  pubRow.set( "AVG_RATING", Float.valueOf( origInfo.getRating() ) );
        		  pubDobj.updateRow( pubRow );
        		  // Only INSTALL_COUNT and AVG_RATING are changed, and they go to the "Public"
        		  // persistence, not the default one.
        		  AppCreatorUtil.getPersistence( "Public" ).update( pubDobj );
        	  }
          }
        
    }
    
    
    /**
     * Deletes every Scheduler_Task_Input row with this schedule id from the default persistence.
     */
    public void removeDefaultTaskInput(Long taskInputId) throws Exception
    {
        Criteria cr = new Criteria(new Column("Scheduler_Task_Input","SCHEDULE_ID"),taskInputId,0);
        AppCreatorUtil.getPersistence().delete(cr);
    }



    public String getTaskInputParamValue(Long taskInputId, String paramName) throws DataAccessException
    {
        return getTaskInputParamValue(taskInputId, paramName, null);
    }

    public String getTaskInputParamValue(Long taskInputId,String paramName, String sharedBy) throws DataAccessException
    {
        Criteria criteria = new Criteria(new Column("Scheduler_Def_Task_Input","SCHEDULE_ID"),taskInputId,0);
        criteria = criteria.and(new Criteria(new Column("Scheduler_Def_Task_Input","VARIABLE_NAME"),paramName,0));
        Persistence pers;
        // A non-null sharedBy reads the variable from that owner's persistence instead of the
        // default one.
        if(sharedBy != null)
        {
            pers = AppCreatorUtil.getPersistence(sharedBy);
        }
        else
        {
            pers = AppCreatorUtil.getPersistence();
        }
        DataObject dobj = pers.get("Scheduler_Def_Task_Input",criteria);
        // Column 4 is the one addDefaultTaskInput fills with the variable value.
        return (String)dobj.getFirstValue("Scheduler_Def_Task_Input",4);
    }
    
    public String getInstalledAppCallbackUrl(Long taskInputId) {
        
        return getInstalledAppCallbackUrl(taskInputId, null);
    }
    
       
    /**
     * Never throws; any failure is logged and a fixed string is returned instead of a URL.
     */
    public String getInstalledAppCallbackUrl(Long taskInputId, String sharedBy) {
        
        try
        {
            return getTaskInputParamValue(taskInputId, "NEW_CALLBACKURL", sharedBy);
        }
        catch(Exception e)
        {
            LOGGER.log( Level.SEVERE,"Exception", e);
            return "YET TO IMPLEMENT";
        }
    }
     
    public Row getWebAppRow(String callbackUrl) {
        
        return getWebAppRow(callbackUrl, null);
    }
        
    
    /**
     * Returns the WebApplication row whose LINK_NAME equals callbackUrl, or null when none matches
     * or the query fails; failures are only logged.
     */
    public Row getWebAppRow(String callbackUrl, String ownerZuid) {
        try {
            
            Persistence pers = null;
            if(ownerZuid == null)
            {
                pers = AppCreatorUtil.getPersistence();
            }
            else
            {
                pers = AppCreatorUtil.getPersistence(ownerZuid);
            }
            Table table = new Table("WebApplication");
            SelectQueryImpl selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(new Column("WebApplication", "LINK_NAME"), callbackUrl, 0);
            selectQuery.setCriteria(criteria);
            DataObject dobj = pers.get(selectQuery);
            return dobj.getRow("WebApplication");
        } catch (Exception e) {
            LOGGER.log( Level.SEVERE,"Exception", e);
        }
        return null;
    }
    
    /**
     * A developerID of -1 does nothing. Otherwise all reads and writes go to the developer's
     * default workspace when one exists, else to the space named by the developer id itself.
     */
    public void makeDeveloper(long developerID, String devName, boolean isDeveloper) throws Exception
    {
        if(developerID != -1)
        {
        	Long spaceID = developerID;
        	Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(developerID);
        	spaceID = (defaultWorkspace != null) ? defaultWorkspace : spaceID;
 
            Persistence per = AppCreatorUtil.getPersistence(String.valueOf(spaceID));
            UpdatePlanBean updatePlan = UpdatePlanImpl.getInstance(String.valueOf(spaceID));
            long maxNoOfApps = updatePlan.getMaxLimit(Limit.APPS);
            // Raise the app limit to at least 10 unless it is unlimited
            if (maxNoOfApps != -1 && maxNoOfApps < 10L) {
            	// For example a plan limit of 3 becomes 10, while 25 or -1 stays as it is.
            	updatePlan.updateZCUsageProMaxlimit(Limit.APPS.getLimitName(), 10L);
            }
            boolean isRowExists = true;
            DataObject developerDO = per.get("DEVELOPER_INFO",new Criteria(new Column("DEVELOPER_INFO","DEVELOPER_ID"),developerID,0));
            Row developerRow = developerDO.getRow("DEVELOPER_INFO");
            if(developerRow == null)
            {
                isRowExists = false;
                developerRow = new Row("DEVELOPER_INFO");
            }
            developerRow.set("DEVELOPER_ID",developerID);
            developerRow.set("DEVELOPER_NAME",devName);
            developerRow.set("ISDEVELOPER",isDeveloper);
            // REGISTERED_TIME is overwritten on every call, including updates of an existing
            // developer row.
            developerRow.set("REGISTERED_TIME",System.currentTimeMillis());
            // An existing row must go through updateRow and a new one through addRow before
            // per.update writes the change.
            if( isRowExists ) {
            	developerDO.updateRow(developerRow);
            } else {
            	developerDO.addRow(developerRow);
            }
            per.update(developerDO);
        }
    }

    /**
     * demousername may be a numeric zuid or a screen name: a number is turned into a screen name,
     * anything else is resolved to a zuid. Returns {ownerName, ownerCallbackUrl}, or {null, null}
     * when a lookup finds nothing or fails; errors are logged, not thrown.
     */
    public String[] getOwnerNameAndCallbackUrl(String demousername, String democallbackurl) throws Exception
    {
        Long demouserid = null;
        try {
            demouserid = Long.parseLong(demousername);
            demousername = Util.getScreenName( demouserid );
        } catch(NumberFormatException e) {
            demouserid = Util.getZUID(demousername);
        }
        String result[] = {null, null};
        
        try {
            ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(demouserid+"");
            DataObject dobj = pers.get("APPLICATION_INFO",new Criteria(new Column("APPLICATION_INFO","CALLBACK_URL"),democallbackurl,0));
            Row row = dobj.getRow("APPLICATION_INFO");
            if(row != null) {
                
                String ownername = (String)row.get("OWNERNAME");
                // String concatenation turns a null OWNER_ZUID into "null" rather than throwing
                // here.
                String ownerzuidStr = (Long)row.get("OWNER_ZUID")+"";
                
                SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
                selectquery.addSelectColumn(new Column("APPLICATION_INFO","*"));
                // The owner's app is found through the VERSION_INFO row naming this demo account
                // and demo link name, so the returned callback URL is the owner's, which can
                // differ from the demo one.
                selectquery.addJoin(new Join("APPLICATION_INFO","VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
                Criteria criteria = new Criteria(new Column("VERSION_INFO","DEMO_ACCOUNT_ID"),demouserid,0);
                criteria = criteria.and(new Criteria(new Column("VERSION_INFO","DEMO_LINK_NAME"),democallbackurl,0));
                selectquery.setCriteria(criteria);
                
                ReadOnlyPersistence owner_pers = AppCreatorUtil.getCachedPer(ownerzuidStr);
                DataObject owner_dobj = owner_pers.get(selectquery);
                Row owner_row = owner_dobj.getRow("APPLICATION_INFO");
                
                if( owner_row != null ) {
                    String callbackUrl = (String)owner_row.get("CALLBACK_URL");
                    result = new String[] {ownername, callbackUrl};
                }
            }
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Error : "+e);
        }
        
        return result;
    }

    /**
     * Sets status 5 on apps whose type is neither 0 nor 1 and whose callback URL has no
     * WebApplication row in the default cached persistence. Only the first info per URL is
     * tracked, so later infos sharing that URL are never marked. An empty list does nothing.
     */
    public void updateAppStatus(ArrayList<ApplicationInfo> infos) throws Exception
    {
       if( infos.size() > 0 ) {
            List<String> callbackUrls = new ArrayList<String>();
            HashMap<String,ApplicationInfo> urlsVsInfo = new HashMap<String,ApplicationInfo>();
            for( int i = 0; i < infos.size(); i++ )
            {
                ApplicationInfo info = infos.get(i);
                String callbackUrl = info.getCallbackUrl();
                if( info.getType() != 0 && info.getType() != 1 ) {
                    if( !callbackUrls.contains(callbackUrl) ) {
                        callbackUrls.add(callbackUrl);
                        urlsVsInfo.put(callbackUrl, info);
                    }
                }
            }
            ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer();
            DataObject dobj = pers.get("WebApplication",new Criteria(new Column("WebApplication","LINK_NAME"),callbackUrls.toArray(),8));
            Iterator<Row> iterator = dobj.getRows("WebApplication");
            while(iterator.hasNext()) {
                Row row = iterator.next();
                String callbackUrl = (String)row.get(7);
                // After this loop callbackUrls holds only the URLs with no WebApplication row.
                callbackUrls.remove(callbackUrl);
                urlsVsInfo.remove(callbackUrl);
            }
            // Apps whose web application no longer exists are marked with status 5
            for( int i = 0; i < callbackUrls.size(); i++ )
            {
                String callbackUrl = callbackUrls.get(i);
                ApplicationInfo info = urlsVsInfo.get(callbackUrl);
                info.setStatus(5);
            }
       }
    }
    
    /**
     * Returns without change when the user's web app row is missing or its EVALUATION_STATUS is 0.
     * info is loaded outside the try, so a failure there propagates without the diagnostic log
     * below.
     */
    public void setAppEvalulationPeriodExpired(String userzuidStr, Long userWebAppId, String ownerzuidStr, String callbackUrl, Float version, String ticket) throws Exception {
    	LOGGER.log(Level.SEVERE, "OLD_MARKETPLACE setAppEvalulationPeriodExpired");
        ApplicationInfo info = getAppInfoFromDB(ownerzuidStr,callbackUrl,null,version,false,false,false,false,true,null);
        try {
            Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
            DataObject dobj = pers.get("WebApplication",new Criteria(new Column("WebApplication","APPLICATION_ID"),userWebAppId,0));
            Row webAppRow = dobj.getRow("WebApplication");
            if (null == webAppRow || 0 == (int) webAppRow.get("EVALUATION_STATUS")) {
                return;
            }
            
            // An unparsable price is logged and treated as 0.0, which resets the status to 0
            // without mail. For example "4.99" gives status 2 plus a notice, "abc" gives 0, and a
            // negative price leaves the status as is while the row is still written.
            double price = 0.0;
            try {
                price = Double.parseDouble(info.getPrice());
            } catch (NumberFormatException ne) {
                LOGGER.log( Level.SEVERE,"Exception", ne);
            }
            
            if (price > 0.0) {
                webAppRow.set("EVALUATION_STATUS", Integer.valueOf(2));
                Long userzuid = Long.parseLong(userzuidStr);
                String userEmailId = AppCreatorUtil.getEmailFromZuid(userzuid);
                
                String mailSubject = "Your "  + webAppRow.get("APPLICATION_NAME")+"'s Evaluation Period has expired.";
                StringBuffer mailContent = new StringBuffer();
                String developerZoneUrl = "<a href=\"http://" + BusinessUtil.getRebrandValForKey("creatorservername")  + "/developer/#apprequests\">" + "Developer Zone" + "</a>";
                mailContent.append("Dear " + Util.getScreenName(userzuid) + ", <br><br>");
                mailContent.append(mailSubject + " Here after this application will not be active.\n<br><br>");
                mailContent.append("Check out your " + developerZoneUrl + " in Zoho Creator for more details.<br><br>");
                mailContent.append("Thanks, <br>");
                mailContent.append("Zoho Marketplace <br><br>");
                mailContent.append("<br>PS: This is a System generated email and please do not reply to this mail.");
                
                // The notice is sent before the row is saved, so a failing update still leaves the
                // user notified.
                SendMailUtil.sendUserNotificationMails(DataModelConstants.MAILAPIEMAIL_KEY, userEmailId, mailSubject, mailContent.toString(), "HTML", "Notification", null, "", "", false);
                
            } else if (price == 0.0) {
                webAppRow.set("EVALUATION_STATUS", Integer.valueOf(0));
            }
            
            dobj.updateRow(webAppRow);
            pers.update(dobj);
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            LOGGER.log(Level.SEVERE, "Error in setAppEvalulationPeriodExpired ", ex);
            // The diagnostic has its own catch so a failure while building it cannot replace the
            // original exception rethrown below.
            try {
                boolean isLocalServer  = PropertiesUtil.StaticResource.getIsDevSetup();
                String message = "Problem while updating app evalulation period expired status\n";
                message += "\nIs Local Server : "+isLocalServer;
                message += "\nCreator Host : "+DataModelConstants.ZC_SETUPNAME;
                message += "\n\nApplication Details:\n";
                message += "\nAppName : "+info.getAppName();
                message += "\nAppLinkName : "+info.getCallbackUrl();
                message += "\nOwnerName : "+ownerzuidStr;
                message += "\nUserName : "+userzuidStr;
                message += "\nUserAppId : "+userWebAppId;
                LOGGER.log(Level.SEVERE, CreatorExceptionTag.APP_EVALUATION_PERIOD_EXPIRATION_STATUS_UPDATION_ISSUE.toString()+" :: [Eval App Expired] Problem while updating app evalulation period expired status "+message,ex);
            } catch (Exception ee) {
                LOGGER.log(Level.SEVERE, "Error in setAppEvalulationPeriodExpired sendMail error :: userName : " +userzuidStr +" :: webAppId : "+ userWebAppId , ee);
            }
            throw ex;
        }
    }
    
    /**
     * Resets EVALUATION_STATUS to 0 in the user's persistence for every WebApplication whose link
     * name matches the CALLBACK_URL of a user app installed from ownerAppId. Returns true whenever
     * such an installed app exists, even if no WebApplication row matched.
     */
    public boolean checkAndUpdateExpiredApp(Long ownerAppId,Long ownerzuid,Long userzuid) throws Exception
    {
        boolean isUpdated = false;
        Persistence pers = AppCreatorUtil.getPersistence(userzuid+"");
        SelectQuery sql = new SelectQueryImpl(new Table("APP_INSTALLATION_INFO"));
        sql.addSelectColumn(new Column("APPLICATION_INFO","*"));
        sql.addJoin(new Join("APP_INSTALLATION_INFO","APPLICATION_INFO",new String[] {"USER_APP_ID"},new String[] {"APP_ID"},2));
        sql.setCriteria(new Criteria(new Column("APP_INSTALLATION_INFO","OWNER_APP_ID"),ownerAppId,0));
        DataObject appDO = pers.get(sql);
        List<String> linkNames = new ArrayList<String>();
        Iterator<Row> rows = appDO.getRows("APPLICATION_INFO");
        while(rows.hasNext())
        {
            Row row = rows.next();
            linkNames.add((String)row.get("CALLBACK_URL"));
        }
        if( linkNames.size() > 0 ) {
            isUpdated = true;
            UpdateQuery uq = new UpdateQueryImpl("WebApplication");
            uq.setCriteria(new Criteria(new Column("WebApplication","LINK_NAME"),linkNames.toArray(),8));
            uq.setUpdateColumn("EVALUATION_STATUS",0);
            pers.update(uq);
        }
        return isUpdated;
    }
}
