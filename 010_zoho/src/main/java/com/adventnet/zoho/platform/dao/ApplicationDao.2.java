package com.adventnet.zoho.platform.dao;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.AppScriptUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import com.adventnet.zoho.platform.bean.FileStoreBean;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ApplicationDao {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ApplicationDao.class.getName());

	public static ApplicationInfo getAppInfo(Row row){

		// A missing row yields null rather than an empty ApplicationInfo.
		if(row == null){
			return null;
		}
		ApplicationInfo info = new ApplicationInfo();
		info.setCallbackUrl((String)row.get("CALLBACK_URL"));
		info.setCreatorAppName((String)row.get("CALLBACK_URL"));
		info.setCanvasurl((String)row.get("CANVAS_URL"));
		info.setZml((String)row.get("ZML"));
		info.setTosUrl((String)row.get("TOS_URL"));
		info.setHelpUrl((String)row.get("HELP_URL"));
		info.setGlobal((Boolean)row.get("GLOBALAPP"));
		info.setSupportEmail((String)row.get("SUPPORT_EMAIL"));
		info.setAboutPage((String)row.get("ABOUTPAGE"));
		info.setAppName((String)row.get("APP_NAME"));
		info.setOwnername((String)row.get("OWNERNAME"));
		info.setOwnerzuid((Long)row.get("OWNER_ZUID"));
		info.setAppId((Long)row.get("APP_ID"));
		info.setStatus((Integer)row.get("STATUS"));
		info.setInternal((Boolean)row.get("ISINTERNAL"));
		info.setCategory((Long)row.get("CATEGORY_ID"));
		info.setCreatedTime((Long)row.get("CREATEDTIME"));
		info.setPublishedTime((Long)row.get("PUBLISHED_TIME"));
		info.setLogoFilePath((String)row.get("LOGO_PATH"));
		info.setIconFilePath((String)row.get("ICON_PATH"));
		info.setType((Integer)row.get("TYPE"));
		info.setWebsiteUrl((String)row.get("WEBSITE_URL"));
		return info;
	}

	private DataObject getAppInfoDO(Long appid, boolean includeTags) throws DataAccessException{
		try{
			Persistence pers = AppCreatorUtil.getPersistence("Public");
			SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
			selectQuery.addSelectColumn(new Column(null,"*"));
			if(includeTags){
				selectQuery.addJoin(new Join("APPLICATION_INFO","APPLICATION_TAGS",new String[]{"APP_ID"},new String[]{"APP_ID"},1));
			}
			selectQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), appid,0));
			DataObject dobj = pers.get(selectQuery);
			return dobj;
		}
		catch(Exception e){
			throw new DataAccessException(e);
		}
	}
	
	public ApplicationInfo getAppInfo(Long appid) throws DataAccessException{
		return getAppInfo(appid, false);
	}
	
	public ApplicationInfo getAppInfo(Long appid, boolean includeTags) throws DataAccessException{
		DataObject dobj = getAppInfoDO(appid, includeTags);
		// This is the first APPLICATION_INFO row, or null when the id matches nothing.
		Row row = dobj.getRow("APPLICATION_INFO");		
		ApplicationInfo appInfo = getAppInfo(row);
		setTags(row,dobj,appInfo);
		return appInfo;
	}

	public void removeFromGallery(Long ownerzuid, ApplicationInfo info){
		try {
			UpdateQuery up = new UpdateQueryImpl("APPLICATION_INFO");
			Criteria updCriteria = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), info.getCanvasurl(), 0);
			up.setCriteria(updCriteria);
			up.setUpdateColumn("GLOBALAPP", false);
			// Only types 0 and 1 get STATUS changed; other types just lose GLOBALAPP.
			if(info.getType() == 0 || info.getType() == 1) {
				up.setUpdateColumn("STATUS", 8);
			}
			// The owner's copy is updated in the owner's persistence, matched by canvas URL; the
			// gallery copy lives in "Public".
			Persistence pers = AppCreatorUtil.getPersistence(ownerzuid+"");
			pers.update(up);
			Row publicRow = getPublicAppRow(info.getCanvasurl());
			if(publicRow != null) {
				Long publicAppId = (Long)publicRow.get("APP_ID");
				Persistence pers_public = AppCreatorUtil.getPersistence("Public");
				// Every public row for that APP_ID goes from all four tables, so no tags, versions
				// or ratings outlive the public app.
				pers_public.delete(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), publicAppId, 0));
				pers_public.delete(new Criteria(new Column("VERSION_INFO", "APP_ID"), publicAppId, 0));
				pers_public.delete(new Criteria(new Column("APPLICATION_TAGS", "APP_ID"), publicAppId, 0));
				pers_public.delete(new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), publicAppId, 0));
			}
			// This is reached only if every step succeeded. Any exception is logged and swallowed,
			// leaving info's global flag as it was even if the owner update already ran.
			info.setGlobal(false);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Problem while removing app [CanvasUrl: "+info.getCanvasurl()+"] from gallery.", e);
		}
	}

	public Row getAppRow (String columnName, String columnValue) {
		Row row = null;
		try {
			Persistence pers = AppCreatorUtil.getPersistence("Public");
			DataObject dataObject = pers.get("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO", columnName), columnValue, 0));
			row = dataObject.getRow("APPLICATION_INFO");
		} catch(Exception e)
		{

		}
		// This is null both when no row matches and when any exception occurred.
		return row;
	}

    private Document getDocument(String urlStr, String method, NVPair[] params, String context ) throws Exception {
        Document document=null;
        LOGGER.log(Level.FINEST, "URL "+urlStr+" params "+Arrays.toString(params));
        URL url= new URL(urlStr);
        HTTPConnection con=new HTTPConnection(url);
        // Without a caller context, each call gets its own "DEFAULT <millis>" context.
        if(context==null){
            context="DEFAULT "+System.currentTimeMillis();
        }
        con.setContext(context);
        // This connects directly, without a proxy.
        con.setCurrentProxy(null,-1);
        HTTPResponse response=null;
        // Any method other than POST, including null, is sent as GET.
        if(method!=null && method.equalsIgnoreCase("POST")){
            response=con.Post(url.getFile(),params);
        }
        else{
            response=con.Get(url.getFile());
        }
        LOGGER.log(Level.FINEST, "Response statuscode "+response.getStatusCode());
        // Status 400 and above returns null instead of throwing; any lower status is parsed as
        // XML.
        if( response.getStatusCode()>=400){
            return null;
        }else{
            DocumentBuilder db=SecurityUtil.getDocumentBuilder();
            // The body is always decoded as UTF-8, whatever the response declares.
            org.xml.sax.InputSource inSource= new InputSource(new InputStreamReader(response.getInputStream(),"UTF-8"));
            document=db.parse(inSource);
        }
        return document;
    }

    private void changeInternalAppAccess(boolean isPublic, String ownerzuidStr, String linkName) throws Exception {
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
        Criteria criteria = new Criteria(new Column("WebApplication","LINK_NAME"), linkName, 0);
        // The app id is read from the owner's WebApplication row whose link name matches.
        Long appID = (Long)pers.get("WebApplication", criteria).getRow("WebApplication").get(1);
        ZohoCreatorBean zcBean = AppCreatorUtil.getZohoCreatorBean(ownerzuidStr);
        if(isPublic) zcBean.makeApplicationPublic(appID, ownerzuidStr);
        else zcBean.makeApplicationPrivate(appID, ownerzuidStr);
    }

	private void cloneAppPages(DataObject dataObject,long ownerAppId,Object userAppId,Long ownerzuid,Long userZUID) throws Exception {

		FileStoreBean ownerFSB = (FileStoreBean) BeanUtil.lookup("FileStoreBean", ownerzuid+"");
		FileStoreBean userFSB = (FileStoreBean) BeanUtil.lookup("FileStoreBean", userZUID+"");

		Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuid+"");
		SelectQuery pagesQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));//No I18N
		pagesQuery.addSelectColumn(new Column(null,"*"));
		pagesQuery.setCriteria(new Criteria(new Column("APPLICATION_PAGES","APP_ID"),ownerAppId,0));
		DataObject pagesDO = ownerPers.get(pagesQuery);

		Iterator<Row> itr = pagesDO.getRows("APPLICATION_PAGES");//No I18N

		String toFile = userZUID + "/";
		while(itr.hasNext()) {
			Row pageRow = itr.next();
			String fromFile = (String) pageRow.get("FILEPATH");//No I18N
			String pageName = (String) pageRow.get("PAGE_NAME");//No I18N
			// The stored path is "/<userZUID>/<current millis>", plus ".html" unless the page name
			// ends in ".js" or ".css".
			String toFilePath = "/" + toFile + System.currentTimeMillis();
			if(!pageName.endsWith(".js") && !pageName.endsWith(".css")) {
				toFilePath += ".html";
			}
			InputStream is = null;
			try {
				is = ownerFSB.getFileAsStream(ownerzuid,fromFile);
				userFSB.storeFile(userZUID, is, toFilePath);
			} finally {
				if(is != null) {
					is.close();
				}
			}

			Row pagesRow = new Row("APPLICATION_PAGES");//No I18N
			pagesRow.set("APP_ID", userAppId);//No I18N
			pagesRow.set("PAGE_NAME", pageName);//No I18N
			pagesRow.set("FILEPATH", toFilePath);//No I18N
			// Rows are only added to the caller's DataObject and nothing is written here, so the
			// caller must persist it.
			dataObject.addRow(pagesRow);
		}
	}

	/**
	 * This returns true when at least one APPLICATION_USERS row matches both the app id and the
	 * user's ZUID.
	 */
	public Boolean checkIsAppUser(Long loginUserId,long appId) throws Exception{
		Persistence pers = AppCreatorUtil.getPersistence(Long.valueOf(appId));
		SelectQuery sq = new SelectQueryImpl(new Table("APPLICATION_USERS"));//No I18N
		sq.addSelectColumn(new Column("APPLICATION_USERS","*"));//No I18N
		Criteria userCriteria = new Criteria(new Column("APPLICATION_USERS","APP_ID"),appId,0);//No I18N
		userCriteria = userCriteria.and(new Criteria(new Column("APPLICATION_USERS","USERNAME_ZUID"),loginUserId,0)); //No I18N
		sq.setCriteria(userCriteria);
		DataObject userDobj = pers.get(sq);
		Row userRow = userDobj.getRow("APPLICATION_USERS");//No I18N
		if(userRow != null){
			return true;
		}
		return false;
	}

	private boolean isDemoAvailable(String ownerzuidStr,String callbackUrl) throws Exception{
		Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidStr);
		SelectQuery sq = new SelectQueryImpl(new Table("VERSION_INFO"));//No I18N
		sq.addSelectColumn(new Column("VERSION_INFO","*"));//No I18N
		sq.addJoin(new Join("VERSION_INFO","APPLICATION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"}, 2));//No I18N
		Criteria ownerVersioninfoCrit = new Criteria(new Column("APPLICATION_INFO","CALLBACK_URL"),callbackUrl,0);//No I18N
		ownerVersioninfoCrit = ownerVersioninfoCrit.and(new Criteria(new Column("VERSION_INFO","DEMO_LINK_NAME"),null,1));//No I18N
		ownerVersioninfoCrit = ownerVersioninfoCrit.and(new Criteria(new Column("VERSION_INFO","STATUS"),Integer.valueOf(0),0));//No I18N
		sq.setCriteria(ownerVersioninfoCrit);
		DataObject versionDobj = ownerPers.get(sq);
		// Any matching version row counts as an available demo.
		if(versionDobj.size("VERSION_INFO")>0){//No I18N
			return Boolean.TRUE;
		}
		else{
			return Boolean.FALSE;
		}
	}

	private void cloneAppInOwnerWorkspace(ApplicationInfo info, String fileName) throws Exception {
		String storename = info.getOwnername();
		Long ownerzuid = info.getOwnerzuid();
		String ownerzuidStr = ownerzuid+"";
		String newAppName = info.getAppName();
		Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidStr);
		ApplicationBean appBean = (ApplicationBean)BeanUtil.lookup("ApplicationBean",ownerzuidStr);
		if(newAppName.length() > 30){
			newAppName = newAppName.substring(0,30);
		}
		// The name is cut to 30 characters before the time suffix is added, so a 40-character name
		// becomes its first 30 characters, a space and about 13 digits: 44 in all.
		newAppName += " "+System.currentTimeMillis();
		// The owner ZUID is passed as both source and target, so the clone is restored into the
		// owner's own workspace.
		String appName = appBean.restoreApplication(null, ownerzuid, storename, ownerzuid, fileName, newAppName, info.isWithData());
		if(appName != null) {
			Criteria ownerAppinfoCrit = new Criteria(new Column("APPLICATION_INFO","CALLBACK_URL"),info.getCallbackUrl(),0);//No I18N
			DataObject ownerInfoDobj = ownerPers.get("APPLICATION_INFO",ownerAppinfoCrit);//No I18N
			Row ownerInfoRow = ownerInfoDobj.getRow("APPLICATION_INFO");//No I18N
			// The owner's APPLICATION_INFO row that matched the old callback URL now points at the
			// clone's link name.
			ownerInfoRow.set("CALLBACK_URL",appName);//No I18N
			ownerInfoDobj.updateRow(ownerInfoRow);
			ownerPers.update(ownerInfoDobj);
			Criteria ownerWebappCrit = new Criteria(new Column("WebApplication","LINK_NAME"),appName,0);//No I18N
			DataObject ownerWebAppDobj = ownerPers.get("WebApplication",ownerWebappCrit);//No I18N
			Row ownerWebAppRow = ownerWebAppDobj.getRow("WebApplication");//No I18N
			ownerWebAppRow.set("STATUS",Integer.valueOf(DataModelConstants.WebApplicationStatus.PRIVATEPUBLISH_CLONED_APP.getIntValue()));//No I18N
			ownerWebAppRow.set("APPLICATION_NAME",info.getAppName());//No I18N
			ownerWebAppDobj.updateRow(ownerWebAppRow);
			ownerPers.update(ownerWebAppDobj);
		}
		// This also runs when restore returned null, so info's callback URL becomes null and the
		// rows above stay untouched.
		info.setCallbackUrl(appName);
	}

	protected String backupAppForAppCloning(Long ownerzuid,String callbackUrl,String storename,boolean withData) throws Exception {

		String ownerzuidstr= ownerzuid+"";
		ApplicationBean appBean = (ApplicationBean)BeanUtil.lookup("ApplicationBean",ownerzuidstr);
		// The backup file is named after the current millis, e.g. "/<millis>.zip", and this name
		// is returned whether or not the mapping below runs.
		String fileName = "/"+System.currentTimeMillis()+".zip";
		HashMap returnMap = appBean.backupApplication(ownerzuid,callbackUrl,storename,fileName,withData);
		// The reports mapping is updated only when the backup returned both a config id and a
		// private key.
		if(returnMap.get("ZC_DBCONFIG_ID")!=null && returnMap.get("PRIVATE_KEY")!=null)
		{
			SelectQuery sq = new SelectQueryImpl(new Table("VERSION_INFO"));//No I18N
			sq.addSelectColumn(new Column("VERSION_INFO","*"));//No I18N
			sq.addJoin(new Join("VERSION_INFO","APPLICATION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"}, 2));//No I18N
			Criteria ownerVersioninfoCrit = new Criteria(new Column("APPLICATION_INFO","CALLBACK_URL"),callbackUrl,0);//No I18N
			ownerVersioninfoCrit = ownerVersioninfoCrit.and(new Criteria(new Column("VERSION_INFO","DEMO_LINK_NAME"),null,0));//No I18N
			sq.setCriteria(ownerVersioninfoCrit);
			Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidstr);
			DataObject versionDobj = ownerPers.get(sq);
			Row versionRow = versionDobj.getRow("VERSION_INFO");
			AppScriptUtil.updateReportsMappingTableinPublicDB((Long)returnMap.get("ZC_DBCONFIG_ID"),(String)returnMap.get("PRIVATE_KEY"),null,(Long)versionRow.get("VERSION_ID"),4);
		}
		return fileName;
	}

}
