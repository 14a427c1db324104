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

/**
 * Data access for marketplace application rows, spread across owner, installing-user, default and
 * "Public" persistences.
 */
public class ApplicationDao
{
	/**
	 * Every public method logs its entry at SEVERE level through this logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());
	/**
	* Returns App properties map for Evaluation Apps.
	* Properties Map contains expireTime, Price and ownername
	* @param userzuidStr
	* @param callbackUrl
	* @return the evaluation properties, empty if the app is not an evaluation app
	* @throws Exception
	*/
	public HashMap getEvaluationAppProperties(String userzuidStr, String callbackUrl) throws Exception
	{
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] ApplicationDao getEvaluationAppProperties");
		HashMap properties = new HashMap();
		// A non-numeric userzuidStr throws NumberFormatException before any query runs.
		Long userzuid = new Long(userzuidStr);
		Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
		SelectQuery sql = new SelectQueryImpl(new Table("WebApplication"));
		sql.addSelectColumn(new Column(null, "*"));
		// The owner check sits in the join condition, so only APPLICATION_INFO rows owned by
		// userzuid attach to the WebApplication row.
		Criteria joinCriteria = new Criteria(new Column("WebApplication", "LINK_NAME"),new Column("APPLICATION_INFO", "CALLBACK_URL"), 0);
		joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), userzuid, 0));
		sql.addJoin(new Join("WebApplication", "APPLICATION_INFO", joinCriteria, 1));
		sql.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[] {"APP_ID"}, new String[] {"USER_APP_ID"}, 1));
		sql.setCriteria(new Criteria(new Column("WebApplication", "LINK_NAME"), callbackUrl, 0));
		DataObject appDO = pers.get(sql);
		// Only the first installation row is used. Without one, the method returns an empty map.
		Row appInstallRow = appDO.getRow("APP_INSTALLATION_INFO");
		if(appInstallRow!=null)
		{
			Row appInfoRow = appDO.getRow("APPLICATION_INFO",appInstallRow);
			String sharedBy = (String) appInstallRow.get("SHARED_BY");
			// String concatenation turns a null SHARED_BY_ZUID into the text "null", which is then
			// passed on as a zuid.
			String sharedByZuidStr = ""+(Long) appInstallRow.get("SHARED_BY_ZUID");
			Long ownerAppId = (Long) appInstallRow.get("OWNER_APP_ID");
			Float version = (Float) appInstallRow.get("VERSION");
			SelectQuery versionQuery = new SelectQueryImpl(new Table("VERSION_INFO"));
			versionQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
			Criteria criteria = new Criteria(new Column("VERSION_INFO", "APP_ID"), ownerAppId, 0);
			// Both bounds are the installed version, so the range criteria below matches only that
			// version of the owner's app.
			float[] betVals = new float[] {version, version};
			criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), betVals, 14));
			versionQuery.setCriteria(criteria);
			// The version row lives in the sharer's persistence, not the installing user's, so it
			// is looked up with SHARED_BY_ZUID.
			Persistence ownerPers = AppCreatorUtil.getPersistence(sharedByZuidStr);
			DataObject versionDobj = ownerPers.get(versionQuery);
			Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
			if(versionInfoRow!=null)
			{
				// License type 2 marks an evaluation app
				if(((Integer)versionInfoRow.get("LICENSE_TYPE")).intValue()==2)
				{
					Integer evaluationPeriod = (Integer)versionInfoRow.get("EVALUATION_PERIOD");
					String price= (String) versionInfoRow.get("PRICE");
					Long createdTime = (Long) appInfoRow.get("CREATEDTIME");
					// Days are turned into milliseconds in long arithmetic because 24L promotes
					// the product. For example, 30 days is 2,592,000,000 ms, which would overflow
					// an int (max 2,147,483,647).
					Long expireTime = createdTime + (evaluationPeriod.intValue()*24L*60*60*1000);
					properties.put("expireTime", expireTime);
					properties.put("price", price);
					properties.put("ownerAppId", ownerAppId);
					properties.put("ownername", sharedBy);
					SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
					properties.put("expireson", sdf.format(new Date(expireTime.longValue())));
					properties.put("appname", appDO.getRow("WebApplication",appInfoRow).get(2));
				}
			}
		}
		// The map stays empty when there is no install row, no matching version row, or the
		// license type is not 2.
		return properties;
	}
	
	/**
	 * Returns App Properties map of given App.
	 * @param appID
	 * @param ownerzuidStr
	 * @return property names mapped to their values
	 * @throws DataAccessException
	 */
	public HashMap getAppProperties(Long appID, String ownerzuidStr) throws DataAccessException
	{
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] ApplicationDao getAppProperties");
		HashMap properties = new HashMap();
		try {
			Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
			SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_INFO_PROPERTIES"));
			sql.addSelectColumn(new Column(null, "*"));
			Criteria criteria = new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), appID, 0);
			sql.setCriteria(criteria);
			DataObject appPropDO = pers.get(sql);
			if(appPropDO!=null)
			{
				Iterator<Row> iter  = appPropDO.getRows("APPLICATION_INFO_PROPERTIES");
				while(iter.hasNext())
				{
					Row appPropRow = iter.next();
					String propName = (String)appPropRow.get("PROP_NAME");
					String propValue = (String)appPropRow.get("PROP_VALUE");
					// If a property name repeats, the value from the later row replaces the
					// earlier one. An app with no properties gives an empty map.
					properties.put(propName, propValue);
				}
			}
			return properties;
		} catch (Exception e) {
		  throw new DataAccessException(e);
		}
	}
	
	/**
	 * Returns App properties map for given App Criteria.
	 * @param cr
	 * @param ownerzuidStr
	 * @return property names mapped to their values
	 * @throws DataAccessException
	 */
	public HashMap getAppProperties(Criteria cr,String ownerzuidStr) throws DataAccessException
	{
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppProperties");
		HashMap properties = new HashMap();
		try {
			Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
			SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_INFO_PROPERTIES"));
			sql.addSelectColumn(new Column(null, "*"));
			// The caller's criteria decides which rows are read. If it matches several apps, their
			// properties merge into one map keyed by name.
			sql.setCriteria(cr);
			DataObject appPropDO = pers.get(sql);
			if(appPropDO!=null)
			{
				Iterator<Row> iter  = appPropDO.getRows("APPLICATION_INFO_PROPERTIES");
				while(iter.hasNext())
				{
					Row appPropRow = iter.next();
					String propName = (String)appPropRow.get("PROP_NAME");
					String propValue = (String)appPropRow.get("PROP_VALUE");
					properties.put(propName, propValue);
				}
			}
			return properties;
		} catch (Exception e) {
		  throw new DataAccessException(e);
		}
	}
	/**
	 * Sets ApplicationInfo object tags field with exact DB data.
	 * @param info
	 * @throws DataAccessException
	 */
	public void setTagsFromDB(ApplicationInfo info) throws DataAccessException{
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao setTagsFromDB");
	    String tags = "";
		try{
     		Persistence pers = AppCreatorUtil.getPersistence(""+info.getOwnerzuid());
			Criteria tagCriteria = new Criteria(new Column("APPLICATION_TAGS", "APP_ID"), Long.valueOf(info.getAppId()),0);	
			DataObject dobj = pers.get("APPLICATION_TAGS", tagCriteria);
			Iterator<Row> tagsItr = dobj.getRows("APPLICATION_TAGS");
			while(tagsItr.hasNext()){
				tags = tags + "," + tagsItr.next().get("TAG");
			}
			// Each tag is prefixed with a comma, so the first character is dropped. For example,
			// tags a and b build ",a,b", which becomes "a,b". With no tags, info keeps whatever
			// tags it already had.
			if(tags.length() > 0){
				tags = tags.substring(1); 
				info.setTags(tags); 
			}
		}
		catch (Exception exp) {
			exp.printStackTrace();
			throw new DataAccessException();
		}	
	}
	/** 
	 * Changes the status of WebApplication in the DB.
	 * @param appInfo
	 * @param status
	 * @param isInternal
	 * @throws Exception
	 */
	public void changeStatus(ApplicationInfo appInfo, int status, boolean isInternal) throws Exception{
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao changeStatus");
		try{
			Persistence ownerPers = AppCreatorUtil.getPersistence(""+appInfo.getOwnerzuid());
			Persistence publicPers;
			DataObject publicDobj;
			
			SelectQuery sq = new SelectQueryImpl(new Table("APPLICATION_INFO"));
			sq.addSelectColumn(new Column(null, "*"));
			sq.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
			Criteria cri = new Criteria(new Column("APPLICATION_INFO","CANVAS_URL"),appInfo.getCanvasurl(),0);
			sq.setCriteria(cri);
			// Sorting by VERSION descending with a one-row range keeps only the highest version
			// joined to the application.
			sq.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
			sq.setRange(new Range(0, 1));
			DataObject dobj = ownerPers.get(sq);
			Row appInfoRow = dobj.getRow("APPLICATION_INFO");
			Row versionRow = dobj.getRow("VERSION_INFO", appInfoRow);
			
			// If no application matches the canvas URL, nothing is changed. Status values other
			// than the branches below are also ignored.
			if(appInfoRow!=null){				
				// Status 1 takes effect only for internal calls. It marks the app global, sets the
				// latest version's status to 0, and copies version, license type, price and tags
				// into appInfo.
				if(status == 1 && isInternal){
					boolean global = Boolean.TRUE;
					appInfoRow.set("GLOBALAPP", Boolean.valueOf(global));
					appInfoRow.set("STATUS", Integer.valueOf(status));
					dobj.updateRow(appInfoRow);
					versionRow.set("STATUS", Integer.valueOf(0));
					dobj.updateRow(versionRow);
					// Owner rows are updated before any public row is touched.
					ownerPers.update(dobj);
					appInfo.setStatus(status);
					appInfo.setGlobal(global);
					appInfo.setVersion((Float)versionRow.get("VERSION"));
					appInfo.setLicenseType((Integer)versionRow.get("LICENSE_TYPE"));
					appInfo.setPrice((String)versionRow.get("PRICE"));
					// Set tags from DB.
					setTagsFromDB(appInfo);

					// Mirror the new status into the public application row
					publicPers = AppCreatorUtil.getPersistence("Public");
					Row publicInfoRow = getPublicAppRow(appInfo.getCanvasurl());
					publicDobj = publicPers.get("APPLICATION_INFO", publicInfoRow);
					publicInfoRow.set("GLOBALAPP", Boolean.valueOf(global));
					publicInfoRow.set("STATUS", Integer.valueOf(status));
					publicDobj.updateRow(publicInfoRow);
					publicPers.update(publicDobj);

					// Retrieving version row from version table after successful update in application info
					Criteria publicVersionCrit = new Criteria(new Column("VERSION_INFO","APP_ID"),publicInfoRow.get("APP_ID"),0);
					// The public version row is looked up again by the public APP_ID, and only the
					// first VERSION_INFO row found is set to status 0.
					publicDobj = publicPers.get("VERSION_INFO",publicVersionCrit);
					Row publicVersionRow = publicDobj.getRow("VERSION_INFO");
					publicVersionRow.set("STATUS", Integer.valueOf(0));
					publicDobj.updateRow(publicVersionRow);
					publicPers.update(publicDobj);
				} 
				else if(status == 7){
					boolean global = Boolean.FALSE;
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
					publish.addUpdatePublicInfos(appInfo, versionRow);
				}else if(status == 8){
					boolean global = Boolean.FALSE;
					appInfoRow.set("GLOBALAPP", Boolean.valueOf(global));
					appInfoRow.set("STATUS", Integer.valueOf(status));
					dobj.updateRow(appInfoRow);
					versionRow.set("STATUS", Integer.valueOf(2));
					dobj.updateRow(versionRow);
					ownerPers.update(dobj);
					ownerPers.update(dobj);
					// Remove the public copy of the application
					Row pubRow = getPublicAppRow(appInfo.getCanvasurl());
					if(pubRow!=null){
						publicPers = AppCreatorUtil.getPersistence("Public");
						publicPers.delete(new Criteria(new Column("APPLICATION_INFO","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("VERSION_INFO","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("APPLICATION_TAGS","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("APPLICATION_RATINGS","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("APPLICATION_INFO_PROPERTIES","APP_ID"), pubRow.get("APP_ID"),0));
					}
				}
				else if(status == 5 && (appInfo.getStatus()==7 || appInfo.getStatus()==8)){
					long appId = ((Long) appInfoRow.get("APP_ID")).longValue();
					ownerPers.delete(new Criteria(new Column("APPLICATION_INFO","APP_ID"), Long.valueOf(appId),0));
					ownerPers.delete(new Criteria(new Column("VERSION_INFO","APP_ID"), Long.valueOf(appId),0));
					ownerPers.delete(new Criteria(new Column("APPLICATION_TAGS","APP_ID"), appInfoRow.get("APP_ID"),0));
					ownerPers.delete(new Criteria(new Column("APPLICATION_RATINGS","APP_ID"), appInfoRow.get("APP_ID"),0));
					ownerPers.delete(new Criteria(new Column("APPLICATION_INFO_PROPERTIES","APP_ID"), appInfoRow.get("APP_ID"),0));
					Row pubRow = getPublicAppRow(appInfo.getCanvasurl());
					if(pubRow!=null){
						publicPers = AppCreatorUtil.getPersistence("Public");
						publicPers.delete(new Criteria(new Column("APPLICATION_INFO","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("VERSION_INFO","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("APPLICATION_TAGS","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("APPLICATION_RATINGS","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("APPLICATION_INFO_PROPERTIES","APP_ID"), pubRow.get("APP_ID"),0));
					}
				}
			}
		} catch (Exception exp){
			exp.printStackTrace();
			throw new Exception();
		}
	}
	/**
	 * Handling the some special applications like apitite.
	 * @param map
	 * @param info
	 */
	public void handleSpecialApplications(HashMap map,ApplicationInfo info){
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao handleSpecialApplications");
		try{
			String appName = (String) map.get("CALLBACKURL");
			String loginUserZuid = (String) map.get("USERNAME");
			Long appId = info.getWebAppId();
			String appOwner = info.getOwnername();
			// Events are enabled only when the owner is "sampleowner", the link name is "apitite"
			// and the login user is paid. USERNAME holds the login user's zuid.
			if("sampleowner".equals(appOwner)){
				if("apitite".equals(appName)){
					boolean isPaidUser = BusinessUtil.isPaidUser(loginUserZuid);	
					if(isPaidUser){
						Persistence pers = AppCreatorUtil.getPersistence(loginUserZuid);
						Criteria criteria = new Criteria(new Column("ZC_Event", "APPLICATION_ID"), appId, 0);
						SelectQuery sql = new SelectQueryImpl(new Table("ZC_Event"));
						sql.addSelectColumn(new Column("ZC_Event", "*"));
						sql.setCriteria(criteria);
						DataObject dobj = pers.get(sql);
						Iterator<Row> iter = dobj.getRows("ZC_Event");
						// Every ZC_Event row of this application in the login user's persistence
						// is enabled.
						while(iter.hasNext()){
							Row eventRow = iter.next();
							Long eventID = (Long) eventRow.get("EVENT_ID");
							CommonScheduleUtil.enableEvent(eventID);
						}
					}
				}
			}
		}catch (Exception exp){
			LOGGER.log(Level.SEVERE, " Problem while handling special applications ::: ", exp);
		}
		
	}
	
	/**
	 * Returns latest in development or globalized app row information.
	 * @param appid
	 * @param sharedByZuid
	 * @param isProdApp
	 * @return the referenced WebApplication row, or null if none
	 * @throws Exception
	 */
	public Row getDevelopmentOrProdcutionAppRow(Long appid, Long sharedByZuid,boolean isProdApp) throws Exception{
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getDevelopmentOrProdcutionAppRow");
		String ALIAS = "Ref";
		Persistence  pers = AppCreatorUtil.getPersistence(""+sharedByZuid);
		SelectQuery sql = new SelectQueryImpl(new Table("WebApplication"));
		sql.addSelectColumn(new Column(ALIAS+"WebApplication", "*"));
		Join j1 = new Join("WebApplication", "APPLICATION_INFO", new String[]{"LINK_NAME"}, new String[]{"CALLBACK_URL"}, 2);
		sql.addJoin(j1);
		
		if(isProdApp){
			Join j2 = new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[]{"APP_ID"}, new String[]{"OWNER_APP_ID"}, 2);
			sql.addJoin(j2);
			// The "Ref" alias lets APPLICATION_INFO and WebApplication be joined a second time.
			// For a production app, OWNER_APP_ID leads to the installed copy in USER_APP_ID.
			Join j3 = new Join("APP_INSTALLATION_INFO", "APPLICATION_INFO", new String[]{"USER_APP_ID"}, new String[]{"APP_ID"},"APP_INSTALLATION_INFO",ALIAS+"APPLICATION_INFO", 2);
			sql.addJoin(j3);
		}
		else{
			Join j2 = new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[]{"APP_ID"}, new String[]{"USER_APP_ID"}, 2);
			sql.addJoin(j2);
			// Otherwise the given app is the installed copy, and OWNER_APP_ID leads back to the
			// owner's app.
			Join j3 = new Join("APP_INSTALLATION_INFO", "APPLICATION_INFO", new String[]{"OWNER_APP_ID"},new String[]{"APP_ID"}, "APP_INSTALLATION_INFO",ALIAS+"APPLICATION_INFO", 2);
			sql.addJoin(j3);
		}
		Join j4 = new Join(ALIAS+"APPLICATION_INFO", "WebApplication", new String[] {"CALLBACK_URL"},new String[] {"LINK_NAME"}, ALIAS+"APPLICATION_INFO", ALIAS+"WebApplication", 2);
		sql.addJoin(j4);
		Criteria cr = new Criteria(new Column("WebApplication","APPLICATION_ID"),appid,0); 
		// Both sharer and recipient must be sharedByZuid, so only installs a user shared to
		// themselves are considered.
		cr = cr.and(new Criteria(new Column("APP_INSTALLATION_INFO","SHARED_BY_ZUID"),sharedByZuid,0)); 
		cr = cr.and(new Criteria(new Column("APP_INSTALLATION_INFO","SHARED_TO_ZUID"),sharedByZuid,0));
		sql.setCriteria(cr);
		DataObject dobj = pers.get(sql);
		// The returned row is from the aliased table, that is, the app at the other end of the
		// installation link.
		return dobj.getRow(ALIAS+"WebApplication");
	}
	
	/**
	 * Returns boolean value whether latest development or published version is applyed to production apps instances.
	 * @param appid - Development version Web Application Id.  
	 * @return false if a patch task is recorded and has no status yet, true otherwise
	 * @throws Exception
	 */
	public boolean isApplyPatchCompletedForProductionApp(Long appid) throws Exception
	{
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao isApplyPatchCompletedForProductionApp");
	boolean applyPatchCompleted =  true;
	Criteria cr = new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), appid, 0);
	cr = cr.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "patchTaskID", 0));
	// This reads from the default persistence, not a user-specific one.
	DataObject dobj = AppCreatorUtil.getPersistence().get("APPLICATION_INFO_PROPERTIES", cr);
	Row appInfoProp = dobj.getRow("APPLICATION_INFO_PROPERTIES");
	if(appInfoProp!=null){
		String taskID = (String) appInfoProp.get("PROP_VALUE");
		Patch patch = Patch.getInstance();
		// The task ID is stored as a string property. A non-numeric value makes parseLong throw
		// NumberFormatException.
		String status = patch.getPatchStatus(Long.parseLong(taskID));
		// Only a recorded task with no status yet counts as incomplete. With no patchTaskID
		// property the answer stays true.
		if(status == null){
			applyPatchCompleted =  false;
		}	
	}
		return applyPatchCompleted;
	}
	
	/**
	 *  Returns boolean value whether given property is exist for given application.
	 * @param zuid
	 * @param appid
	 * @param propName
	 * @return true if the property row exists
	 * @throws Exception
	 */
	public boolean isPropertyPresent(String zuid, Long appid, String propName) throws Exception{
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao isPropertyPresent");
	Persistence pers = null;
	// A null zuid falls back to the default persistence.
	if(zuid!=null){
		pers = AppCreatorUtil.getPersistence(zuid);
	}else {
		pers = AppCreatorUtil.getPersistence();
	}
	Criteria cr = new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), appid, 0);
	cr = cr.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), propName, 0));
	DataObject dobj = pers.get("APPLICATION_INFO_PROPERTIES", cr);
	Row appInfoProp = dobj.getRow("APPLICATION_INFO_PROPERTIES");
	if(appInfoProp!=null){
		return true;
	}else {
		return false;
	}
	}
	
	
}
