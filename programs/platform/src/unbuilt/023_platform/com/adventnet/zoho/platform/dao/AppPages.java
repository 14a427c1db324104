/*
 * Fetches an application's stored page (the login page, a named page, or a page by id) and reads
 * its file from the owner's file store. When asked, it renders the page as a Velocity template
 * filled with the owner name, callback URL, and IAM sign-in and sign-up URLs. The two
 * query-building getPage overloads join APPLICATION_PAGES to APPLICATION_INFO on APP_ID and hand
 * the query to the SelectQuery overload, which does the reading and rendering. getAppInfo and
 * getAppInfoFromDB only delegate to ApplicationDao.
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.FileStoreBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class AppPages {
  private static AppPages pages = null;
  private static final Logger LOGGER=Logger.getLogger(AppPages.class.getName());
  
  public static AppPages getInstance(){
	  LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] AppPages getInstance");
    if(pages==null){
      pages = new AppPages();
    }
    return pages;
  }

  /**
   * Looks up the page named "loginpage" for the app with this callback URL and always renders its
   * templates.
   */
  public String getLoginPage(Long ownerzuid,String ownerDispName, String callbackUrl) throws Exception{
    return getPage(ownerzuid, ownerDispName, callbackUrl, "loginpage", true);
  }

  /**
   * Selects the page by both the app's CALLBACK_URL and PAGE_NAME, so the same page name can exist
   * under several apps.
   */
  public String getPage(Long ownerzuid,String ownerDispName,String callbackUrl,String pageName, boolean replaceTemplates) throws Exception{
	  LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] AppPages getPage5");
    SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));
    selectQuery.addSelectColumn(new Column(null,"*"));
    selectQuery.addJoin(new Join("APPLICATION_PAGES", "APPLICATION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));

    Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0);
    criteria = criteria.and(new Criteria(new Column("APPLICATION_PAGES", "PAGE_NAME"), pageName, 0));

    selectQuery.setCriteria(criteria);

    return getPage(ownerzuid,ownerDispName,selectQuery, replaceTemplates);
  }

  public String getPage(Long ownerzuid,String ownerDispName,Long pageId, boolean replaceTemplates) throws Exception{
	  LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] AppPages getPage");
    SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));
    selectQuery.addSelectColumn(new Column(null,"*"));
    selectQuery.addJoin(new Join("APPLICATION_PAGES", "APPLICATION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));

    Criteria criteria = new Criteria(new Column("APPLICATION_PAGES", "PAGE_ID"), pageId, 0);
    selectQuery.setCriteria(criteria);

    return getPage(ownerzuid,ownerDispName,selectQuery, replaceTemplates);
  }

  /**
   * Runs the query with the owner's persistence and uses only the page row returned by getRow.
   * Returns null when no page row matches or the file is empty; otherwise returns the raw text, or
   * the rendered text when replaceTemplates is true. The file stream is closed in the finally
   * block whenever it was opened.
   */
  public String getPage(Long ownerzuid,String ownerDispName,SelectQuery selectQuery, boolean replaceTemplates) throws Exception{
	  LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] AppPages getPage");
    InputStream is = null;
    String ownerzuidStr = ownerzuid+"";
    Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
    DataObject dobj = pers.get(selectQuery);

    try{
      StringBuffer pageContent = new StringBuffer();
      StringWriter writer = new StringWriter();

      Row  row = dobj.getRow("APPLICATION_PAGES");
      if(row!=null){
        String filePath = (String)row.get("FILEPATH");

        FileStoreBean fsb = (FileStoreBean)BeanUtil.lookup("FileStoreBean",ownerzuidStr);
        is = fsb.getFileAsStream(ownerzuid, filePath);

        int BUF_LEN = 1024;
        byte buffer[] = new byte[BUF_LEN];
        int c = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // Copies the file in 1024-byte chunks until read reports -1;
                // ByteArrayOutputStream.toString then turns the bytes into text with the platform
                // default charset.
                while((c = is.read(buffer, 0, BUF_LEN))  != -1){
                    bos.write(buffer,0,c);
                }
                pageContent.append(bos.toString());
            }
            if(pageContent.length() <= 0){
                return null;
            }
            // The APPLICATION_INFO row comes from the join in the query, so this overload expects
            // callers to have added that join.
            String callbackUrl  = (String)dobj.getRow("APPLICATION_INFO").get("CALLBACK_URL");
            if (replaceTemplates) {
                // Velocity is initialised on each render, and the template is evaluated against a
                // fresh context holding only the four values put below.
                Velocity.init();
                VelocityContext context = new VelocityContext();
                context.put("ownerName", ownerDispName);
                context.put("callbackUrl", callbackUrl);
                // For owner "owner" and callback "app" this gives "/owner/app", URL-encoded for
                // both IAM URLs.
                String serviceUrl = URLEncoder.encode("/"+ownerDispName+"/"+callbackUrl, "UTF-8");
                // The sign-in URL takes its host from CreatorIAMUtil and passes a fixed set of
                // hide_ flags; the sign-up URL below takes its host from IAMProxy. Both carry the
                // same encoded serviceurl.
                String loginPageUrl = CreatorIAMUtil.getIAMServerURL()+"/signin?servicename=ZohoCreator&hide_title=true&hide_fp=true&hide_signup=true&hide_fs=true&hide_secure=true&serviceurl="+serviceUrl;
                String signupPageUrl = IAMProxy.getIAMServerURL()+"/iam/register?&servicename=ZohoCreator&serviceurl="+serviceUrl;
                context.put("loginPageUrl", loginPageUrl);
                context.put("signupPageUrl", signupPageUrl);
                // The third argument is only the log tag Velocity uses if evaluation reports an
                // error.
                Velocity.evaluate( context, writer, "Error occurred", pageContent.toString());
                return writer.toString();
            }
            return pageContent.toString();

        }finally{
            if(is!=null)
                is.close();
        }
    }

    /**
     * Both getAppInfo and getAppInfoFromDB return whatever ApplicationDao.getAppInfoFromDB returns
     * for the owner name and callback URL, with no extra handling.
     */
    public ApplicationInfo getAppInfo(String ownername,String callbackUrl) throws Exception{
    	LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] AppPages getAppInfo");
        return getAppInfoFromDB(ownername,callbackUrl);
    }

    public ApplicationInfo getAppInfoFromDB(String ownername,String callbackUrl) throws Exception{
    	LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] AppPages getAppInfofromDB");
        ApplicationDao dao = ApplicationDao.getInstance();
        ApplicationInfo info = dao.getAppInfoFromDB(ownername,callbackUrl);

        return info;

    }
}
