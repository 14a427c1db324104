package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.scheduler.utils.CommonScheduleUtil;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationDao {

    private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());

    /**
     * Method to get the properties of an application which is a licensed application
     * in the user persistence
     *
     * @param   userzuidStr: userzuid of the application owner
     * @param   callbackUrl : callback Url of the application
     * @return  HashMap : containing owner application id, application name,
     *                    expire time, price, owner name
     * @throws  Exception 
     */
    public HashMap getEvaluationAppProperties(String userzuidStr,String callbackUrl) throws Exception {
        HashMap properties = new HashMap();
        // A non-numeric userzuidStr throws NumberFormatException before any query runs.
        Long userzuid = new Long(userzuidStr);
        Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
        SelectQuery sql = new SelectQueryImpl(new Table("WebApplication"));
        sql.addSelectColumn(new Column(null, "*"));
        
        // The owner filter sits in the join condition, so only this user's APPLICATION_INFO rows
        // take part.
        Criteria joinCriteria = new Criteria(new Column("WebApplication", "LINK_NAME"), new Column("APPLICATION_INFO", "CALLBACK_URL"), 0);
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), userzuid, 0));
        sql.addJoin(new Join("WebApplication","APPLICATION_INFO", joinCriteria,1));
        
        sql.addJoin(new Join("APPLICATION_INFO","APP_INSTALLATION_INFO",new String[]{"APP_ID"},new String[]{"USER_APP_ID"}, 1 ));
        sql.setCriteria(new Criteria(new Column("WebApplication","LINK_NAME"),callbackUrl,0));
        
        DataObject appDO = pers.get(sql);
        // If several installations match, only the first row is used.
        Row appInstallRow = appDO.getRow("APP_INSTALLATION_INFO");
        
        if(appInstallRow!=null){
            Row appInfoRow = appDO.getRow("APPLICATION_INFO",appInstallRow);
            String sharedBy = (String)appInstallRow.get("SHARED_BY");
            // A null SHARED_BY_ZUID becomes the string "null" here instead of failing.
            String sharedByZuidStr = (Long)appInstallRow.get("SHARED_BY_ZUID")+"";
            
            Long ownerAppId = (Long)appInstallRow.get("OWNER_APP_ID");
            Float version = (Float)appInstallRow.get("VERSION");
            
            SelectQuery versionQuery = new SelectQueryImpl(new Table("VERSION_INFO"));
            versionQuery.addSelectColumn(new Column("VERSION_INFO","*"));
            Criteria criteria = new Criteria(new Column("VERSION_INFO","APP_ID"),ownerAppId,0);
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO","VERSION"),new float[]{version,version},14 ));
            versionQuery.setCriteria(criteria);
            // Version details live in the sharing user's persistence, keyed by the owner's app id
            // and the installed version.
            Persistence ownerPers = AppCreatorUtil.getPersistence(sharedByZuidStr);
            DataObject versionDobj = ownerPers.get(versionQuery);
            Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
            
            // Properties are filled only for LICENSE_TYPE 2. A null LICENSE_TYPE fails on
            // unboxing.
            if(versionInfoRow != null && ((Integer)versionInfoRow.get("LICENSE_TYPE")) == 2){
                Integer evaluationPeriod = (Integer)versionInfoRow.get("EVALUATION_PERIOD");
                String price = (String)versionInfoRow.get("PRICE");
                Long createdTime = (Long)appInfoRow.get("CREATEDTIME");
                // The evaluation period is in days and is turned into milliseconds. The 24L makes
                // the product long: 30 days is 30 × 86,400,000 = 2,592,000,000 ms, which is more
                // than Integer.MAX_VALUE (2,147,483,647) and would overflow in int arithmetic.
                Long expireTime = createdTime + (evaluationPeriod*24L*60*60*1000);
                properties.put("expireTime", expireTime);
                properties.put("price",price);
                properties.put("ownerAppId", ownerAppId);
                properties.put("ownername",sharedBy);

                // Uses the JVM default locale and time zone, so the same expireTime can print
                // differently on different servers.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
                properties.put("expireson",sdf.format(new Date(expireTime)));
                // The app name is read by column position 2. Reordering WebApplication columns
                // changes what is stored under "appname".
                properties.put("appname",appDO.getRow("WebApplication",appInfoRow).get(2));
            }
        }
        // Empty when no installation row matched or the version is not of license type 2.
        return properties;
    }

    /**
     * Method to get the properties of an application from the user persistence
     * 
     * @param   appID        : application id
     * @param   ownerzuidStr : owner of the application
     * @return  HashMap      : containing all the properties
     * @throws  DataAccessException
     */ 
    public HashMap getAppProperties(Long appID, String ownerzuidStr) throws DataAccessException {
        HashMap properties = new HashMap();
        try {
            Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
            SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_INFO_PROPERTIES"));
            sql.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), appID, 0);
            sql.setCriteria(criteria);
            DataObject appPropDO = pers.get(sql);
            if (appPropDO != null) {
                Iterator<Row> iter = appPropDO.getRows("APPLICATION_INFO_PROPERTIES");
                while (iter.hasNext()) {
                    Row appPropRow = iter.next();
                    String propName = (String) appPropRow.get("PROP_NAME");
                    String propValue = (String) appPropRow.get("PROP_VALUE");
                    // A repeated PROP_NAME keeps the value of the last row read. With no rows the
                    // map is empty.
                    properties.put(propName, propValue);
                }
            }
        } catch (Exception e) {
            // Any failure, including lookup of the persistence, is wrapped as DataAccessException.
            throw new DataAccessException(e);
        }
        return properties;
    }

    /**
     * Method to get the properties of an application from the user persistence
     * 
     * @param   cr           : criteria for match from APPLICATION_INFO_PROPERTIES table
     * @param   ownerzuidStr : owner of the application
     * @return  HashMap      : containing all the properties
     * @throws  DataAccessException 
     */
    public HashMap getAppProperties(Criteria cr, String ownerzuidStr) throws DataAccessException {
        HashMap properties = new HashMap();
        try {
            Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
            SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_INFO_PROPERTIES"));
            sql.addSelectColumn(new Column(null, "*"));
            sql.setCriteria(cr);
            DataObject appPropDO = pers.get(sql);
            if (appPropDO != null) {
                Iterator<Row> iter = appPropDO.getRows("APPLICATION_INFO_PROPERTIES");
                while (iter.hasNext()) {
                    Row appPropRow = iter.next();
                    String propName = (String) appPropRow.get("PROP_NAME");
                    String propValue = (String) appPropRow.get("PROP_VALUE");
                    properties.put(propName, propValue);
                }
            }
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
        return properties;
    }

    public void setTagsFromDB(ApplicationInfo info) throws DataAccessException {
        String tags = "";
        try {
            Persistence pers = AppCreatorUtil.getPersistence(info.getOwnerzuid() + "");
            Criteria tagCriteria = new Criteria(new Column("APPLICATION_TAGS", "APP_ID"), Long.valueOf(info.getAppId()), 0);
            DataObject dobj = pers.get("APPLICATION_TAGS", tagCriteria);
            Iterator<Row> tagsItr = dobj.getRows("APPLICATION_TAGS");
            while (tagsItr.hasNext()) {
                tags += "," + tagsItr.next().get("TAG");
            }
            if (tags.length() > 0) {
                // Drops the leading comma: tags "a" and "b" build ",a,b" and become "a,b". With no
                // tags, info keeps whatever tags it already had.
                tags = tags.substring(1);
                info.setTags(tags);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            // The cause is only printed; the thrown exception carries no cause.
            throw new DataAccessException();
        }
    }

    public void changeStatus(ApplicationInfo appInfo, int status, boolean isInternal) throws Exception {
        try {
            Persistence ownerPers = AppCreatorUtil.getPersistence(appInfo.getOwnerzuid() + "");
            SelectQuery sq = new SelectQueryImpl(new Table("APPLICATION_INFO"));
            sq.addSelectColumn(new Column(null, "*"));
            sq.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            Criteria cri = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), appInfo.getCanvasurl(), 0);
            sq.setCriteria(cri);
            // Sorting by VERSION descending and taking one row means versionRow is always the
            // highest version of the app with this canvas URL.
            sq.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
            sq.setRange(new Range(0, 1));
            DataObject dobj = ownerPers.get(sq);
            Row appInfoRow = dobj.getRow("APPLICATION_INFO");
            Row versionRow = dobj.getRow("VERSION_INFO", appInfoRow);
            if (appInfoRow != null) {
                // Status 1 sets the app global and its latest version to status 0, first in the
                // owner's persistence and then in the public copy.
                if (status == 1 && isInternal) {
                    boolean global = true;
                    appInfoRow.set("GLOBALAPP", Boolean.valueOf(global));
                    appInfoRow.set("STATUS", Integer.valueOf(status));
                    dobj.updateRow(appInfoRow);
                    versionRow.set("STATUS", Integer.valueOf(0));
                    dobj.updateRow(versionRow);
                    ownerPers.update(dobj);
                    appInfo.setStatus(status);
                    appInfo.setGlobal(global);
                    // appInfo is refreshed from the latest version row and the stored tags, so
                    // callers see the values just written.
                    appInfo.setVersion((Float) versionRow.get("VERSION"));
                    appInfo.setLicenseType((Integer) versionRow.get("LICENSE_TYPE"));
                    appInfo.setPrice((String) versionRow.get("PRICE"));
                    this.setTagsFromDB(appInfo);

                    //public persistence
                    Persistence publicPers = AppCreatorUtil.getPersistence("Public");
                    Row publicInfoRow = this.getPublicAppRow(appInfo.getCanvasurl());
                    DataObject publicDobj = publicPers.get("APPLICATION_INFO", publicInfoRow);
                    publicInfoRow.set("GLOBALAPP", Boolean.valueOf(global));
                    publicInfoRow.set("STATUS", Integer.valueOf(status));
                    publicDobj.updateRow(publicInfoRow);
                    publicPers.update(publicDobj);

                    // The public copy has its own APP_ID, so its version rows are found through
                    // the public row's APP_ID and not the owner's.
                    Criteria publicVersionCrit = new Criteria(new Column("VERSION_INFO", "APP_ID"), publicInfoRow.get("APP_ID"), 0);
                    publicDobj = publicPers.get("VERSION_INFO", publicVersionCrit);
                    // Only the first version row of the public copy is updated.
                    Row publicVersionRow = publicDobj.getRow("VERSION_INFO");
                    publicVersionRow.set("STATUS", Integer.valueOf(0));
                    publicDobj.updateRow(publicVersionRow);
                    publicPers.update(publicDobj);

                }else if(status == 7){
                    boolean global = false;
                    appInfoRow.set("GLOBALAPP", Boolean.valueOf(global));
                    appInfoRow.set("STATUS", Integer.valueOf(status));
                    dobj.updateRow(appInfoRow);
                    versionRow.set("STATUS", Integer.valueOf(1));
                    dobj.updateRow(versionRow);
                    ownerPers.update(dobj);                    
                    ownerPers.update(dobj);
                    appInfo.setStatus(status);
                    appInfo.setGlobal(global);
                    AppPublish publish = AppPublish.getInstance();
                    publish.addUpdatePublicInfos(appInfo,versionRow);
                }else if(status == 8){
                    boolean global = false;
                    appInfoRow.set("GLOBALAPP", Boolean.valueOf(global));
                    appInfoRow.set("STATUS", Integer.valueOf(status));
                    dobj.updateRow(appInfoRow);
                    versionRow.set("STATUS", Integer.valueOf(2));
                    dobj.updateRow(versionRow);
                    ownerPers.update(dobj);
                    ownerPers.update(dobj);
                    Row pubRow = getPublicAppRow(appInfo.getCanvasurl());
                    if(pubRow!=null){
                        Persistence publicPers = AppCreatorUtil.getPersistence("Public");
                        publicPers.delete(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("VERSION_INFO", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("APPLICATION_TAGS", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), pubRow.get("APP_ID"), 0));
                    }
                }else if(status == 5 && (appInfo.getStatus() == 7 || appInfo.getStatus() == 8)){

                    long appId = (Long)appInfoRow.get("APP_ID");
                    ownerPers.delete(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), appId, 0));
                    ownerPers.delete(new Criteria(new Column("VERSION_INFO", "APP_ID"), appId, 0));
                    ownerPers.delete(new Criteria(new Column("APPLICATION_TAGS", "APP_ID"), appInfoRow.get("APP_ID"), 0));
                    ownerPers.delete(new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), appInfoRow.get("APP_ID"), 0));
                    ownerPers.delete(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), appInfoRow.get("APP_ID"), 0));

                    Row pubRow = getPublicAppRow(appInfo.getCanvasurl());
                    if(pubRow!=null){
                        Persistence publicPers = AppCreatorUtil.getPersistence("Public");
                        publicPers.delete(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("VERSION_INFO", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("APPLICATION_TAGS", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), pubRow.get("APP_ID"), 0));
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            // The thrown Exception has no message or cause; details appear only in the printed
            // stack trace.
            throw new Exception();
        }
    }   
    
    /**
     * Runs only for the one owner and callback URL pair named below, and only for paid users. It
     * enables every scheduled event of the application. Errors are logged and swallowed so the
     * caller goes on.
     */
    public void handleSpecialApplications(HashMap map, ApplicationInfo info){
        try{
            String appName = (String)map.get("CALLBACKURL");
            // The USERNAME entry is used as the login user's zuid for both the paid check and the
            // persistence lookup.
            String loginUserZuid = (String)map.get("USERNAME");
            Long appId = info.getWebAppId();
            String appOwner = info.getOwnername();
            
            if("exampleowner".equals(appOwner) && "apitite".equals(appName)){
                boolean isPaidUser = BusinessUtil.isPaidUser(loginUserZuid);
                if(isPaidUser){
                    Persistence pers = AppCreatorUtil.getPersistence(loginUserZuid);
                    Criteria criteria = new Criteria(new Column("ZC_Event","APPLICATION_ID"),appId,0);
                    SelectQuery sql = new SelectQueryImpl(new Table("ZC_Event"));
                    sql.addSelectColumn(new Column("ZC_Event","*"));
                    sql.setCriteria(criteria);
                    DataObject dobj = pers.get(sql);
                    Iterator<Row> iter = dobj.getRows("ZC_Event");
                    while(iter.hasNext()){
                        Row eventRow = iter.next();
                        Long eventID = (Long)eventRow.get("EVENT_ID");
                        CommonScheduleUtil.enableEvent(eventID);
                    }                    
                }
            }
        }catch(Exception exp){
            LOGGER.log(Level.SEVERE, " Problem while handling special applications ::: ",exp);
        }
    }
    
    /**
     * Returns the counterpart app's WebApplication row through installations between sharedByZuid
     * and itself.
     */
    public Row getDevelopmentOrProdcutionAppRow(Long appid, Long sharedByZuid,boolean isProdApp)throws Exception{
        String ALIAS = "Ref";
        Persistence pers = AppCreatorUtil.getPersistence(""+sharedByZuid);
        SelectQuery sql = new SelectQueryImpl(new Table("WebApplication"));
        // Only the aliased columns are selected, so the result carries the counterpart's
        // WebApplication row and not the one looked up by appid.
        sql.addSelectColumn(new Column(ALIAS+"WebApplication","*"));
        
        Join j1 = new Join("WebApplication","APPLICATION_INFO",new String[]{"LINK_NAME"},new String[]{"CALLBACK_URL"},2);
        sql.addJoin(j1);
        
        if(isProdApp){
            Join j2 = new Join("APPLICATION_INFO","APP_INSTALLATION_INFO",new String[]{"APP_ID"},new String[]{"OWNER_APP_ID"},2);
            sql.addJoin(j2);
            
            // The second APPLICATION_INFO and WebApplication are aliased with the "Ref" prefix.
            // For a production app the walk goes from the owner app through OWNER_APP_ID to the
            // installed copy at USER_APP_ID. The else branch walks the other way.
            Join j3 = new Join("APP_INSTALLATION_INFO","APPLICATION_INFO",new String[]{"USER_APP_ID"},new String[]{"APP_ID"},
                                    "APP_INSTALLATION_INFO",ALIAS+"APPLICATION_INFO",2);
            sql.addJoin(j3);
        }else{
            Join j2 = new Join("APPLICATION_INFO","APP_INSTALLATION_INFO",new String[]{"APP_ID"},new String[]{"USER_APP_ID"},2);
            sql.addJoin(j2);

            Join j3 = new Join("APP_INSTALLATION_INFO","APPLICATION_INFO",new String[]{"OWNER_APP_ID"},new String[]{"APP_ID"},
                                    "APP_INSTALLATION_INFO",ALIAS+"APPLICATION_INFO",2);
            
            sql.addJoin(j3);
        }
        
        Join j4 = new Join(ALIAS+"APPLICATION_INFO","WebApplication",new String[]{"CALLBACK_URL"},
                                    new String[]{"LINK_NAME"},ALIAS+"APPLICATION_INFO",ALIAS+"WebApplication",2);
        sql.addJoin(j4);
        
        Criteria cr = new Criteria(new Column("WebApplication","APPLICATION_ID"),appid,0);
        // Both SHARED_BY_ZUID and SHARED_TO_ZUID must equal sharedByZuid, so only installations a
        // user shared with themselves match.
        cr = cr.and(new Criteria(new Column("APP_INSTALLATION_INFO","SHARED_BY_ZUID"),sharedByZuid,0));
        cr = cr.and(new Criteria(new Column("APP_INSTALLATION_INFO","SHARED_TO_ZUID"),sharedByZuid,0));
        sql.setCriteria(cr);
        
        DataObject dobj = pers.get(sql);
        return dobj.getRow(ALIAS+"WebApplication");
    }
    
    /**
     * Reads the default persistence. With no patchTaskID property the patch counts as completed.
     * Otherwise it counts as completed unless the patch status is null.
     */
    public boolean isApplyPatchCompletedForProductionApp(Long appid)throws Exception{
        boolean applyPatchCompleted = true;
        Criteria cr = new Criteria(new Column("APPLICATION_INFO_PROPERTIES","APP_ID"),appid,0);
        cr = cr.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES","PROP_NAME"),"patchTaskID",0));
        DataObject dobj = AppCreatorUtil.getPersistence().get("APPLICATION_INFO_PROPERTIES", cr);
        Row appInfoProp = dobj.getRow("APPLICATION_INFO_PROPERTIES");
        if(appInfoProp != null){
            String taskID = (String)appInfoProp.get("PROP_VALUE");
            Patch patch = Patch.getInstance();
            // The stored task id must be numeric, or parseLong throws NumberFormatException.
            String status = patch.getPatchStatus(Long.parseLong(taskID));
            if(status == null)
                applyPatchCompleted = false;
        }
        return applyPatchCompleted;
    }
    
    /**
     * A null zuid queries the default persistence. Returns true when at least one row has this
     * property name for the app.
     */
    public boolean isPropertyPresent(String zuid,Long appid,String propName)throws Exception{
        Persistence pers =null;
        if(zuid != null)
            pers = AppCreatorUtil.getPersistence(zuid);
        else
            pers = AppCreatorUtil.getPersistence();
        Criteria cr = new Criteria(new Column("APPLICATION_INFO_PROPERTIES","APP_ID"),appid,0);
        cr = cr.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES","PROP_NAME"),propName,0));
        DataObject dobj = pers.get("APPLICATION_INFO_PROPERTIES", cr);
        Row appInfoProp = dobj.getRow("APPLICATION_INFO_PROPERTIES");
        if(appInfoProp != null){
            return true;
        }
        return false;
    }

}
