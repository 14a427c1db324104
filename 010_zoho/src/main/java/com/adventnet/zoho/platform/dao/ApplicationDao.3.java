package com.adventnet.zoho.platform.dao;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.CreatorExceptionTag;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.creator.config.util.PropertiesUtil;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationDao
{
	private Map<Long, String> categories = null;
	private Map<String, Long> catNameVsCatID = null;
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ApplicationDao.class.getName());
	private Map<Long, String> serviceCategories = null;

    public ApplicationInfo cloneAndCreateApp(ApplicationInfo info,String username,String ticket,boolean isPublish) throws Throwable
    {
        LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] cloneAndCreateApp info - {0}",new Object[]{info});
        String ownername = info.getOwnername();
        Long ownerzuid = info.getOwnerzuid();
        String ownerzuidStr = ownerzuid+"";
        try
        {
            boolean withData = info.isWithData();
            boolean isPrivatePublish = info.isPrivatePublish();
            boolean isRePublish = false;
            Long userzuid = null;
            try
            {
                // username may arrive as a numeric ZUID or as a screen name. A parsable value is
                // treated as the ZUID and swapped for its screen name. Otherwise the name is
                // resolved to a ZUID. From here on, username is a screen name and userzuid is the
                // id.
                userzuid = Long.parseLong(username);
                username = Util.getScreenName(userzuid); 
            }
            catch (NumberFormatException nfe)
            { 
                userzuid = Util.getZUID(username); 
            }
            String userzuidStr = userzuid+"";
            String newAppName = info.getAppName();
            String appName = "";
            String fileName = null;
            ApplicationBean appBean = null;
            DataObject versiondob = null;
            ApplicationInfo tmp = new ApplicationInfo();
            Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
            Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidStr);
            if(isPublish)
            {
            		appBean = (ApplicationBean)BeanUtil.lookup("ApplicationBean",ownerzuidStr);
            		tmp.setGlobal(!isPrivatePublish);
            		tmp.setOwnername(ownername);
                fileName = backupAppForAppCloning(ownerzuid, info.getCallbackUrl(), ownername, withData);
                isRePublish = isDemoAvailable(ownerzuidStr, info.getCallbackUrl());
                if(isPrivatePublish && !isRePublish)
                {
                	cloneAppInOwnerWorkspace(info, fileName);
                }
            }
            else
            {
                appBean = (ApplicationBean)BeanUtil.lookup("ApplicationBeanForInstallApp",ownerzuidStr);
                tmp.setOwnername(username);
                versiondob =  getDemoAppInfoDobj(ownerzuid, info.getCallbackUrl(), -1, false);
                Row versionRow = versiondob.getRow("VERSION_INFO");
                fileName = (String) versionRow.get("DATA_PATH");
                Long ownerAppId = (Long)versionRow.get("APP_ID");
                DataObject appInstallDO = pers.get("APP_INSTALLATION_INFO",new Criteria(new Column("APP_INSTALLATION_INFO","OWNER_APP_ID"),ownerAppId,0));
				// If this user already installed from the same owner app, the new name gets the
				// version appended, for example "Inventory" with version 2.0 becomes "Inventory
				// 2.0".
				if(appInstallDO.size("APP_INSTALLATION_INFO") > 0){
					Float version1 = (Float)versionRow.get("VERSION");
                    newAppName = info.getAppName()+" "+version1; 
				}  
                // A version saved without data can never be installed with data. The flag is also
                // written back to info so later reads of info see the same value.
                if(!(Boolean) versionRow.get("HAS_DATA"))
                {
                  withData = false;
                  info.setWithData(withData); 
                }
            }
             Row row = null;
             DataObject webAppDO = null;
             Row webAppRow = null;
             boolean isOrg = info.getIsOrg();
            // This equals !(isPublish && isPrivatePublish). A private publish never restores an
            // app here, so row, webAppDO and webAppRow stay null on that path. Later code must not
            // read them when publishing privately.
            if ( (isPublish && !isPrivatePublish) || (!isPublish) )
            {
            		appName = appBean.restoreApplication(null,ownerzuid,ownername,userzuid,fileName,newAppName,withData,isOrg);
                tmp.setInternal(true);
                tmp.setCreatorAppName(appName);         
                tmp.setCallbackUrl(appName);
	            tmp.setZml(info.getZml());
	            tmp.setCategory(info.getCategory());
	            tmp.setIsAdded(true);
	            tmp.setAboutPage(info.getAboutPage());
                DataObject dataObject = (DataObject)DataAccess.constructDataObject();
                row = getAppInfo(tmp);
                dataObject.addRow(row);
                webAppDO = pers.get("WebApplication",new Criteria(new Column("WebApplication","LINK_NAME"),appName,0));
                webAppRow = webAppDO.getRow("WebApplication");
                row.set("APP_NAME", (String)webAppRow.get(2));                                  
                // The canvas URL is the installing user's ZUID, an underscore, then column 1 of
                // the WebApplication row, cut to 50 characters. With a 19-digit ZUID, 30
                // characters of the second part remain.
                String canvasUrl = userzuid+"_"+webAppRow.get(1);
                if (canvasUrl.length()>50)
                {
                    canvasUrl = canvasUrl.substring(0,50);
                }
                row.set("CANVAS_URL",canvasUrl);
                tmp.setCanvasurl(canvasUrl);
                tmp.setAppName((String)row.get("APP_NAME"));
                tmp.setWebAppId((Long)webAppRow.get("APPLICATION_ID") );
                // Pages are cloned only on install. They are added to the same data object before
                // the single update below.
                if(!isPublish)
                {
                     cloneAppPages(dataObject,info.getAppId(),row.get("APP_ID"),ownerzuid,userzuid);
                }
                pers.update(dataObject);
            }          
            if ( isPublish )
            {
                	String demoAccName = username;
                    Long demoAccZuid = userzuid;
                    // A private publish records no demo account on the version.
                    if(isPrivatePublish)
                    {
                    	demoAccZuid = null;
                    	demoAccName = null;
                    }
                    DataObject versionDobjForPublish = updateVersionInfo(info.getAppId(), info.getVersion(), appName,ownerzuidStr,demoAccZuid,demoAccName,fileName);
                    // Install tasks are scheduled only on the first private publish. Each user
                    // listed in APPLICATION_USERS for the new version gets one. The throw stops
                    // the loop part-way and falls into the outer catch, so users already scheduled
                    // keep their tasks.
                    if(isPrivatePublish && !isRePublish)
                    {
                        Row versionRow = versionDobjForPublish.getRow("VERSION_INFO");
                        SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_USERS"));
                        sql.addSelectColumn(new Column("APPLICATION_USERS","*"));
                        sql.setCriteria(new Criteria(new Column("APPLICATION_USERS","VERSION_ID"),(Long)versionRow.get("VERSION_ID"),0));
                        DataObject myUserDobj = ownerPers.get(sql);
                        Iterator myClientRowsItr = myUserDobj.getRows("APPLICATION_USERS");
                        LOGGER.log(Level.SEVERE,"[Marketplace DEBUG]username - {0}",new Object[]{username});
                        while(myClientRowsItr.hasNext())
                        {
                	      		long taskId = -1;
                	      		Row myClientRow = (Row) myClientRowsItr.next();
				       	Long userZuid = info.getOrigUserId((Long)myClientRow.get("USERNAME_ZUID"));
                		// info is shared across iterations, and setIsOrg overwrites it for each
                		// user before that user's task is scheduled.
                		info.setIsOrg(userZuid+"");
                	      		ApplicationBean application = (ApplicationBean) BeanUtil.lookup("ApplicationBean",userZuid+"");
                	      		taskId = application.scheduleInstallAppTask(info, withData, userZuid, ticket);
                	      		// -1 is the initial value and the failure value checked here. Any
                	      		// other id is accepted.
                	      		if(taskId == -1){
                	      			throw new RuntimeException("Task ID cannot be -1. Problem while scheduling the installApp task.");
                	      		}
                    	    }
            	 }
            }
            else
            {
            		// On the install path the restore branch above always ran, so row is set here.
            		Long appId = (Long)row.get("APP_ID");
            		Float version1 = (Float)versiondob.getRow("VERSION_INFO").get("VERSION");
            		appInstallInfo(info.getAppId(),appId,info.getCallbackUrl(),appName,ownerzuid,ownername,userzuid,username,version1);
            }
		String userEmailId = null;
            if ( isPublish )
            {
                // Only a public publish opens internal app access and turns off the secured
                // connection.
                if(!isPrivatePublish)
                {
                    changeInternalAppAccess(true, userzuidStr, appName);
	      	    AppCreatorUtil.setSecuredConnection((String)row.get("APP_NAME"),false);
	       }
            }
            else
            {
                  // A failure while applying the GApp domain is logged and swallowed so the
                  // install still completes. webAppRow is set here because this is the install
                  // path.
                  try
                  {
        	    if(info.getGAppDomain()!=null)
                  {
			ApiDao apiDao = ApiDao.getInstance();
        	      apiDao.setGAppAsDefaultSignIn(userzuid,(Long)webAppRow.get(1), info.getGAppDomain());
			apiDao.rebrandAsExternalService(userzuid);
                  }
			   }
                  catch(Exception e)
                  {
			LOGGER.log(Level.SEVERE,"Problem while updating the app with GApp domain in ["+username+"]. InstallApp detail : ["+ info.getOwnerzuid()+"] - ["+ info.getCallbackUrl()+"]",e);
                  }
            }
            String insallappsucmsgmail = AppCreatorUtil.getMessage(com.adventnet.appcreator.util.GeneralUtil.getLocale(userzuidStr),"zc.app.publish.insallappsucmsgmail",new String[]{username,appName,info.getAppName()});
            // Failures while posting the owner and user messages are logged only and never fail
            // the clone.
            try
            {
                if(!isPublish)
                {
                    String message = username + " has added your " + info.getAppName() + " application";
                    com.adventnet.zoho.platform.util.Util.addMessage(ticket,null,ownername,message,message);
                    String installsuccessmsg=AppCreatorUtil.getMessage(com.adventnet.appcreator.util.GeneralUtil.getLocale(userzuidStr),"zc.app.publish.installmsg",new String[]{info.getAppName()});
                    com.adventnet.zoho.platform.util.Util.addMessage(ticket,null,username,installsuccessmsg,installsuccessmsg);
                }
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE,"Exception occured while sending message: ",e);
            }
           return tmp;
        }
        catch (Throwable e)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            LOGGER.log(Level.SEVERE,"Exception",e);
            LOGGER.log(Level.SEVERE,"Error in cloneAndCreateApp ",e);
            String publishErrorMessage = null;
            String publishErrorTrace = null;
            // On a failed publish, the owner's data is checked for a version of this app that
            // matches the demo-link criteria. For private publishes the lookup also joins
            // APPLICATION_USERS. If nothing matches, the app is removed from the gallery.
            if (isPublish)
            {
                try{
                    Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
                    SelectQuery sq = new SelectQueryImpl(new Table("APPLICATION_INFO"));
                    sq.addSelectColumn(new Column(null,"*"));
                    Join join1 = new Join("APPLICATION_INFO","VERSION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"},2);
                    
                    if(info.isPrivatePublish()){
                        sq.addJoin(new Join("APPLICATION_INFO","APPLICATION_USERS",new String[]{"APP_ID"},new String[]{"APP_ID"},2));
                    }
                    
                    sq.addJoin(join1);
                    Criteria cri = new Criteria(new Column("VERSION_INFO","APP_ID"),new Long(info.getAppId()),0);
                    cri = cri.and(new Criteria(new Column("VERSION_INFO","DEMO_LINK_NAME"),null,1));
                    sq.setCriteria(cri);
                    DataObject dobj = pers.get(sq);
                    Row versionRow = dobj.getRow("VERSION_INFO");
                    if (versionRow == null)
                    {
                        removeFromGallery(info.getOwnerzuid(), info);
                    }
                }
                catch(Exception ex){
                    StringWriter sw1 = new StringWriter() ;
                    PrintWriter pw1 = new PrintWriter(sw1);
                    publishErrorMessage = ex.getMessage();
                    ex.printStackTrace(pw1);
                    publishErrorTrace = sw1.toString();
                    LOGGER.log(Level.SEVERE,"Error in changing the globalapp status of an app while publish process fail ",ex);
                }
            }
            try
            {
	            	boolean isLocalServer = PropertiesUtil.StaticResource.getIsDevSetup();
                String message = "Problem while cloning application\n";
                message = message + "\nIs Local Server : "+ isLocalServer;
                message = message + "\nCreator Host : "+ com.adventnet.appcreator.util.DataModelConstants.ZC_SETUPNAME;
	        	  message = message + "\n\nApplication Details:\n";
	        	  message = message + "\nAppName : "+ info.getAppName() ;
	              message = message + "\nAppLinkName : "+ info.getCallbackUrl() ;
	              message = message + "\nFrom Account : "+ ownername;
	              message = message + "\nTo Account : "+ username;
                if(publishErrorMessage != null && publishErrorTrace != null){
                    message = message + "\n\nPublish Error Message : "+ publishErrorMessage;
                    message = message + "\n\nPublish Error StackTrace : \n\n"+ publishErrorTrace;
                }
                LOGGER.log(Level.SEVERE, CreatorExceptionTag.APP_CLONE_ISSUE.toString() + " :: " +"[Clone App] Problem while cloning application " + message, e);
            }
            catch(Exception se)
            {
                LOGGER.log(Level.SEVERE,"Error in cloneAndCreateApp sendMail error : ",se);
            }
            // The original throwable is always rethrown after logging, whatever happened during
            // cleanup.
            throw e;
        }
    }
    
    public Map getCategories()
    {
        return categories;
    }
    
    public Map getServiceCategories()
    {
        return this.serviceCategories;
    }
    
    public String getCategory(long catID)
    {
        // Regular categories are checked first, then service categories. The result is null when
        // neither map holds the id. Both maps must already be populated.
        String catName = (String) categories.get(new Long(catID));
	 if (catName == null)
	 {
	 	catName = (String) serviceCategories.get(new Long(catID));
	 }
        return catName;
    }
    
    public Long getCategoryID(String category)
    {
        // The result is -1 when the name map was never loaded, and null when it is loaded but
        // lacks the name.
        if (null != catNameVsCatID)
        {
            return (Long) catNameVsCatID.get(category);
        }
        else
        {
            return new Long(-1);
        }
    }
    
    public ArrayList getRecentDiscussions() throws Exception
    {
        ArrayList recentDiscussions = new ArrayList();
        String docUrl = "http://discussions"+PropertiesUtil.ZCProperties.getCreatorDomain()+"/ForumRss.do?fId=2266000000010972&forumGroupId=2266000000002001";
        Document document = getDocument(docUrl, "POST", null, "RECENT_DISCUSSIONS"+System.currentTimeMillis());
        if (document == null)
        {
            throw new RuntimeException("Problem while fetching the recent discussions ");
        }
        NodeList items = document.getElementsByTagName("item");
        // At most the first 5 feed items are used.
        int length = (items.getLength()>5) ? 5 : items.getLength();
        for (int i=0;i<length;i++)
        {
            Node item = items.item(i);
            NodeList childs = item.getChildNodes();
            String title = null, link = null, desc = null, author = null;
            for (int j=0;j<childs.getLength();j++)
            {
                Node child = childs.item(j);
                if (child.getNodeName().equalsIgnoreCase("title"))
                {
                    title = child.getFirstChild().getTextContent();
                }
                else if (child.getNodeName().equalsIgnoreCase("link"))
                {
                    link = child.getFirstChild().getTextContent();
                }
                else if (child.getNodeName().equalsIgnoreCase("description"))
                {
                    desc = child.getFirstChild().getTextContent();
                    // Markup tags become spaces. The text is cut to 150 characters and "..." is
                    // always appended, so a description is at most 153 characters.
                    desc = desc.replaceAll("<[^>]*>", " ");
                    if (desc.length()>150){desc = desc.substring(0, 150);}
                    desc = desc+"...";
                }
                else if (child.getNodeName().equalsIgnoreCase("dc:creator") || child.getNodeName().equalsIgnoreCase("author"))
                {
                    author = child.getFirstChild().getTextContent();
                }
            }
            // Properties rejects null values. Each item therefore needs a title, link, description
            // and author child, or setProperty throws NullPointerException.
            Properties props = new Properties();
            props.setProperty("title", title);
            props.setProperty("link", link);
            props.setProperty("description", desc);
            props.setProperty("author", author);
            recentDiscussions.add(props);
        }
        return recentDiscussions;
    }
    
    public ArrayList<Properties> getTopDevelopers() throws Exception
    {
        ArrayList<Properties> developers = new ArrayList<Properties>();
        Connection con = null;
        DataSet ds = null;
        try
        {
        	// Apps are counted per owner, only global apps with STATUS 1. The top 10 owners are
        	// returned, highest count first.
        	Column countColumn = new Column("APPLICATION_INFO","OWNER_ZUID").count();
        	SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        	sql.addSelectColumn(new Column("APPLICATION_INFO","OWNERNAME"));
        	sql.addSelectColumn(new Column("APPLICATION_INFO","OWNER_ZUID"));
        	sql.addSelectColumn(countColumn);
        	sql.addSortColumn(new SortColumn(countColumn,false));
        	sql.setRange(new Range(0,10));
        	List<Column> groupByColumns = new ArrayList<Column>();
        	groupByColumns.add(new Column("APPLICATION_INFO","OWNER_ZUID"));
        	GroupByClause gbc = new GroupByClause(groupByColumns);
        	sql.setGroupByClause(gbc);
        	Criteria criteria = new Criteria(new Column("APPLICATION_INFO","STATUS"),Integer.valueOf(1),0);
    	    criteria = new Criteria(new Column("APPLICATION_INFO","GLOBALAPP"),true,0).and(criteria);
            sql.setCriteria(criteria);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            ds = relAPI.executeQuery(sql, con);
            String ulist = "";
            while (ds.next())
            {
                String ownerName = (String)ds.getValue(1);
                Long ownerzuid = (Long)ds.getValue(2);
                Integer appsCount = (Integer)ds.getValue(3);
                Properties props = new Properties();
                props.setProperty("name", ownerName);
                props.setProperty("zuid", ownerzuid.toString());
                props.setProperty("count", appsCount.toString());
                // isOnline is always "false" here.
                props.setProperty("isOnline", "false");
                ulist += ownerName + ",";
                developers.add(props);
            }
        }
        finally
        {
			// Close failures are ignored so they never mask an exception from the query.
			try
            {
                if(ds != null)
                {
                    ds.close();
                    ds = null;
                }
                if(con != null)
                {
                    con.close();
                    con = null;
                }
            }
            catch(Exception e)
            {
            }
        }    	
        return developers;
    }

    public ArrayList<Properties> getPopularTags() throws Exception
    {
        ArrayList<Properties> tags = new ArrayList<Properties>();
        Connection con = null;
        DataSet ds = null;
        try
        {
            // find the min and max
            int min = -1;
            int max = -1;
            Column countColumn = new Column("APPLICATION_TAGS","TAG").count();
            // The count is aliased as APP_ID so the outer query over the derived table can select
            // it by that column name.
            countColumn.setColumnAlias("APP_ID");
            SelectQuery subsql = new SelectQueryImpl(new Table("APPLICATION_TAGS"));
            subsql.addSelectColumn(new Column("APPLICATION_TAGS","TAG"));
            subsql.addSelectColumn(countColumn);
            subsql.addSortColumn(new SortColumn(countColumn,false));
            // Ties in count are broken by tag name, so which 30 tags are kept is deterministic.
            subsql.addSortColumn(new SortColumn(new Column("APPLICATION_TAGS","TAG"),true));
            subsql.setRange(new Range(0,30));
        	List<Column> groupByColumns = new ArrayList<Column>();
        	groupByColumns.add(new Column("APPLICATION_TAGS","TAG"));
        	GroupByClause gbc = new GroupByClause(groupByColumns);
        	subsql.setGroupByClause(gbc);
            SelectQuery sql = new SelectQueryImpl(new DerivedTable("APPLICATION_TAGS",subsql));
            sql.addSelectColumn(new Column("APPLICATION_TAGS","TAG"));
            sql.addSelectColumn(new Column("APPLICATION_TAGS","APP_ID"));
            // The kept tags are then returned in alphabetical order, not by count.
            sql.addSortColumn(new SortColumn(new Column("APPLICATION_TAGS","TAG"),true));            
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            ds = relAPI.executeQuery(sql, con);
            while (ds.next())
            {
                String tag = (String) ds.getValue(1);
                // The count comes back as a String from the derived table and is parsed.
                Integer count = Integer.parseInt((String) ds.getValue(2));
                // -1 marks "no row yet". The first row seeds both min and max.
                if (min == -1)
                {
                    min = count;
                    max = count;
                }
                else if (count<min)
                {
                    min = count;
                }
                else if (count>max)
                {
                    max = count;
                }
                Properties props = new Properties();
                props.setProperty("tag", tag);
                props.setProperty("count", count.toString());
                tags.add(props);
            }
            // calculate relative font size
            int diff = max - min;
            for (int i=0;i<tags.size();i++)
            {
                Properties props = (Properties) tags.get(i);
                int count = Integer.parseInt(props.getProperty("count"));
                // Sizes run from 11 for the rarest tag to 23 for the most common, with integer
                // division. With min 2 and max 10, a count of 6 gives 11 + 48/8 = 17, and a count
                // of 3 gives 11 + 12/8 = 12. If every count is equal, or only one tag exists, all
                // sizes are 11. With no rows the loop does not run.
                int size = (diff == 0) ? 11 : 11 + (12*(count-min)/(diff));
                props.setProperty("fontsize", String.valueOf(size));
            }
        }
        finally
        {
	        	try
            {
                if(ds != null)
                {
                    ds.close();
                    ds = null;
                }
                if(con != null)
                {
                    con.close();
                    con = null;
                }
            }
            catch(Exception e)
            {
            }
        }
        return tags;
    }    
    
    public void delete(String ownerzuid,String callbackUrl) throws DataAccessException
    {
        LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] delete");
        try
        {
            // ownerzuid may be a numeric ZUID or a screen name. A non-numeric value is resolved to
            // a ZUID and the delete is retried.
            delete(new Long(ownerzuid),callbackUrl);
        }
        catch (NumberFormatException nfe)
        {
            delete(Long.valueOf(Util.getZUID(ownerzuid)),callbackUrl);
        }
    }
}
