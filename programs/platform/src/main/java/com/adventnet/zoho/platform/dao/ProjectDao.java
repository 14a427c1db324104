/*
 * Stores and edits project requirement postings in three places: a local ProjectPostings table in
 * the "Public" persistence, a forum topic, and a record in the application-request-tracker Creator
 * app. Adding a requirement creates the forum topic first. Its id is then passed to
 * addReqInCreator and saved as FORUM_TOPIC_ID, so that id links the local row, the forum post and
 * the Creator record, and later reads and updates find the posting by it. Status changes go only
 * to Creator and select the record by its numeric request id. The rest returns option lists for
 * the posting form, and getInstalledUsers lists the users an app was shared to.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.util.ForumUtil;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.client.api.ZohoCreatorClient;
import com.zoho.client.api.ZohoError;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectDao
{
	/**
	 * One shared instance, created lazily by getInstance; the class keeps no other state, so each
	 * method works only from its arguments and the stores it calls.
	 */
	private static ProjectDao dao = null;
	private static final Logger LOGGER = Logger.getLogger(ProjectDao.class.getName());
	public static ProjectDao getInstance()
	{
		// The object is created on the first call, and every later call returns that same object.
		if (dao == null)
		{
			dao = new ProjectDao();
		}
		return dao;
	}
	
	/**
	 * This Method addProjectReq is used add data to DB and server
	 * 
	 */

	public String addProjectReq(ProjectInfo projectinfo, String ticket, Long ownerzuid)
	{
		String pageFilePath = null;
		String fileName = null;
		// Filled only when the form gave no contact email, so that CONTACT_ID can fall back to the
		// owner's login email.
		String loginuserid = null;
		Long forumtopicid = null;
		if(projectinfo.getProjectcontactemail() == null && ownerzuid!=null)
		{
			loginuserid = AppCreatorUtil.getEmailFromZuid(ownerzuid);
		}
		try
		{
			if (projectinfo.getProjectsupdoc() != null)
			{
				fileName = projectinfo.getProjectsupdocFileName();
				// The stored name is the current time in milliseconds, an underscore, then the
				// uploaded file name, e.g. "<millis>_spec.pdf" for "spec.pdf". The same path goes
				// to the forum post, the Creator upload and the SUPPORT_DOC column.
				pageFilePath = System.currentTimeMillis() + "_" + fileName;
			}
			String screenName=null;
			if(ownerzuid!=null)
			{
				screenName = Util.getScreenName(ownerzuid);
			}
			// The forum topic is created first because its id is needed by both the Creator record
			// and the local row; a null id does not stop the later steps, but it makes this method
			// return "Failure".
			forumtopicid = ForumUtil.addNewForum(projectinfo,ticket,screenName,pageFilePath);	//adding a new Forum Post
			// Errors inside the Creator call's try block come back as null rather than being
			// thrown, so the local insert below still runs; exceptions raised before that block,
			// such as while building the client, reach the catch here and skip the insert.
			String outputCreator = addReqInCreator(projectinfo,ticket,screenName,ownerzuid,pageFilePath,forumtopicid,"add"); //adding data in creator
			//next adding data locally
			Persistence pers = AppCreatorUtil.getPersistence("Public");
			DataObject dobj = DataAccess.constructDataObject();
			Row r = new Row("ProjectPostings");
			r.set("PROJECT_TITLE", projectinfo.getProjecttitle());
			r.set("POSTED_BY", screenName);
			r.set("POSTED_USER_ZUID", ownerzuid);
			r.set("CATEGORY", projectinfo.getProjectcate());
			r.set("REQUIREMENT_TYPE", projectinfo.getRecuritmenttype());
			r.set("PROJECT_TYPE", projectinfo.getProjecttype());
			// For Fixed Billing, a "-Select-" placeholder duration is stored as null; for every
			// other project type the value is stored as given, even if it is the placeholder.
			if(projectinfo.getProjecttype().equalsIgnoreCase("Fixed Billing") && projectinfo.getDuration().equalsIgnoreCase("-Select-"))
			{
				r.set("DURATION",null);
			}
			else
			{
				r.set("DURATION", projectinfo.getDuration());
			}
			// Hours per week follow the same placeholder rule as DURATION above.
			if(projectinfo.getProjecttype().equalsIgnoreCase("Fixed Billing") && projectinfo.getHrsweek().equalsIgnoreCase("-Select-"))
			{
				r.set("HOURLY_WEEK",null);
			}
			else
			{
				r.set("HOURLY_WEEK", projectinfo.getHrsweek());
			}
			r.set("HOURLY_RATE", projectinfo.getHrsrate());
			r.set("LOCATION_PREFERENCE",projectinfo.getLocation());
			// When no location preference is set, any country chosen on the form is dropped and
			// COUNTRY is stored as null.
			if(projectinfo.getLocation() == false)
			{
				r.set("COUNTRY",null);
			}
			else
			{
				r.set("COUNTRY", projectinfo.getCountry());
			}
			r.set("ZIP_CODE", projectinfo.getZipcode());
			r.set("CITY", projectinfo.getCity());
			r.set("PROJECT_DESCRIPTION", projectinfo.getProjectdesc());
			r.set("TIME_SPAN", projectinfo.getProjecttimespan());
			r.set("PROJECT_BUDGET", projectinfo.getProjectbudget());
			if(pageFilePath!=null)
			{
				// SUPPORT_DOC gets a leading slash, e.g. "/<millis>_spec.pdf"; with no upload the
				// column is set to null.
				r.set("SUPPORT_DOC", "/"+pageFilePath);
			}
			else
			{
				r.set("SUPPORT_DOC", pageFilePath);
			}
			if(projectinfo.getProjectcontactemail()!=null)
			{
				r.set("CONTACT_ID", projectinfo.getProjectcontactemail());
			}
			else
			{
				r.set("CONTACT_ID", loginuserid);
			}
			// The column is left unset when forum creation returned null, so that row cannot later
			// be found by getProjectReqInfo or updateProjectReq, which both search on
			// FORUM_TOPIC_ID.
			if(forumtopicid!=null)
			{
				r.set("FORUM_TOPIC_ID", forumtopicid);
			}
			dobj.addRow(r);
			pers.add(dobj);
			// The local row is already saved at this point, so "Failure" can come back even though
			// a row exists. "Success" needs both a forum topic id and a Creator result equal to
			// "Success", ignoring case.
			if("Success".equalsIgnoreCase(outputCreator) && forumtopicid!=null)
			{
				return "Success";
			}
			else{
				return "Failure";
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Problem while adding data for Project Requirement",ex);
		}
		// null means an exception stopped the sequence; steps that had already finished, such as
		// the forum post or the Creator record, are not undone.
		return null;
	}	
	
	
	/**
	 * add or update requirements in Creator
	 */
	public String addReqInCreator(ProjectInfo projectinfo,String ticket, String screenName,Long ownerzuid, String pageFilePath, Long forumtopicid,String reqTask) throws Exception
	{
		ZohoCreatorClient zc = Util.getZohoCreatorClient(screenName,ticket);
		zc.setMethod("POST");
		String output;
		String criteriaStr= "";
		if(reqTask.equalsIgnoreCase("update"))
		{
			// use the numeric id so that the request value cannot alter the criteria expression
			criteriaStr = "(ForumTopicId == "+forumtopicid+")";
		}
		HashMap projectdetails = new HashMap();
		// Only the title and description are URL-encoded, using the single-argument form that
		// takes the platform default charset; every other value goes into the map as it is.
		projectdetails.put("Title" ,URLEncoder.encode(projectinfo.getProjecttitle()));
		projectdetails.put("Description" ,URLEncoder.encode(projectinfo.getProjectdesc()));
		String loginuserid = AppCreatorUtil.getEmailFromZuid(ownerzuid);
		String cnt="0";
		// On update the owner identity fields (Email_ID, ZohoName and Email_Id_to_Communicate) are
		// never sent; they are included only when adding.
		if(loginuserid!=null && !(reqTask.equalsIgnoreCase("update")))
		{	
		projectdetails.put("Email_ID" ,loginuserid);
		}
		if(ownerzuid!=null && !(reqTask.equalsIgnoreCase("update")))
		{
			projectdetails.put("ZohoName" , screenName);
		}
		// A "-Select-" placeholder for category, duration or hours per week is left out of the
		// map, whatever the project type, unlike the local row, which keeps the placeholder for
		// non-fixed-billing types.
		if(!(projectinfo.getProjectcate().equals("-Select-")))
		{
			projectdetails.put("Category" ,projectinfo.getProjectcate());
		}
		projectdetails.put("Recuritment_Type", projectinfo.getRecuritmenttype());
		projectdetails.put("Project_Type",projectinfo.getProjecttype());
		if(!(projectinfo.getDuration().equals("-Select-")))
		{
			projectdetails.put("HB_Duration",projectinfo.getDuration());
		}
		if(!(projectinfo.getHrsweek().equals("-Select-")))
		{
			projectdetails.put("HB_Hours_week", projectinfo.getHrsweek());
		}
		if(projectinfo.getHrsrate()!=null)
		{
			projectdetails.put("HB_Hours_rate" ,projectinfo.getHrsrate());
		}
		// Country is sent only with "Specify"; otherwise Location_Preference is "None" and the map
		// has no Country key.
		if(projectinfo.getLocation())
		{
			projectdetails.put("Location_Preference","Specify");

			projectdetails.put("Country" , projectinfo.getCountry());
		}
		else
		{
			projectdetails.put("Location_Preference","None");
		}
		if(projectinfo.getZipcode()!=null)
		{
			projectdetails.put("Zip_Code" , projectinfo.getZipcode());
		}
		if(projectinfo.getCity()!=null)
		{
			projectdetails.put("City"  , projectinfo.getCity());

		}
		if(projectinfo.getProjecttimespan()!=null)
		{
			projectdetails.put("Time_Span" ,projectinfo.getProjecttimespan());
		}
		if(projectinfo.getProjectbudget()!=null)
		{
			projectdetails.put("Budget" ,projectinfo.getProjectbudget());
		}
		// The contact email falls back to the owner's login email when none was given; if both are
		// null, the field is omitted.
		if(projectinfo.getProjectcontactemail()!=null && !(reqTask.equalsIgnoreCase("update"))){

			projectdetails.put("Email_Id_to_Communicate" , projectinfo.getProjectcontactemail());
		}
		else if(projectinfo.getProjectcontactemail()==null && loginuserid!=null && !(reqTask.equalsIgnoreCase("update")))
		{
			projectdetails.put("Email_Id_to_Communicate" , loginuserid);
		}
		try
		{
			output = "";
			if(reqTask.equalsIgnoreCase("update"))
			{
				output = zc.updateRecord("application-request-tracker", "My_Postings", criteriaStr, projectdetails);
			}
			else
			{
				// A new record starts Open, with the string "0" for votes and replies.
				// Long.toString unboxes forumtopicid, so a null topic id throws here and the catch
				// below returns null.
				projectdetails.put("Status", "Open");
				projectdetails.put("Votes",cnt);
				projectdetails.put("Replies_Count",cnt);
				projectdetails.put("ForumTopicId" , Long.toString(forumtopicid));
				output = zc.addRecord("application-request-tracker", "Application_Request", projectdetails);
			}
			if(projectinfo.getProjectsupdoc()!=null && forumtopicid!=null)
			{
				// The attachment is uploaded after the add or update, keyed by forum topic id on
				// the Application_Request form, and only when both a document and a topic id
				// exist.
				Util.updateFileForRecord("Application Request Tracker","Application_Request","Upload_Supporting_Docs",forumtopicid,pageFilePath,projectinfo.getProjectsupdoc());
			}
		}
		catch(ZohoError zerror)
		{
			LOGGER.log(Level.SEVERE,"Problem while update/add rec in zc error",zerror);
			return null;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Problem while update/add rec",ex);
			return null;
		}
		finally
		{
			// Runs after a normal return and after either catch, so the client's auth token is
			// deleted even when null is returned.
			Util.deleteAuthtoken(zc.getAuthtoken());
		}
		return output;
	}

	/**
	 * This Method getProjectReqInfo is used for get details from DB
	 * 
	 */
	public String getProjectReqInfo(ProjectInfo projectInfo, Long ownerzuid)
	{
		try
		{

			Persistence pers = AppCreatorUtil.getPersistence("Public");
			SelectQuery selectQuery = new SelectQueryImpl(new Table("ProjectPostings"));
			selectQuery.addSelectColumn(new Column(null,"*"));
			// The string id is parsed with Long.valueOf; a non-numeric id throws and the method
			// returns "failure".
			Criteria criteria = new Criteria(new Column("ProjectPostings", "FORUM_TOPIC_ID"), Long.valueOf(projectInfo.getForumTopicId()), 0);
			selectQuery.setCriteria(criteria);
			DataObject dobj = pers.get(selectQuery);
			Row row = dobj.getRow("ProjectPostings");
			Long forumTopicId = (Long) row.get("FORUM_TOPIC_ID");
			Long projectOwnerZuid = (Long) row.get("POSTED_USER_ZUID");
			// Fields are copied into projectInfo only when the caller owns the posting. Otherwise
			// the forum topic id is set to "" and "success" is still returned, so callers must
			// check the id, not the result string. A null ownerzuid throws here and gives
			// "failure".
			if (ownerzuid.equals(projectOwnerZuid))
			{
				projectInfo.setProjecttitle((String) row.get("PROJECT_TITLE"));
				projectInfo.setProjectcate((String) row.get("CATEGORY"));
				projectInfo.setProjectsubcate((String) row.get("SUB_CATEGORY"));
				projectInfo.setRecuritmenttype((String) row.get("REQUIREMENT_TYPE"));
				projectInfo.setProjecttype((String) row.get("PROJECT_TYPE"));
				projectInfo.setDuration((String) row.get("DURATION"));
				projectInfo.setHrsweek((String) row.get("HOURLY_WEEK"));
				projectInfo.setHrsrate((String) row.get("HOURLY_RATE"));
				// LOCATION_PREFERENCE is read back as the Boolean that addProjectReq stored.
				projectInfo.setLocation((Boolean) row.get("LOCATION_PREFERENCE"));
				projectInfo.setCountry((String) row.get("COUNTRY"));
				projectInfo.setZipcode((String) row.get("ZIP_CODE"));
				projectInfo.setCity((String) row.get("CITY"));
				projectInfo.setProjectdesc((String) row.get("PROJECT_DESCRIPTION"));
				projectInfo.setProjecttimespan((String) row.get("TIME_SPAN"));
				projectInfo.setProjectbudget((String) row.get("PROJECT_BUDGET"));
				projectInfo.setProjectcontactemail((String) row.get("CONTACT_ID"));
				projectInfo.setForumTopicId(Long.toString(forumTopicId));
			}
			else
			{
				projectInfo.setForumTopicId("");
			}

			return "success";
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception",ex);
		}
		return "failure";
	}

	/**
	 * This Method getProjectCategories is used for get categories
	 * 
	 */
	public List getProjectCategories()
	{
		// Unlike the other option lists, this one has no "-Select-" entry; the category check in
		// addReqInCreator only matters if a caller supplies that placeholder itself.
		List procat = new ArrayList();
		procat.add("Add-ins");
		procat.add("Customer Support");
		procat.add("Education");
		procat.add("Examples");
		procat.add("Finance");
		procat.add("General");
		procat.add("Health Care");
		procat.add("Human Resources");
		procat.add("Information Technology");
		procat.add("Knowledge Management");
		procat.add("Legal");
		procat.add("Manufacturing");
		procat.add("Marketing");
		procat.add("Non-Profit");
		procat.add("Personal");
		procat.add("Product Management");
		procat.add("Professional Services");
		procat.add("Project Management");
		procat.add("Real Estate");
		procat.add("Sales");
		procat.add("Software");
		procat.add("Supply Chain");
		procat.add("Team Management");
		return procat;
	}
	/**
	 * This Method getProjectSubcategories is used for get SubCategories
	 * 
	 */
	public List getProjectSubcategories()
	{
		List prosubCate = new ArrayList();
		// "-Select-" is the entry meaning no choice; the shown code tests for it only on category,
		// duration and hours per week, not on sub-category.
		prosubCate.add("-Select-");
		prosubCate.add("JAVA");    
		prosubCate.add("PHP");
		prosubCate.add("MySQL");
		prosubCate.add("HTML");
		prosubCate.add("ASP");
		prosubCate.add("JavaScript");
		prosubCate.add("AJAX");
		prosubCate.add("VB.NET");
		prosubCate.add("JSP");
		return prosubCate;
	}

	/**
	 * This Method getProjectFixedDet is used for get details of Fixed_details
	 * 
	 */
	public List getProjectFixedDet()
	{
		List proFixedDet = new ArrayList();
		// The budget options start with the same "-Select-" entry, which no shown method checks
		// for in the budget value.
		proFixedDet.add("-Select-");
		proFixedDet.add("less than $1000");    
		proFixedDet.add("$1000");
		proFixedDet.add("greater than $1000");
		return proFixedDet;

	}

	/**
	 * This Method getProjectDuration is used for get Duration
	 * 
	 */
	public List getProjectDuration()
	{
		List proDuration= new ArrayList();
		// addProjectReq, updateProjectReq and addReqInCreator compare against this exact
		// "-Select-" text, so renaming it changes how they handle an unset duration.
		proDuration.add("-Select-");
		proDuration.add("10 Days");    
		proDuration.add("15 Days");
		proDuration.add("1 month");
		proDuration.add("2 months");
		proDuration.add("More than 2 months");
		return proDuration;
	}

	/**
	 * This Method getProjectWeek is used for get week details
	 * 
	 */
	public List getProjectWeek()
	{
		List proWeek = new ArrayList();
		// The hours-per-week placeholder is matched by the same "-Select-" text checks as
		// duration.
		proWeek.add("-Select-");
		proWeek.add("25hrs");    
		proWeek.add("30hrs");
		proWeek.add("35hrs");
		proWeek.add("40hrs");
		proWeek.add("45hrs");
		proWeek.add("50hrs");
		return proWeek;
	}

	/**
	 * This Method getProjectCountry is used for get details of Country
	 * 
	 */
	public List getProjectCountry()
	{
		List country = new ArrayList();
		// Country names come from every locale the JVM offers, shown in the default display
		// locale. Names are kept in the order the locales are listed, and a name is added only
		// once even when several locales share a country.
		Locale[] avail_loc = Locale.getAvailableLocales();
		for(int i=0;i<=avail_loc.length-1;i++)
		{
			try{
				String countryName=avail_loc[i].getDisplayCountry();
				if(countryName!=null && countryName!="" && !(country.contains(countryName)))
				{
					country.add(countryName);
				}
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.SEVERE,"Exception",ex);
			}
		}
		return country;
	}

	/**
	 * This Method getInstalledUsers is used for get InstallUsers from DB
	 * 
	 */
	public List getInstalledUsers(String appid)
	{
		List installed_users = new ArrayList();
		// Holds the SHARED_TO values already added, so each user appears once in the result.
		List check_users = new ArrayList();
		try
		{

			// Uses the default persistence, not the "Public" one used for postings.
			Persistence pers = AppCreatorUtil.getPersistence();
			SelectQuery selectQuery = new SelectQueryImpl(new Table("APP_INSTALLATION_INFO"));
			selectQuery.addSelectColumn(new Column(null,"*"));
			Criteria criteria = new Criteria(new Column("APP_INSTALLATION_INFO","OWNER_APP_ID"), appid,0);
			selectQuery.setCriteria(criteria);
			// With the second argument false the rows come in descending VERSION order, so the
			// first row seen for a user has their highest version. E.g. rows for one user with
			// versions 3 and 1 yield a single map with version 3.
			SortColumn sortcolumn = new SortColumn(new Column("APP_INSTALLATION_INFO","VERSION"), false);
			selectQuery.addSortColumn(sortcolumn);
			DataObject dobj = pers.get(selectQuery);
			Iterator iter = dobj.getRows("APP_INSTALLATION_INFO");
			while(iter.hasNext())
			{
				Row r = (Row)iter.next();
				if(!check_users.contains(r.get("SHARED_TO")))
				{
					check_users.add(r.get("SHARED_TO"));
					HashMap userdetails = new HashMap();
					userdetails.put("username", r.get("SHARED_TO"));
					userdetails.put("version", r.get("VERSION"));
					installed_users.add(userdetails);
				}
			}

		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception",ex);
		}
		// On an error, whatever was collected so far is returned, possibly an empty list, never
		// null.
		return installed_users;
	}

	/**
	 * This Method updateReqToClose is used for setting the Status of a Requirement to Closed in Creator
	 * 
	 */
	public String updateReqToClose(ProjectInfo projectInfo,String ticket,String sharedByDisp)
	{
		String id = Long.toString(projectInfo.getReqAppId());
		// The criteria uses the numeric request id, e.g. "(ID == 42)" for id 42, and selects the
		// record on the My_Postings form.
		String criteriaStr = "(ID == "+id+")";
		HashMap updateReqDetails = new HashMap();
		try
		{
			ZohoCreatorClient zc = Util.getZohoCreatorClient(sharedByDisp,ticket);
			zc.setMethod("POST");
			updateReqDetails.put("Status", "Closed");
			zc.updateRecord("application-request-tracker", "My_Postings", criteriaStr, updateReqDetails);
			Util.deleteAuthtoken(zc.getAuthtoken());
			return "success";
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception",ex);
		}
		return "failure";
	}
	/**
	 * This Method updateProjectReq is used for update data to DB and server
	 * 
	 */

	public String updateProjectReq(ProjectInfo projectinfo, String ticket, Long ownerzuid)
	{
		String pageFilePath  = null;
		String fileName = null;
		// Stays 0 if the string id cannot be parsed, in which case the Creator update targets
		// records with ForumTopicId 0.
		Long forumTopicIdLong = 0l;
		try
		{
			if (projectinfo.getProjectsupdoc()!= null) 
			{
				fileName = projectinfo.getProjectsupdocFileName();
				projectinfo.getProjectsupdoc();
				pageFilePath = System.currentTimeMillis() + "_" + fileName;
			}
			UpdateQuery updateQuery = new UpdateQueryImpl("ProjectPostings");
			// Unlike getProjectReqInfo, the criteria compares FORUM_TOPIC_ID with the id string as
			// given, without parsing it.
			updateQuery.setCriteria(new Criteria(new Column("ProjectPostings", "FORUM_TOPIC_ID"), projectinfo.getForumTopicId(), 0));
			Persistence pers = AppCreatorUtil.getPersistence("Public");
			updateQuery.setUpdateColumn("PROJECT_TITLE", projectinfo.getProjecttitle());
			updateQuery.setUpdateColumn("CATEGORY", projectinfo.getProjectcate());
			updateQuery.setUpdateColumn("REQUIREMENT_TYPE", projectinfo.getRecuritmenttype());
			updateQuery.setUpdateColumn("PROJECT_TYPE", projectinfo.getProjecttype());
			if(projectinfo.getProjecttype().equalsIgnoreCase("Fixed Billing") && projectinfo.getDuration().equalsIgnoreCase("-Select-"))
			{
				updateQuery.setUpdateColumn("DURATION",null);
			}
			else
			{
				updateQuery.setUpdateColumn("DURATION", projectinfo.getDuration());
			}
			if(projectinfo.getProjecttype().equalsIgnoreCase("Fixed Billing") && projectinfo.getHrsweek().equalsIgnoreCase("-Select-"))
			{
				updateQuery.setUpdateColumn("HOURLY_WEEK", null);
			}
			else
			{
				updateQuery.setUpdateColumn("HOURLY_WEEK", projectinfo.getHrsweek());
			}
			updateQuery.setUpdateColumn("HOURLY_RATE", projectinfo.getHrsrate());
			updateQuery.setUpdateColumn("LOCATION_PREFERENCE", projectinfo.getLocation());
			if(projectinfo.getLocation() == false)
			{
				updateQuery.setUpdateColumn("COUNTRY",null);
			}
			else
			{
				updateQuery.setUpdateColumn("COUNTRY", projectinfo.getCountry());
			}
			updateQuery.setUpdateColumn("ZIP_CODE", projectinfo.getZipcode());
			updateQuery.setUpdateColumn("CITY",projectinfo.getCity());
			updateQuery.setUpdateColumn("PROJECT_DESCRIPTION", projectinfo.getProjectdesc());
			updateQuery.setUpdateColumn("TIME_SPAN", projectinfo.getProjecttimespan());
			updateQuery.setUpdateColumn("PROJECT_BUDGET", projectinfo.getProjectbudget());
			// SUPPORT_DOC changes only when a new file was uploaded, and the owner and contact
			// columns are never touched by this update.
			if(pageFilePath!=null)
			{
				updateQuery.setUpdateColumn("SUPPORT_DOC", "/"+pageFilePath);
			}
			// The local update runs before the Creator and forum updates, so a later failure
			// leaves the local row changed.
			pers.update(updateQuery);
			try
			{
				forumTopicIdLong = Long.valueOf(projectinfo.getForumTopicId());
			}
			catch(Exception e)
			{
				
			}
			String screenName=null;
			if(ownerzuid!=null)
			{
				screenName = Util.getScreenName(ownerzuid);
			}
			// If addReqInCreator returns null, the comparison below throws, and the catch turns
			// that into "mypostings".
			String resultUpdApp = addReqInCreator(projectinfo,ticket,screenName,ownerzuid,pageFilePath,forumTopicIdLong,"update");
			String resultUpdForum = ForumUtil.updateForumPost(projectinfo,ticket,screenName,pageFilePath);
			// "updatedmypostings" is returned only when both updates report "success", ignoring
			// case; every other outcome, including exceptions, returns "mypostings".
			if(resultUpdApp.equalsIgnoreCase("success") && "success".equalsIgnoreCase(resultUpdForum))
			{
				return "updatedmypostings";
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Problem while updating requirements in db",ex);
		}
		return "mypostings";
	}
	
	/**
	 * This Method updateRequirementStatus is used for closing a Requirement in Creator with either the developer or the reason
	 * 
	 */
	public String updateRequirementStatus(ProjectInfo projectInfo,String ticket,String sharedByDisp)
	{
		String id = Long.toString(projectInfo.getReqAppId());
		String criteriaStr = "(ID == "+id+")";
		HashMap updateReqDetails = new HashMap();
		String devName = projectInfo.getDeveloperName();
		// "Continue", ignoring case, records the developer and clears Reason. Any other status
		// clears the developer and stores the reason. In both cases Status becomes Closed.
		if(projectInfo.getReqStatus().equalsIgnoreCase("Continue"))
		{
			updateReqDetails.put("Developer_Email_Id" ,devName);
			updateReqDetails.put("Reason", "");
		}
		if(!(projectInfo.getReqStatus().equalsIgnoreCase("Continue")))
		{
			updateReqDetails.put("Developer_Email_Id" ,"");
			updateReqDetails.put("Reason" ,projectInfo.getReqReason());
		}

		try
		{
			ZohoCreatorClient zc = Util.getZohoCreatorClient(sharedByDisp,ticket);
			zc.setMethod("POST");
			updateReqDetails.put("Status", "Closed");
			// Updates the Complete_details_of_Requirement form, not the My_Postings form used by
			// updateReqToClose.
			zc.updateRecord("application-request-tracker", "Complete_details_of_Requirement", criteriaStr, updateReqDetails);
			Util.deleteAuthtoken(zc.getAuthtoken());
			if(!(projectInfo.getReqStatus().equalsIgnoreCase("Continue")))
			{	
				return "Closed";
			}
			else if(!(projectInfo.getReqStatus().equalsIgnoreCase("Continue")))
			{	
				return "failure";
			}
			else
			{
				// For "Continue" the caller gets back the developer name; otherwise "Closed".
				return devName;
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception",ex);
		}
		return "failure";
	}
	/**
	 * This Method updateReqToOpen is used for setting the Status of a Requirement to Open in Creator
	 * 
	 */
	public String updateReqToOpen(ProjectInfo projectInfo,String ticket,String sharedByDisp)
	{
		String id = Long.toString(projectInfo.getReqAppId());
		String criteriaStr = "(ID == "+id+")";
		HashMap updateReqDetails = new HashMap();
		try
		{
			ZohoCreatorClient zc = Util.getZohoCreatorClient(sharedByDisp,ticket);
			zc.setMethod("POST");
			updateReqDetails.put("Status", "Open");			
			// The record is selected by numeric request id on the Complete_details_of_Requirement
			// form, as in updateRequirementStatus, and only its Status changes.
			zc.updateRecord("application-request-tracker", "Complete_details_of_Requirement", criteriaStr, updateReqDetails);
			Util.deleteAuthtoken(zc.getAuthtoken());
			return "success";
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception",ex);
		}
		return "failure";
	}
	
}
