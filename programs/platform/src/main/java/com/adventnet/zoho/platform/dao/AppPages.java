/*
 * Stores and serves per-application HTML pages: each page body lives in a file store under the
 * owner, while an APPLICATION_PAGES row links the app id and page name to that file path.
 * createPageInDB checks isPageExists, writes the file and then inserts the row, and updatePageInDB
 * overwrites the file at the path already recorded. The getPage overloads build a query joined to
 * APPLICATION_INFO and pass it to one shared reader. That reader streams the file back and can
 * render it through Velocity with sign-in and sign-up URLs. getInstance hands out a shared
 * instance created on first use.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.CreatorIAMUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMProxy;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.FileStoreBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class AppPages
{
  /**
   * Shared instance, left null until the first getInstance call creates it.
   */
  private static AppPages pages = null;

  public boolean createPageInDB(ApplicationInfo info, String pageName, File pageContent)
  	throws Exception
  {
	  String ownername = info.getOwnername();
	  Long ownerzuid = info.getOwnerzuid();
	  String ownerzuidStr = ownerzuid+"";
	  // The file name is the current time in milliseconds, so a time of 12345 and owner "owner1"
	  // give the path "/owner1/12345.html".
	  Long fileName = System.currentTimeMillis();
	  String pageFilePath = "/"+ownername+"/"+fileName+".html";
	  
	  // A second page with the same app id and name is refused: no file is written, no row is
	  // added and the result is false.
	  if(!isPageExists(info,pageName)){
		  FileStoreBean fsb = (FileStoreBean)BeanUtil.lookup("FileStoreBean",ownerzuidStr);
	      fsb.storeFile(ownerzuid,pageContent, pageFilePath);

	      // The file is stored before the row is inserted, so the row always points at a path that
	      // has already been written.
	      Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
	      DataObject dobj = DataAccess.constructDataObject();
	      Row page = new Row("APPLICATION_PAGES");
	      page.set("APP_ID",Long.valueOf(info.getAppId()));
	      page.set("PAGE_NAME",pageName);
	      page.set("FILEPATH",pageFilePath);	      
	      dobj.addRow(page);
	      pers.update(dobj);
	      
	      return true;
	  }else{
		  return false;
	  }     
  }
  
  public void removePageInDB(long pageId, String ownername)
  	throws Exception
  {
	  Persistence pers = AppCreatorUtil.getPersistence(ownername);
	  // Only the APPLICATION_PAGES row matching pageId is deleted; this method does not touch the
	  // stored file.
	  Criteria criteria = new Criteria(new Column("APPLICATION_PAGES","PAGE_ID"), Long.valueOf(pageId), 0);
	  pers.delete(criteria);	  
  }
  
  public void updatePageInDB(Long ownerzuid, long pageId, String pageContent)
  	throws Exception
  {
	  String ownerzuidStr = ownerzuid+"";
	  Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
	  Criteria criteria = new Criteria(new Column("APPLICATION_PAGES","PAGE_ID"), Long.valueOf(pageId), 0);
	  DataObject dobj = pers.get("APPLICATION_PAGES",criteria);
	  Row page = dobj.getRow("APPLICATION_PAGES");
	  // The existing FILEPATH is reused, so an update overwrites the same file and the row itself
	  // stays unchanged.
	  String pageFilePath = (String)page.get("FILEPATH");
	  FileStoreBean fsb = (FileStoreBean)BeanUtil.lookup("FileStoreBean",ownerzuidStr);
	  fsb.storeFile(ownerzuid,pageContent, pageFilePath);
  }
  
  public static AppPages getInstance()
  {
    if(pages == null)
      pages = new AppPages();
    return pages;
  }

  public String getLoginPage(Long ownerzuid, String ownerDispName, String callbackUrl)
  	throws Exception
  {
	  // The login page is the page stored under the name "loginpage" for the app with this
	  // callback URL, always rendered with templates.
	  return getPage(ownerzuid, ownerDispName, callbackUrl, "loginpage",true/* replace template*/);
  }
  
  public String getPage(Long ownerzuid, String ownerDispName, String callbackUrl, String pageName,boolean replaceTemplates )
  	throws Exception
  {
	  SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));	    
	    selectQuery.addSelectColumn(new Column(null,"*"));
	    // The join brings in APPLICATION_INFO so the query can filter on CALLBACK_URL and the
	    // reader can later read it from the result.
	    selectQuery.addJoin(new Join("APPLICATION_PAGES","APPLICATION_INFO",new String[] {"APP_ID"},new String[] {"APP_ID"},2));
	    Criteria criteria = new Criteria(new Column("APPLICATION_INFO","CALLBACK_URL"), callbackUrl, 0);
	    // A page is identified by its app's callback URL together with its page name.
	    criteria = criteria.and(new Criteria(new Column("APPLICATION_PAGES","PAGE_NAME"), pageName, 0));
	    selectQuery.setCriteria(criteria);
	    return getPage(ownerzuid, ownerDispName, selectQuery,replaceTemplates);

  }
  
  public String getPage(Long ownerzuid, String ownerDispName, Long pageId,boolean replaceTemplates)
  	throws Exception
  {
	  SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));	    
	    selectQuery.addSelectColumn(new Column(null,"*"));
	    selectQuery.addJoin(new Join("APPLICATION_PAGES","APPLICATION_INFO",new String[] {"APP_ID"},new String[] {"APP_ID"},2));
	    // Selecting by PAGE_ID alone; the join still supplies the APPLICATION_INFO row the reader
	    // needs.
	    Criteria criteria = new Criteria(new Column("APPLICATION_PAGES","PAGE_ID"), pageId, 0);
	    selectQuery.setCriteria(criteria);
	    return getPage(ownerzuid, ownerDispName, selectQuery,replaceTemplates);

  }
  
  public String getPage(Long ownerzuid, String ownerDispName, SelectQuery selectQuery, boolean replaceTemplates)
  	throws Exception
  {
	  InputStream is = null;
	  String ownerzuidStr = ownerzuid+"";
	  Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
	  DataObject dobj = pers.get(selectQuery);

	  try
	    {
	      StringBuffer pageContent = new StringBuffer();
	      StringWriter writer = new StringWriter();
	
	      // Only the first APPLICATION_PAGES row in the result is read; with no row the content
	      // stays empty.
	      Row row = dobj.getRow("APPLICATION_PAGES");
	      if(row != null){
	      	String filePath = (String)row.get("FILEPATH");
	      	FileStoreBean fsb = (FileStoreBean)BeanUtil.lookup("FileStoreBean",ownerzuidStr);
	      	is = fsb.getFileAsStream(ownerzuid, filePath);
		  	int BUF_LEN = 1024;
		    byte bytes[] = new byte[BUF_LEN];
		    int c = 0;
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
		    // The file is copied in 1024-byte chunks, and the bytes are turned into a string with
		    // the platform default charset.
		    while((c = is.read(bytes,0,BUF_LEN)) != -1)
		      	bos.write(bytes,0,c);
		    pageContent.append(bos.toString());
	    }

	      // A missing row or an empty file returns null instead of a page.
	      if(pageContent.length() > 0)
	      {
	        // This row comes from the join done by the caller's query.
	        String callbackUrl = (String)dobj.getRow("APPLICATION_INFO").get("CALLBACK_URL");
	        if(replaceTemplates)
	        {
	          // The template may use $ownerName, $callbackUrl, $loginPageUrl and $signupPageUrl.
	          Velocity.init();
	          VelocityContext context = new VelocityContext();
	          context.put("ownerName",ownerDispName);
	          context.put("callbackUrl",callbackUrl);
	          // For owner "owner1" and callback "app1", the service path "/owner1/app1" is encoded
	          // as "%2Fowner1%2Fapp1" before it is appended to both URLs.
	          String serviceUrl = URLEncoder.encode("/" + ownerDispName + "/" + callbackUrl, "UTF-8");
		  	  String loginPageUrl = CreatorIAMUtil.getIAMServerURL() + "/signin?servicename=ZohoCreator&hide_title=true&hide_fp=true&hide_signup=true&hide_fs=true&hide_secure=true&serviceurl=" + serviceUrl;
		  	  String signupPageUrl = IAMProxy.getIAMServerURL() + "/iam/register?&servicename=ZohoCreator&serviceurl=" + serviceUrl;
		  	  context.put("loginPageUrl",loginPageUrl);
	          context.put("signupPageUrl",signupPageUrl);
	          // "Error occurred" is passed as the template's log tag; the rendered text is
	          // returned in place of the raw file.
	          Velocity.evaluate(context,writer,"Error occurred",pageContent.toString());
	          return writer.toString();
	        }          

	        return pageContent.toString();
	      }
	      else
	        return null;
	    }
	    finally
	    {
	      // The stream is closed whether reading or rendering succeeds or throws.
	      if(is != null)
	        is.close();
	    }
  }
  
  public boolean isPageExists(ApplicationInfo info, String pageName)
  		throws Exception
  {
	  long appId = info.getAppId();
	  boolean isPageExists = false;
	  Persistence pers = AppCreatorUtil.getPersistence(info.getOwnername());
	  SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));
	  selectQuery.addSelectColumn(new Column(null,"*"));
	  Criteria criteria = new Criteria(new Column("APPLICATION_PAGES","APP_ID"), Long.valueOf(appId), 0);
	  // A page exists when a row matches both this app id and this page name.
	  criteria = criteria.and(new Column("APPLICATION_PAGES","PAGE_NAME"), pageName, 0);
	  selectQuery.setCriteria(criteria);
	  
	  DataObject dobj = pers.get(selectQuery);
	  Row row = dobj.getRow("APPLICATION_PAGES");
	  if(row != null){
		 isPageExists = true; 
	  }
	  
	  return isPageExists;
  }
  
  /**
   * Maps PAGE_ID to PAGE_NAME for every page of the app whose callback URL matches; the map is
   * empty if there are none.
   */
  public HashMap<Long,String> listAllPages(ApplicationInfo info)
  		throws Exception
  {
	  String ownername = info.getOwnername();
	  String callbackUrl = info.getCallbackUrl();
	  HashMap<Long,String> appPages = new HashMap<Long, String>();
	  Persistence pers = AppCreatorUtil.getPersistence(ownername);
	  SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));	    
	    selectQuery.addSelectColumn(new Column(null,"*"));
	    selectQuery.addJoin(new Join("APPLICATION_PAGES","APPLICATION_INFO",new String[] {"APP_ID"},new String[] {"APP_ID"},2));
	    Criteria criteria = new Criteria(new Column("APPLICATION_INFO","CALLBACK_URL"), callbackUrl, 0);
	    selectQuery.setCriteria(criteria);
	    DataObject dobj = pers.get(selectQuery);
	    Iterator iter = dobj.getRows("APPLICATION_PAGES");
	    while(iter.hasNext()){
	    	Row row = (Row)iter.next();
	    	appPages.put((Long)row.get("PAGE_ID"),(String)row.get("PAGE_NAME"));
	    }
	    return appPages;	  
  }
  
  public ApplicationInfo getAppInfo(String ownername, String callbackUrl)
  		throws Exception
  {
	  // Delegates straight to the database lookup without caching.
	  return getAppInfoFromDB(ownername,callbackUrl);
  }
  
  public ApplicationInfo getAppInfoFromDB(String ownername, String callbackUrl)
  	throws Exception
  {
	 ApplicationDao dao = ApplicationDao.getInstance();
	 return dao.getAppInfoFromDB(ownername, callbackUrl);
  }
}
