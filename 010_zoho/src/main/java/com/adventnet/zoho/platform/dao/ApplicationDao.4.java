package com.adventnet.zoho.platform.dao;

import HTTPClient.NVPair;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.IAMProxy;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import com.adventnet.zoho.platform.bean.FileStoreBean;
import com.adventnet.zoho.platform.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/*
 * Data access methods for applications, their pages, reviews and developer profiles.
 */
public class ApplicationDao {

  private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ApplicationDao.class.getName());

  public void delete(Long ownerzuid, String callbackUrl) throws DataAccessException
    {
    try
    {
      // Only non-global apps with this callback URL match. Tags, pages, install info and users are
      // joined so one DataObject holds the app and all its dependents.
      Criteria appInfoCriteria = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), false, 0);
      appInfoCriteria = appInfoCriteria.and(new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0));
      SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
      selectquery.addSelectColumn(new Column(null, "*"));
      selectquery.addJoin(new  Join("APPLICATION_INFO", "APPLICATION_TAGS", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
      selectquery.addJoin(new  Join("APPLICATION_INFO", "APPLICATION_PAGES", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
      selectquery.addJoin(new  Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[]{"APP_ID"}, new String[]{"USER_APP_ID"}, 1));
      selectquery.addJoin(new  Join("APPLICATION_INFO", "APPLICATION_USERS", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
      
      selectquery.setCriteria(appInfoCriteria);

      DataObject appInfoDO = AppCreatorUtil.getPersistence().get(selectquery);
      Row infoRow = appInfoDO.getRow("APPLICATION_INFO");
      if (infoRow != null)
        {
        // Dependent rows are marked first and the app row last. A single update then commits the
        // whole removal together.
        appInfoDO.deleteRows("APPLICATION_TAGS", infoRow);
        appInfoDO.deleteRows("APPLICATION_PAGES", infoRow);
        appInfoDO.deleteRows("APPLICATION_USERS", infoRow);
        Row installRow = appInfoDO.getRow("APP_INSTALLATION_INFO", infoRow);
        if (installRow != null) {
          appInfoDO.deleteRow(installRow);
        }
        appInfoDO.deleteRow(infoRow);
        AppCreatorUtil.getPersistence().update(appInfoDO);
        // The install row is the only link to the sharer's space. Its SHARED_BY_ZUID and
        // OWNER_APP_ID are used after the local commit to remove the sharer's record of this
        // install.
        if (installRow != null) {
          Long origAppOwnerZuid = (Long)installRow.get("SHARED_BY_ZUID");
          String origAppOwnerZuidStr = origAppOwnerZuid+"";
          Long origAppId = (Long)installRow.get("OWNER_APP_ID");
          Criteria installAppCriteria = new Criteria(new Column("APP_INSTALLATION_INFO", "USER_APP_ID"), infoRow.get("APP_ID"), 0);
          installAppCriteria = installAppCriteria.and(new Criteria(new Column("APP_INSTALLATION_INFO", "SHARED_TO_ZUID"), ownerzuid, 0));
          AppCreatorUtil.getPersistence(origAppOwnerZuidStr).delete(installAppCriteria);
          ApplicationInfo origInfo = getAppInfoFromDB(origAppOwnerZuid, origAppId);
          LOGGER.log(java.util.logging.Level.SEVERE,"[Marketplace DEBUG]origAppOwnerZuidStr - {0}", new Object[]{origAppOwnerZuidStr});
          ApplicationBean ownerBean = (ApplicationBean)BeanUtil.lookup("ApplicationBean", origAppOwnerZuidStr);
          if (origInfo != null)
            {
            // The public listing's INSTALL_COUNT becomes the owner's installation count less one
            // for this removal; a count of 5 is stored as 4. If the owner's app is not found, the
            // public count is left unchanged.
            origInfo.setCount(ownerBean.getAppInstallationCount(origAppId).intValue() - 1);
            
            DataObject pubDobj = getPublicAppDO(origInfo.getCanvasurl());
            Row pubRow = pubDobj.getRow("APPLICATION_INFO");
            if (pubRow != null)
              {
              pubRow.set("INSTALL_COUNT", origInfo.getCount());
              pubDobj.updateRow(pubRow);
              AppCreatorUtil.getPersistence("Public").update(pubDobj);
              }
            }
          }  
        } 
    }
    catch (DataAccessException e)
    {
      // A DataAccessException is passed through unchanged and anything else is wrapped, so callers
      // only ever see DataAccessException.
      throw e;
    }
    catch (Exception ns)
    {
      throw new DataAccessException(ns);
    }
  
  }

  public HashMap getPages(String ownerName, String callbackUrl) throws Exception
  {
    HashMap pages = null;
    Persistence pers = AppCreatorUtil.getPersistence(ownerName);
    SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
    selectQuery.addSelectColumn(new Column(null, "*"));
    selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_PAGES",
            new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
    selectQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0));
    DataObject dobj = pers.get(selectQuery);
    if (dobj.size("APPLICATION_PAGES") > 0)
    {
      pages = new HashMap();
      Iterator<Row> iterator = dobj.getRows("APPLICATION_PAGES");
      while (iterator.hasNext())
      {
        Row row = iterator.next();
        pages.put(row.get("PAGE_ID"), row.get("PAGE_NAME"));
      }
    }
    // Returns page id to page name, or null when the app has no pages.
    return pages;
  }
  

  private String getString(java.io.InputStream is) throws java.io.IOException
  {
    return Util.getString(is);
  }
  
  public void customize(ApplicationInfo info, String ticket) throws Exception
  {
    HashMap pages = getPages(info.getOwnername(), info.getCallbackUrl());
    // A null result, not an empty map, means the app has no pages yet. Pages are generated only
    // then, so an app that already has pages is left alone.
    if (pages == null)
    {
        
      NVPair[] nvpairs = new NVPair[4];
      nvpairs[0] = new NVPair("applink", info.getCallbackUrl());
      nvpairs[1] = new NVPair("apikey", Util.APIKEY);
      nvpairs[2] = new NVPair("ticket", ticket);
      nvpairs[3] = new NVPair("sharedBy", info.getOwnername());
      
      String tabUrl = System.getProperty("CREATOR_HOST", "http://localhost") + "/platform/srcgen/getTabs.jsp";
      // The same parameters are sent with every request, and each request gets a fresh timestamp
      // argument.
      String tabsString = getString(Util.getContent(tabUrl, "POST", nvpairs, String.valueOf(System.currentTimeMillis())));
      // The tab list is split on this JVM's line separator, and blank entries are skipped below.
      String[] tabs = tabsString.split(System.getProperty("line.separator"));
      String indexPage = "index";
      boolean firstTab = true;

      for (int i = 0; i < tabs.length; i++)
      {
      String tabName = tabs[i];
      if (tabName.trim().length() > 0) {
        String pageUrl = System.getProperty("CREATOR_HOST", "http://localhost") + "/platform/srcgen/generateJSONPage.jsp?tabname=" + tabName + "&zsurl=" + info.getCanvasurl();
                
        String pageContent = getString(Util.getContent(pageUrl, "POST", nvpairs, String.valueOf(System.currentTimeMillis())));
        // Only the first non-blank tab is saved under "index", and its content is fetched with the
        // real tab name first. Tabs "Home", "", "Orders" give pages "index" and "Orders".
        if (firstTab) {
        tabName = indexPage;
        firstTab = false;
        }
        createPage(info, tabName, pageContent);
      }
      }
      
      info.getAppName();
      String jsUrl = System.getProperty("server.home") + "/webapps/zohocreator/platform/js/creator.js";
      String cssUrl = System.getProperty("server.home") + "/webapps/zohocreator/platform/images/creator.css";

      java.io.FileInputStream jsis = null;
      java.io.FileInputStream cssis = null;
      try
      {
      jsis = new java.io.FileInputStream(new java.io.File(jsUrl));
      String jsContent = getString(jsis);
      cssis = new java.io.FileInputStream(new java.io.File(cssUrl));
      String cssContent = getString(cssis);
      
      String jsFilePath = "/" + info.getOwnername() + "/" + info.getCanvasurl() + "/app.js";
      String cssFilePath = "/" + info.getOwnername() + "/" + info.getCanvasurl() + "/app.css";
      
      createNewPage(info, "app.js", jsFilePath, jsContent);
      createNewPage(info, "app.css", cssFilePath, cssContent);
      }
      finally
      {
      if (jsis != null) {
        jsis.close();
      }
      if (cssis != null)
        cssis.close();
      }

      // ZML is set to "Z" in both the default and the "Public" store so the two copies of the app
      // row agree.
      UpdateQuery up = new UpdateQueryImpl("APPLICATION_INFO");
      up.setCriteria(new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), info.getCallbackUrl(), 0));
      up.setUpdateColumn("ZML", "Z");
      Persistence pers = AppCreatorUtil.getPersistence();
      pers.update(up);


      up = new UpdateQueryImpl("APPLICATION_INFO");
      up.setCriteria(new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), info.getCallbackUrl(), 0));
      up.setUpdateColumn("ZML", "Z");
      pers = AppCreatorUtil.getPersistence("Public");
      pers.update(up);
    }
  }

  public long createPageApp(ApplicationInfo info) throws Exception
  {
    Persistence pers = AppCreatorUtil.getPersistence();
    DataObject dobj = DataAccess.constructDataObject();
    Row row = getAppInfo(info);
    row.set("ZML", "Z");
    dobj.addRow(row);

    // The callback URL doubles as the first page's name, which keeps that page the index page as
    // renamePage expects.
    String pageName = info.getCallbackUrl();
    String pageFilePath = "/" + info.getOwnername() + "/" + info.getCanvasurl() + "/" + pageName + ".html";
    Row page = new Row("APPLICATION_PAGES");
    page.set("APP_ID", row.get("APP_ID"));
    page.set("PAGE_NAME", pageName);
    page.set("FILEPATH", pageFilePath);
    dobj.addRow(page);
    pers.update(dobj);
    String defaultPageContent = "<b>My Index Page</b>";
    createPageInFileStore(info.getOwnerzuid(), pageFilePath, defaultPageContent);
    return (Long)row.get("APP_ID");
  }

  public void createPageInFileStore(Long ownerzuid, String filePath, String pageContent) throws Exception
  {
    FileStoreBean fsb = (FileStoreBean)BeanUtil.lookup("FileStoreBean");
    fsb.storeFile(ownerzuid, pageContent, filePath);
  }

  public void createPage(ApplicationInfo info, String pageName, String pageContent) throws Exception
  {
    Persistence pers = AppCreatorUtil.getPersistence();
    String pageFilePath = info.getOwnername() + "/" + info.getCanvasurl() + "/" + pageName + ".html";
        
    DataObject pageDO = pers.get("APPLICATION_PAGES", new Criteria(new Column("APPLICATION_PAGES", "FILEPATH"), pageFilePath, 0));
    if (pageDO.size("APPLICATION_PAGES") > 0)
    {
      // When pages already exist at this path, their count plus one is appended to the name. With
      // one existing "Orders" page the new path ends in "Orders2.html".
      pageFilePath = "/" + info.getOwnername() + "/" + info.getCanvasurl() + "/" + pageName + (pageDO.size("APPLICATION_PAGES") + 1) + ".html";
    }
    createNewPage(info, pageName, pageFilePath, pageContent);
  }

  public void createNewPage(ApplicationInfo info, String pageName, String pageFilePath, String pageContent) throws Exception
  {
    Persistence pers = AppCreatorUtil.getPersistence();
    DataObject dobj = DataAccess.constructDataObject();

    Row page = new Row("APPLICATION_PAGES");
    page.set("APP_ID", Long.valueOf(info.getAppId()));
    page.set("PAGE_NAME", pageName);
    page.set("FILEPATH", pageFilePath);
    dobj.addRow(page);
    pers.update(dobj);
    createPageInFileStore(info.getOwnerzuid(), pageFilePath, pageContent);
  }

  public String getPageContent(String canvasUrl, String pageName) throws Exception
  {
    return "";
  }

  public DataObject getAppInfoFromPage(String canvasUrl, String pageName, String ownername) throws Exception
  {
    Persistence pers = AppCreatorUtil.getPersistence(ownername);  
    
    SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));
    selectQuery.addSelectColumn(new Column(null, "*"));
    selectQuery.addJoin(new Join("APPLICATION_PAGES", "APPLICATION_INFO", 
                               new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
    Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0);
    // A null pageName returns every page of the app with that canvas URL.
    if (pageName != null)
    {
      criteria = criteria.and(new Criteria(new Column("APPLICATION_PAGES", "PAGE_NAME"), pageName, 0));
    }
    selectQuery.setCriteria(criteria);
    DataObject dobj = pers.get(selectQuery);
    return dobj;
  }

  public DataObject getAppInfoFromPage(Long pageId) throws Exception
  {
    Persistence pers = AppCreatorUtil.getPersistence();
    SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));
    selectQuery.addSelectColumn(new Column(null, "*"));
    selectQuery.addJoin(new Join("APPLICATION_PAGES", "APPLICATION_INFO", 
                               new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
    selectQuery.setCriteria(new Criteria(new Column("APPLICATION_PAGES", "PAGE_ID"), pageId, 0));
    DataObject dobj = pers.get(selectQuery);
    return dobj;
  }

  public void renamePage(Long pageId, String pageName) throws Exception
  {
    DataObject dobj = getAppInfoFromPage(pageId);
    Row appRow = dobj.getRow("APPLICATION_INFO");
    Row pageRow = dobj.getRow("APPLICATION_PAGES");
    String indexPage = (String)appRow.get("CALLBACK_URL");
    String oldPageName = (String)pageRow.get("PAGE_NAME");
    // The index page is the one whose name equals the app's CALLBACK_URL. Renaming it must also
    // move CALLBACK_URL, or the app loses its index page.
    if (oldPageName.equals(indexPage))
    {
      appRow.set("CALLBACK_URL", pageName);
      dobj.updateRow(appRow);
    }
    pageRow.set("PAGE_NAME", pageName);
    dobj.updateRow(pageRow);
    Persistence pers = AppCreatorUtil.getPersistence();
    pers.update(dobj);
  }

  public void updatePage(String pageId, String columnName, Object value) throws Exception
  {
    UpdateQuery up = new UpdateQueryImpl("APPLICATION_PAGES");
    up.setCriteria(new Criteria(new Column("APPLICATION_PAGES", "PAGE_ID"), pageId, 0));
    up.setUpdateColumn(columnName, value);
    Persistence pers = AppCreatorUtil.getPersistence();
    pers.update(up);
  }
  
  public DataObject getPageInfo(long appId, String pageName) throws Exception
  {
    Persistence pers = AppCreatorUtil.getPersistence();  
    Criteria criteria = new Criteria(new Column("APPLICATION_PAGES", "APP_ID"), appId, 0);
    // A null pageName returns all pages of the app.
    if (pageName != null)
    {
      criteria = criteria.and(new Criteria(new Column("APPLICATION_PAGES", "PAGE_NAME"), pageName, 0));
    }
    DataObject pageDO = pers.get("APPLICATION_PAGES", criteria);
    return pageDO;
  }

  public void addReview(long appid, Long ownerzuid, String reviewer, long reviewerZUID, String reviewtitle, String reviewcomment) throws Exception
  {
    // Reviews are stored in the app owner's space, selected by the owner's zuid.
    Persistence pers = AppCreatorUtil.getPersistence(ownerzuid+"");
    DataObject dobj = DataAccess.constructDataObject();
    Row row = new Row("APPLICATION_REVIEWS");
    row.set("APP_ID", Long.valueOf(appid));
    row.set("REVIEWER", reviewer);
    row.set("REVIEWER_ZUID", Long.valueOf(reviewerZUID));
    row.set("TITLE", reviewtitle);
    row.set("COMMENT", reviewcomment);
    // DATE holds epoch milliseconds, which getReviews turns back into a Date.
    row.set("DATE", System.currentTimeMillis());
    dobj.addRow(row);
    pers.update(dobj);
  }

  public ArrayList<HashMap> getReviews(Long ownerzuid, long appid) throws Exception
  {
    ArrayList<HashMap> reviews = new ArrayList();

    Persistence pers = AppCreatorUtil.getPersistence(ownerzuid+"");
    Criteria criteria = new Criteria(new Column("APPLICATION_REVIEWS", "APP_ID"), Long.valueOf(appid), 0);
    
    SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_REVIEWS"));
    sql.addSelectColumn(new Column("APPLICATION_REVIEWS", "*"));
    sql.setCriteria(criteria);
    sql.addSortColumn(new SortColumn(new Column("APPLICATION_REVIEWS", "DATE"), false));
    DataObject dobj = pers.get(sql);

    Iterator<Row> iter = dobj.getRows("APPLICATION_REVIEWS");
        
    while (iter.hasNext())
    {
      Row row1 = iter.next();
      // Review fields are read by column position 3 to 6, so they depend on the column order of
      // APPLICATION_REVIEWS.
      String reviewer = (String)row1.get(3);
      String reviewtitle = (String)row1.get(4);
      String reviewcomment = (String)row1.get(5);
      Long date = (Long)row1.get(6);
      HashMap props = new HashMap();
      props.put("reviewer", reviewer);
      props.put("reviewtitle", reviewtitle);
      props.put("reviewcomment", reviewcomment);
      props.put("date", new Date(date));
      reviews.add(props);
    }
    return reviews;
  }

  public void setProfile(HashMap props, boolean needMoreInfo) throws Exception
  {
    Long zuid = (Long)props.get("zuid");
    // The profile is read from the user's default workspace, or from the space named by the zuid
    // when there is none.
    Long spaceID = zuid;
    Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(zuid);
    spaceID = defaultWorkspace != null ? defaultWorkspace : spaceID;
    Persistence per = AppCreatorUtil.getPersistence(spaceID+"");
    DataObject dobj = per.get("DEVELOPER_INFO", new Criteria(new Column("DEVELOPER_INFO", "DEVELOPER_ID"), zuid, 0));
    Row developerRow = dobj.getRow("DEVELOPER_INFO");
    String aboutMe=null;
    String wikiUrl=null;
    boolean isEmailVisible=false;
    boolean isDeveloper=false;
    String websiteUrl=null;
    String companyName=null;
    String emailId=null;
    String phoneNo=null;
    
    Long registeredTime=null;
    if (developerRow != null)
    {
      aboutMe = (String)developerRow.get("ABOUT_ME");
      wikiUrl = (String)developerRow.get("WIKI_URL");
      websiteUrl = (String)developerRow.get("WEBSITE_URL");
      // When a developer row exists, these flags must be non-null, because they are unboxed to
      // boolean. With no row the strings stay null and the flags false.
      isEmailVisible = (Boolean)developerRow.get("IS_EMAIL_VISIBLE");
      isDeveloper = (Boolean)developerRow.get("ISDEVELOPER");
      emailId = (String)developerRow.get("EMAILID");
      companyName = (String)developerRow.get("COMPANY_NAME");
      phoneNo = (String)developerRow.get("PHONE_NO");
      registeredTime = (Long)developerRow.get("REGISTERED_TIME");
    }
    
    props.put("aboutme", aboutMe);
    props.put("isEmailVisible",isEmailVisible);
    props.put("isDeveloper",isDeveloper);
    props.put("wikiUrl", wikiUrl);
    props.put("websiteUrl", websiteUrl);
    props.put("emailId", emailId);
    props.put("companyName", companyName);
    props.put("phoneNo", phoneNo);
    try{
      // The user is looked up only when more detail is asked for or no registration time is
      // stored. "developersince" is set only when the time comes from that lookup.
      if (needMoreInfo || registeredTime==null){
        IAMProxy.getInstance();
        CreatorUser user=CreatorUser.getUserByZuid(zuid);
        if (user!=null){
           if (user.getCountry()!=null){
             props.put("country",user.getCountry());
           }
           if (registeredTime==null){
             registeredTime=user.getRegisteredTime();
             props.put("developersince",new Date(registeredTime));  
           }
        }
      }
    } catch (Exception e){
       LOGGER.log(java.util.logging.Level.SEVERE,"Error", e);
    }

    props.put("isChatEnabled", false);
    // isOnline is stored as a String while isChatEnabled is a Boolean, so readers must cast each
    // one to its own type.
    props.put("isOnline", "false");
  
  }
}
