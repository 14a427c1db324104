/*
 * Publishes applications as catalogue entries by writing APPLICATION_INFO and VERSION_INFO rows
 * into an owner's persistence. Public entries are then mirrored, with their version, tags and
 * ratings, into the persistence named "Public", while private entries record their permitted users
 * in APPLICATION_USERS. create and update both give private entries status 1 and public ones
 * status 7, clear the price for license type 1, and build a version row; on the public path they
 * then run addTags, addUpdatePublicInfos and changeStatus in that order. createService and
 * updateService do similar work for entries found by canvas URL in the default persistence.
 * privateCloneApp restores an owner's app into another user's account as a renamed "-dev" copy,
 * and on failure undoes the task property and app type before rethrowing.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.CreatorExceptionTag;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SendMailUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.creator.applicationdetails.ApplicationDetailsApi;
import com.zoho.creator.cassandra.cql.DeveloperWorkspaces;
import com.zoho.creator.config.util.PropertiesUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppPublish
{
	/**
	 * Lazily created shared instance; the class keeps no other per-call state, so every method
	 * works only through persistence calls.
	 */
	private static  AppPublish publish=null;
	private static final Logger LOGGER = Logger.getLogger(AppPublish.class.getName());
	public static AppPublish getInstance()
	{
		
		// Built on the first request and returned unchanged on every later call.
		if(publish==null)
		{
			publish= new AppPublish();
		}
		return publish;
	}
	
	public void addClientsForPrivatePublish(Long[] myWorkspaceActiveUsers,Long appId,Long versionId) throws Exception {
		// A null owner makes the four-argument form use the default persistence instead of an
		// owner-specific one.
		addClientsForPrivatePublish(myWorkspaceActiveUsers,appId,versionId,null);
	}

	/**
	 * Adds client(Zoho User) for a private application.
	 * @param myWorkspaceActiveUsers
	 * @param appId
	 * @param versionId
	 * @param appOwner
	 * @throws Exception
	 */
	public void addClientsForPrivatePublish(Long[] myWorkspaceActiveUsers,Long appId,Long versionId, String appOwner) throws Exception
	{
		Persistence pers = null;
		// The owner string picks whose persistence receives the user rows; create passes the owner
		// zuid here so the rows land beside the application they reference.
		if(appOwner != null){
			pers = AppCreatorUtil.getPersistence(appOwner);
		}else{
			pers = AppCreatorUtil.getPersistence();
		}
		DataObject dataObject= pers.constructDataObject();
		// Screen names are fetched once for the whole array; a zuid missing from the returned map
		// gets a null USER_NAME.
		HashMap <Long,String> zuidVsScreenName = AppCreatorUtil.getScreenNameFromZuid(myWorkspaceActiveUsers);
		// One APPLICATION_USERS row is added per array entry, so a repeated zuid produces repeated
		// rows and an empty array adds none.
		for(int i=0;i<myWorkspaceActiveUsers.length;i++)
		{
			Long zuid = myWorkspaceActiveUsers[i];
			Row row = new Row("APPLICATION_USERS");
			row.set("APP_ID", appId);
			row.set("VERSION_ID", versionId);
			row.set("USER_NAME", zuidVsScreenName.get(zuid));
			row.set("USERNAME_ZUID",zuid);
		
			dataObject.addRow(row);
		}
		// All user rows are written together in a single update call.
		pers.update(dataObject);
	}
	public long create(ApplicationInfo info)
	{
		// With no user array, a private-publish info ends in the catch block and returns -1,
		// because the array length is read there.
		return create(null,info);
	}
	public long create(Long[] myWorkspaceActiveUsers , ApplicationInfo info)
	{
		// create rejects an info without an owner name before writing anything; update checks the
		// owner zuid instead.
		if(info.getOwnername()==null)
		{
			return -1;
		}
		try
		{
			// Rows go to the owner's persistence, chosen by the owner zuid as a string; a null
			// zuid fails here and is caught, returning -1.
			Persistence pers=AppCreatorUtil.getPersistence(info.getOwnerzuid().toString());
			DataObject dobj=pers.constructDataObject();
			if(info.isPrivatePublish())
			{
			    // Filters the requested users down to members of either workspace: the keys of
			    // both detail objects are parsed as zuids and pooled. For example, users {5,8,9}
			    // with keys {5,7} and {9} leave {5,9}, in the input order.
			    if(myWorkspaceActiveUsers.length>0){
                                DeveloperWorkspaces developerWorkspace = new DeveloperWorkspaces(Long.parseLong(AppCreatorUtil.getLoginUserZuid()));
                                DeveloperWorkspaces developerWorkspace1 = new DeveloperWorkspaces(AppCreatorUtil.getZohoSpaceId());
                                JSONObject json = developerWorkspace.getWorkspaceDetails();
                                JSONObject json1 = developerWorkspace1.getWorkspaceDetails();
                                List<Long> jsonKeysList = new ArrayList<>();
                                
                                // Workspace keys are strings; a key that does not parse as a long
                                // throws, and the outer catch turns that into -1.
                                for(Iterator itr = json.keys();itr.hasNext();){
                                    jsonKeysList.add(Long.parseLong((String)itr.next())); 
                                }
                                
                                for(Iterator itr1 = json1.keys();itr1.hasNext();){
                                    jsonKeysList.add(Long.parseLong((String)itr1.next())); 
                                }
                                // keep only users that belong to one of the workspaces
                                List<Long> workspaceActiveUsers =  new ArrayList<>(Arrays.asList(myWorkspaceActiveUsers));
                                
                                workspaceActiveUsers.retainAll(jsonKeysList);
                                myWorkspaceActiveUsers = new Long[workspaceActiveUsers.size()];
                                workspaceActiveUsers.toArray(myWorkspaceActiveUsers);
                            }
			    // If no requested user survives the filter, or none was given, nothing is written
			    // and -1 is returned.
			    if(myWorkspaceActiveUsers.length ==0){
				return -1;
			    }
				// Private entries get status 1 and public ones status 7, the same pair that update
				// assigns.
				info.setStatus(1);
			}
			else
			{
				info.setStatus(7);
			}
			// The APP_ID on this row is the key that the version row, the property row and the
			// returned value all use.
			Row ro = ApplicationDao.getAppInfo(info);
			
			dobj.addRow(ro);
			// For license type 1 the price is cleared before it is copied, so such version rows
			// store a null price.
			if(info.getLicenseType()==1)
			{
				info.setPrice(null);
			}
			// A newly created application always starts at version 1.0.
			Row versionRow = new Row("VERSION_INFO");
			versionRow.set("APP_ID", ro.get("APP_ID"));
			versionRow.set("VERSION", new Float(1));
			versionRow.set("HAS_DATA", info.isWithData());
			versionRow.set("WITH_SOURCE", info.isWithSource());
			versionRow.set("LICENSE_TYPE", info.getLicenseType());
			versionRow.set("PRICE", info.getPrice());
			versionRow.set("EVALUATION_PERIOD",info.getEvaluationPeriod());
			// STATUS is set only for public entries; private ones leave the column unset.
			if(!info.isPrivatePublish())
			{
				versionRow.set("STATUS", 0);
			}
			dobj.addRow(versionRow);
			// The property row is added only when source is excluded and only scripts are hidden,
			// with the value "1".
			if(!info.isWithSource() && info.isHideScriptOnly()){
                            Row propsRow = new Row("APPLICATION_INFO_PROPERTIES");
                            propsRow.set("APP_ID", ro.get("APP_ID"));
                            propsRow.set("PROP_NAME", "WITHOUT_SOURCE_OPTION");
                            propsRow.set("PROP_VALUE", String.valueOf(1));
                            dobj.addRow(propsRow);
                        }
			info.setVersion(new Float(1));
			// A single update stores the application, version and optional property rows together,
			// before any tags or users are written.
			pers.update(dobj);
			info.setAppId((Long)ro.get("APP_ID"));
			// Public entries store tags, copy themselves to "Public" and then change status. A
			// failure in the public copy is rethrown, caught below, and gives -1 even though the
			// owner rows are already stored.
			if(!info.isPrivatePublish())
			{
				addTags(info.getTags(),info.getAppId()); 
				addUpdatePublicInfos(info,versionRow);
				ApplicationDao.getInstance().changeStatus(info,1,Boolean.TRUE);
			}
			else{
				// The version row is read back from the data object after the update, and its
				// VERSION_ID keys the user rows.
				Row newVersionRow = dobj.getRow("VERSION_INFO");
				addClientsForPrivatePublish(myWorkspaceActiveUsers,(Long)newVersionRow.get("APP_ID"),(Long)newVersionRow.get("VERSION_ID"), info.getOwnerzuid().toString());
			}
			return (Long) ro.get("APP_ID");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error",e);
			return -1;
		}
	}
	public long update(ApplicationInfo info)
	{
		return update(null,info);
	}
	/**
	 * It updates application information. It uses application owner name and callback URL to identify application. A new version row is added if the latest version has a demo link, otherwise the latest version row is reused.
	 * @param info object of <class>ApplicationInfo</class> which holds application information.
	 * @return long-AppId of updated application if it is successful, -1 otherwise.
	 */
	public long update(String[] myclients , ApplicationInfo info)
	{
		// Only the owner zuid is checked here; a null name or callback URL reaches the query
		// criteria as is.
		if(info.getOwnerzuid()==null)
		{
			return -1;
		}
		try
		{
			// Finds the entry by owner name and callback URL; sorting VERSION descending with a
			// range of one row keeps only the latest version.
			SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
			selectquery.addSelectColumn(new Column(null,"*"));
			
			selectquery.addJoin(new Join("APPLICATION_INFO","VERSION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"},2));
			
			if(info.isPrivatePublish() )
			{
				// Private entries also pull their APPLICATION_USERS rows so the users of a reused
				// version can be deleted from the same data object.
				selectquery.addJoin(new Join("APPLICATION_INFO","APPLICATION_USERS",new String[]{"APP_ID"},new String[]{"APP_ID"},2));
			}
			Criteria ownerNameCrit = new Criteria(new Column("APPLICATION_INFO","OWNERNAME"),info.getOwnername(),0);
			Criteria callbackurlCrit = new Criteria(new Column("APPLICATION_INFO","CALLBACK_URL"),info.getCallbackUrl(),0);
			
			selectquery.setCriteria(ownerNameCrit.and(callbackurlCrit));
			selectquery.addSortColumn(new SortColumn(new Column("VERSION_INFO","VERSION"),false));
			selectquery.setRange(new Range(1,1));
			
			
			Persistence pers = AppCreatorUtil.getPersistence(String.valueOf(info.getOwnerzuid()));
			DataObject dataObject = pers.get(selectquery);
			Row row = dataObject.getRow("APPLICATION_INFO");
			if(info.isPrivatePublish())
			{
				info.setStatus(1);
			}
			else
			{
				info.setStatus(7);
			}
			// The found row is overwritten with the values from info, then marked as updated.
			ApplicationDao.getAppInfo(info,row);

			dataObject.updateRow(row);
			if(info.getLicenseType()==1)
			{
				info.setPrice(null);
			}
			
			// Picks the version number and row. With no existing version a new 1.0 row is added.
			// If the latest version has a demo link, a new row is added with version plus one, so
			// 2.0 becomes 3.0. Otherwise the latest row is reused and keeps its number.
			Float version = 0.00f;
			Row oldVersionRow = dataObject.getRow("VERSION_INFO");
			Row versionRow = new Row("VERSION_INFO");
			if(oldVersionRow == null)
			{
				version = version + 1;
				dataObject.addRow(versionRow);
			}else{
				version = (Float)oldVersionRow.get("VERSION");
				if( oldVersionRow.get("DEMO_LINK_NAME") != null)
				{
					version = version + 1;
					dataObject.addRow(versionRow);
				}
				else
				{
					versionRow = oldVersionRow;
					// The reused row's APP_ID is set to -1 here and set back to the application's
					// id further down, before the data object is written.
					versionRow.set("APP_ID", new Long(-1));
					dataObject.updateRow(versionRow);
					
					//delete versionrow from app_user table
					if(info.isPrivatePublish())
					{
						
						// Users tied to the reused version are deleted from the data object, and
						// this method adds no replacement user rows.
						Criteria userCriteria = new Criteria(new Column("APPLICATION_USERS","VERSION_ID"),(Long)versionRow.get("VERSION_ID"),0);
						dataObject.deleteRows("APPLICATION_USERS", userCriteria);
					}
				}
			}
			// These values apply to both the new and the reused version row.
			versionRow.set("APP_ID", row.get("APP_ID"));
			versionRow.set("HAS_DATA", info.isWithData());
			versionRow.set("WITH_SOURCE", info.isWithSource());
			versionRow.set("LICENSE_TYPE", info.getLicenseType());
			versionRow.set("VERSION", version);
			versionRow.set("PRICE", info.getPrice());
			versionRow.set("EVALUATION_PERIOD",info.getEvaluationPeriod());
			if(!info.isPrivatePublish())
			{
				versionRow.set("STATUS", new Integer(0));
			}
			info.setVersion(version);
			pers.update(dataObject);
			// Unlike create, this writes the property whenever source is excluded: "1" if only
			// scripts are hidden and "0" otherwise, through addOrUpdateAppProperties after the
			// main update.
			if(!info.isWithSource()){
                            String[] propNames = new String[]{"WITHOUT_SOURCE_OPTION"};
                            String[] propValues = new String[]{String.valueOf(0)};
                            if(info.isHideScriptOnly()){
                               propValues = new String[]{String.valueOf(1)};
                            }
                            ApplicationDao dao = ApplicationDao.getInstance();
                            dao.addOrUpdateAppProperties((Long)row.get("APP_ID"), propNames, propValues); 
                        }

			// Public entries repeat create's sequence: tags, the public copy, then the status
			// change.
			if(!info.isPrivatePublish())				
			{
				addTags(info.getTags(),(Long) row.get("APP_ID")); 
				addUpdatePublicInfos(info,versionRow);
				ApplicationDao.getInstance().changeStatus(info,1,Boolean.TRUE);
				
			}

			return (Long) row.get("APP_ID");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error",e);
			return -1;
		}
	}

	/**
	 * Adds or updates entry in the Public persistence
	 * @param info
	 */
	public void addUpdatePublicInfos(ApplicationInfo info, Row versionRow)
	{
		// A null info does nothing; any failure inside is logged and rethrown unchecked, so
		// callers' catch blocks see it.
		if(info!=null){
		try
		{
			boolean addRating = false;
			// The public copy is matched by canvas URL alone, together with all of its version
			// rows.
			SelectQuery selectquryPublic = new SelectQueryImpl(new Table("APPLICATION_INFO"));
			selectquryPublic.addSelectColumn(new Column(null,"*"));
			selectquryPublic.addJoin(new Join("APPLICATION_INFO","VERSION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"},1));
			Criteria canvasurlCrit = new Criteria(new Column("APPLICATION_INFO","CANVAS_URL"),info.getCanvasurl(),0);
			selectquryPublic.setCriteria(canvasurlCrit);
			Persistence persPublic = AppCreatorUtil.getPersistence("Public");
			DataObject dobjPublic = persPublic.get(selectquryPublic);
			Row pubAppRow = dobjPublic.getRow("APPLICATION_INFO");
			long publicAppId = -1l;
			// For an existing public entry the row is refreshed from info, along with install
			// count and average rating, and ratings are not copied again.
			if(pubAppRow != null)
			{
				publicAppId = (Long)pubAppRow.get("APP_ID");
				ApplicationDao.getAppInfo(info,pubAppRow);
				pubAppRow.set("INSTALL_COUNT",info.getCount());
				pubAppRow.set("AVG_RATING",info.getRating());
				dobjPublic.updateRow(pubAppRow);
				addRating = Boolean.FALSE;
			}
			else
			{
				pubAppRow = new Row("APPLICATION_INFO");
				ApplicationDao.getAppInfo(info,pubAppRow);
				pubAppRow.set("INSTALL_COUNT",info.getCount());
				pubAppRow.set("AVG_RATING",info.getRating());
				dobjPublic.addRow(pubAppRow);
				addRating = Boolean.TRUE;
			}
			// Only an existing public entry has old version rows; they are all deleted so that
			// exactly one version row, built below, remains.
			if(publicAppId != -1l)
			{
				persPublic.delete(new Criteria(new Column("VERSION_INFO","APP_ID"),publicAppId,0));
			}
			// For a new entry the public APP_ID comes from the row that getAppInfo filled.
			Row publicVersionRow = getPubVersionRow(pubAppRow.get("APP_ID"),versionRow);
			dobjPublic.addRow(publicVersionRow);
			persPublic.update(dobjPublic);
			publicAppId = (Long)pubAppRow.get("APP_ID");
			// When info carries no tags they are loaded from the database, so the public copy is
			// not left without its tags.
			if(info.getTags() == null)
			{
				ApplicationDao dao = ApplicationDao.getInstance();
				dao.setTagsFromDB(info);
			}
			addTagsInPublicScope(info.getTags(),publicAppId);
			// Ratings are copied only when the public entry was created by this call, which avoids
			// duplicating them on later updates.
			if(addRating == Boolean.TRUE)
			{
				addRatingsInPublicScope(info.getAppId(),info.getCallbackUrl(),publicAppId);
			}
		}
		catch(Exception ex)
		{

			// Failures are logged and rethrown, so callers do not carry on when the public copy was
			// not written.
			LOGGER.log(Level.SEVERE," Problem while adding/updating in Public Scope ::: ",ex);
			throw new RuntimeException(ex);

		}}
	}
	/**
	 * Copies seven columns from the owner's version row (VERSION, HAS_DATA, LICENSE_TYPE,
	 * WITH_SOURCE, PRICE, EVALUATION_PERIOD, STATUS) and rebinds the copy to the public APP_ID;
	 * other version columns are not carried over.
	 */
	public Row getPubVersionRow(Object publicAppId,Row versionRow)
	{
		Row publicVersionRow = new Row("VERSION_INFO");
		publicVersionRow.set("APP_ID",publicAppId);
		publicVersionRow.set("VERSION",versionRow.get("VERSION"));
		publicVersionRow.set("HAS_DATA",versionRow.get("HAS_DATA"));
		publicVersionRow.set("LICENSE_TYPE",versionRow.get("LICENSE_TYPE"));
		publicVersionRow.set("WITH_SOURCE",versionRow.get("WITH_SOURCE"));
		publicVersionRow.set("PRICE",versionRow.get("PRICE")); 
		publicVersionRow.set("EVALUATION_PERIOD",versionRow.get("EVALUATION_PERIOD")); 
		publicVersionRow.set("STATUS",versionRow.get("STATUS")); 
		return publicVersionRow; 
	}
	/**
	 * Reads every rating of the owner-side application from the default persistence and re-adds
	 * each one under the public APP_ID. Failures are only logged, so the caller's publish still
	 * succeeds.
	 */
	private void addRatingsInPublicScope(Long appID,String canvasUrl,Long publicAppId)
	{
		try
		{
			Persistence pers = AppCreatorUtil.getPersistence();
			SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_RATINGS"));
			selectquery.addSelectColumn(new Column(null,"*"));
			selectquery.setCriteria(new Criteria(new Column("APPLICATION_RATINGS","APP_ID"),appID,0));
			DataObject dobj = pers.get(selectquery);
			Iterator itr = dobj.getRows("APPLICATION_RATINGS");

			Persistence persPublic = AppCreatorUtil.getPersistence("Public");
			DataObject dobjPublic = persPublic.constructDataObject();
			while(itr.hasNext())
			{
				Row r = (Row)itr.next();
				r.set("APP_ID",  publicAppId );
				dobjPublic.addRow(r);
			}
			persPublic.add(dobjPublic);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Problem while updating ratings data in public scope ::: ",ex);
		}
	}
	/**
	 * splits input string by comma(,) and adds tags for application.
	 * @param tags input string which has comma separated tags.
	 * @param appId
	 * @throws Exception
	 */
	public void addTags(String tags, Long appId) throws Exception
	{
		// A public id of 0 means only the default persistence is updated.
		addTags(tags,appId,0l);
	}
	
	/**
	 * Replaces an application's tags: all existing rows for appId are deleted, then one row is
	 * added per non-blank comma-separated item. The same tag string is mirrored to "Public" when a
	 * nonzero public id is given.
	 */
	public void addTags(String tags, Long appId,Long publicAppId) throws Exception
	{
		boolean updatePublic = (publicAppId.longValue() != 0);
		if(appId==null)
		{
			throw new RuntimeException("No such application exists.");
		}
		Persistence pers=AppCreatorUtil.getPersistence();
		// Existing tags are deleted before the new ones are parsed; a null tags string stores none.
		pers.delete(new Criteria(new Column("APPLICATION_TAGS","APP_ID"),appId,0));
		DataObject dataObject= pers.constructDataObject();
		// For example " a, ,b" splits into " a", " ", "b", and after trimming and skipping blanks
		// it stores "a" and "b". A repeated tag is stored twice.
		String[] tagsArray=(tags == null) ? new String[0] : tags.split(",");
		for(int i=0;i<tagsArray.length;i++)
		{
			String tag=tagsArray[i].trim();
			if(tag.length()>0)
			{
				Row row = new Row("APPLICATION_TAGS");
				row.set("APP_ID", appId);
				row.set("TAG",tag);
				dataObject.addRow(row);	
			}
		}
		pers.update(dataObject);
		if(updatePublic)
		{
			addTagsInPublicScope(tags,publicAppId);
		}
	}

	/**
	 * The public tags of publicAppId are deleted first, so null or blank input leaves the public
	 * entry with no tags. Each non-blank item is then added and written during the loop.
	 */
	public void addTagsInPublicScope(String tags,Long publicAppId) throws Exception 
	{
		Persistence persPublic = AppCreatorUtil.getPersistence("Public");
		DataObject dobjPublic = persPublic.constructDataObject();
		persPublic.delete(new Criteria(new Column("APPLICATION_TAGS","APP_ID"),publicAppId,0));
		String[] tagsArray = (tags == null) ? new String[0] : tags.split(",");
		for(int i=0;i<tagsArray.length;i++)
		{
			String tag = tagsArray[i].trim();
			if(tag.length()>0)
			{
				Row rowPublic = new Row("APPLICATION_TAGS");
				rowPublic.set("APP_ID",publicAppId);
				rowPublic.set("TAG",tag);
				dobjPublic.addRow(rowPublic);
				persPublic.update(dobjPublic); 
			}
		}
	}
	/**
	 * Adds application info, version info and tags, and copies them to 'Public' persistence.  
	 * @param info
	 * @return
	 * @throws DataAccessException
	 */
	public boolean createService(ApplicationInfo info) throws DataAccessException {
		if(info != null){
			
			try{
				Persistence pers = AppCreatorUtil.getPersistence();
					
				DataObject dobj = pers.constructDataObject();
				
				Row serviceInfoRow = ApplicationDao.getAppInfo(info);
				dobj.addRow(serviceInfoRow);
				
				if(info.getLicenseType()==1)
				{
					info.setPrice(null);
				}
				
				Row versionRow = new Row("VERSION_INFO");
				versionRow.set("APP_ID", serviceInfoRow.get("APP_ID"));
				versionRow.set("VERSION", new Float(1));
				versionRow.set("HAS_DATA", info.isWithData());
				versionRow.set("WITH_SOURCE", info.isWithSource());
				versionRow.set("LICENSE_TYPE", info.getLicenseType());
				versionRow.set("PRICE", info.getPrice());
				versionRow.set("EVALUATION_PERIOD",info.getEvaluationPeriod());
				versionRow.set("STATUS", 1);
				dobj.addRow(versionRow);
				info.setVersion(new Float(1));
				pers.update(dobj);
				
				AppPublish publish = AppPublish.getInstance();
				// The app id must be set on info before the public copy, because
				// addUpdatePublicInfos copies ratings by info's app id.
				publish.addTags(info.getTags(),(Long)serviceInfoRow.get("APP_ID"));
				info.setAppId((Long)serviceInfoRow.get("APP_ID"));
				publish.addUpdatePublicInfos(info,versionRow);
				
				ApplicationDao dao = ApplicationDao.getInstance();
				// A logo is uploaded only when its file exists, and an upload failure is logged
				// without failing the call.
				if(info.getLogo() != null )
				{
					if(info.getLogo().exists()){
						try
						{
							dao.uploadLogo(info);
						}
						catch(Exception ex)
						{
							LOGGER.log(Level.SEVERE,"Error in uploadLogo ",ex);
						}
					}
				}
				return true;
			}	
			catch(Exception exp){
				LOGGER.log(Level.SEVERE,"Exception",exp);
				throw new DataAccessException();
			}
		}
		return false;
	}
	
	/**
	 * Updates application information, version information and tags.
	 * @param info
	 * @return
	 * @throws DataAccessException
	 */
	public boolean updateService(ApplicationInfo info) throws DataAccessException{
		if(info != null){
			String tags = info.getTags();
			try{
				Persistence pers = AppCreatorUtil.getPersistence();
				SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
				selectquery.addSelectColumn(new Column(null,"*"));
					
				selectquery.addJoin(new Join("APPLICATION_INFO","VERSION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"},2));
				
				selectquery.setCriteria(
						new Criteria(
								new Column("APPLICATION_INFO","CANVAS_URL"),info.getCanvasurl(),0));
				
				selectquery.addSortColumn(new SortColumn(new Column("VERSION_INFO","VERSION"),false));
				selectquery.setRange(new Range(1,1));
				
				DataObject ownerDobj = pers.get(selectquery);
				Row appRow = ownerDobj.getRow("APPLICATION_INFO");
				
				appRow.set("ABOUTPAGE",info.getAboutPage());
				appRow.set("APP_NAME",info.getAppName());
				appRow.set("CATEGORY_ID",Long.valueOf(info.getCategory()));
				appRow.set("TYPE",Integer.valueOf(info.getType()));
				appRow.set("WEBSITE_URL",info.getWebsiteUrl());
				// The entry is forced to non-global with status 7, and info is given the same
				// values so the public copy matches.
				appRow.set("GLOBALAPP",Boolean.FALSE);
				appRow.set("STATUS",Integer.valueOf(7));
				info.setGlobal(Boolean.FALSE);
				info.setStatus(7);
				// The gallery's copy is written from info: the owner and the flags that the form does not carry come from the owner's row.
				info.setOwnerzuid((Long) appRow.get("OWNER_ZUID"));
				info.setOwnername((String) appRow.get("OWNERNAME"));
				info.setInternal(Boolean.TRUE.equals(appRow.get("ISINTERNAL")));
				
				if(info.getLicenseType()==1){
					info.setPrice(null);
				}
				
				Row versionRow = ownerDobj.getRow("VERSION_INFO");
				versionRow.set("LICENSE_TYPE",info.getLicenseType());
				versionRow.set("PRICE", info.getPrice());
				// The latest version row is reused with status 1; no new version is created here.
				versionRow.set("STATUS",Integer.valueOf(1));
				
				addTags(tags,Long.valueOf(info.getAppId()));
				addUpdatePublicInfos(info, versionRow);
				
				// The owner rows are only marked for update now and are written by the update call
				// below.
				ownerDobj.updateRow(appRow);
				ownerDobj.updateRow(versionRow);
				
				pers.update(ownerDobj);
				
				return true;
			}	
			catch(Exception exp){
				LOGGER.log(Level.SEVERE,"Exception",exp);
				throw new DataAccessException();
			}
		}
		return false;
	}
	
	/**
	 * This method is used for creating a row entry in APPLICATION_INFO persistence
	 * together with its first version row.
	 * @param info
	 * @param versionStatus - status of the application version.
	 * @return AppId of the created application, -1 otherwise.
	 */
	public long addAppInfo(ApplicationInfo info,int versionStatus)
	{
		try
		{
			Persistence pers=AppCreatorUtil.getPersistence();
			DataObject dobj = pers.constructDataObject();	
			Row ro = ApplicationDao.getAppInfo(info);
			dobj.addRow(ro);
			
			if(info.getLicenseType()==1)
			{
				info.setPrice(null);
			}
			
			Row versionRow = new Row("VERSION_INFO");
			versionRow.set("APP_ID", ro.get("APP_ID"));
			versionRow.set("VERSION", new Float(1));
			versionRow.set("HAS_DATA", info.isWithData());
			versionRow.set("WITH_SOURCE", info.isWithSource());
			versionRow.set("LICENSE_TYPE", info.getLicenseType());
			versionRow.set("PRICE", info.getPrice());
			versionRow.set("EVALUATION_PERIOD",info.getEvaluationPeriod());
			versionRow.set("STATUS", versionStatus);
			dobj.addRow(versionRow);
			info.setVersion(new Float(1));
			pers.update(dobj);
			info.setAppId((Long)ro.get("APP_ID"));
			return (Long) ro.get("APP_ID");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error",e);
			return -1;
		}
	}
	
	/**
	 * Copies an owner's application into another user's account as a production copy. It backs up
	 * the owner's app, restores it under the user, renames the restored WebApplication to callback
	 * plus "-dev", and links it to a new APPLICATION_INFO row. It then records the install and
	 * drops the "prodAppCreateTaskID" property. The user is notified, and any failure is cleaned
	 * up and rethrown.
	 */
	public void privateCloneApp(ApplicationInfo info,Long userzuid,String ticket) throws Throwable
	{
	        String userScreenName = Util.getScreenName(userzuid);
	        try{
			Long ownerzuid = info.getOwnerzuid();
			String ownerzuidstr = ownerzuid + "";
			
			String storename = info.getOwnername();
			String newAppName = info.getAppName();
			
			String callbackUrl = info.getCallbackUrl();
			boolean withData = info.isWithData();
			ApplicationDao dao = ApplicationDao.getInstance();
			
			// The backup file name is reused later as the version row's DATA_PATH.
			String fileName = dao.backupAppForAppCloning(ownerzuid, callbackUrl, storename, withData);
			ApplicationBean appBean = (ApplicationBean)BeanUtil.lookup("ApplicationBeanForInstallApp",ownerzuidstr);
			
			// The restore returns the restored application's link name, which is used to find its
			// WebApplication row.
			String appName = appBean.restoreApplication(null, ownerzuid, storename, userzuid, fileName,newAppName,withData);
			String userzuidStr = userzuid + "";
			//update callback and app name in devweb app
			Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
			// Rows whose link name is either the restored name or the original callback URL are
			// loaded, so the restored row can be picked out below.
			DataObject webAppDO = pers.get("WebApplication", new Criteria(new Column("WebApplication","LINK_NAME"), new String[]{appName,callbackUrl},8));
			// The owner's version info is merged in so that its VERSION_INFO row can be updated
			// and written in the same call.
			DataObject versiondob = dao.getDemoAppInfoDobj(ownerzuid,callbackUrl,-1.0f, true);
			webAppDO.merge(versiondob);
			
			// For example the callback "orders" becomes "orders-dev" as both the new link name and
			// the new entry's callback URL.
			String newCallbackUrl = callbackUrl + "-dev";
			ApplicationInfo newInfo = new ApplicationInfo();
			String userStoreName = userScreenName;
			newInfo.setAppName(newAppName);
			newInfo.setOwnername(userScreenName);
			newInfo.setOwnerzuid(userzuid);
			newInfo.setInternal(true);
			newInfo.setCreatorAppName(newCallbackUrl);
			newInfo.setCallbackUrl(newCallbackUrl);
			newInfo.setZml(info.getZml());
			newInfo.setCategory(info.getCategory());
			newInfo.setIsAdded(true);
			newInfo.setAboutPage(info.getAboutPage());
			Row devWebAppRow = webAppDO.getRow("WebApplication",new Criteria(new Column("WebApplication","LINK_NAME"), appName ,0));
			// The canvas URL joins the user zuid and the new application id with "_" and is cut to
			// its first 50 characters.
			String canvasUrl = userzuidStr + "_" + devWebAppRow.get("APPLICATION_ID");
			if(canvasUrl.length() > 50)
			{
				canvasUrl = canvasUrl.substring(0, 50);
			}
			newInfo.setCanvasurl(canvasUrl);
			Row row = ApplicationDao.getAppInfo(newInfo);
			
			webAppDO.addRow(row);
			devWebAppRow.set("APPLICATION_NAME", newAppName);
			devWebAppRow.set("LINK_NAME", newCallbackUrl);
			// Type 6 is set on success; the failure path sets type 1 on the row found by the
			// original callback.
			devWebAppRow.set("APP_TYPE",Integer.valueOf(6));
			webAppDO.updateRow(devWebAppRow);
			ApplicationDetailsApi appDetails = new ApplicationDetailsApi((Long)devWebAppRow.get("APPLICATION_ID"));
			appDetails.changeAppLinkName(newCallbackUrl);
			appDetails.changeAppName(newAppName);
			Row versionRow = webAppDO.getRow("VERSION_INFO");
			versionRow.set("DATA_PATH",fileName);
			webAppDO.updateRow(versionRow);
			pers.update(webAppDO);
			Long appId = (Long)row.get("APP_ID");
			Float version = (Float)versionRow.get("VERSION");
			
			// Records the link between the source application and the new entry, with both
			// callbacks, both owners and the copied version.
			dao.appInstallInfo(info.getAppId(),appId, callbackUrl, newCallbackUrl,ownerzuid,storename, userzuid,userStoreName,version);
			dao.addOrUpdateAppProperties((Long)devWebAppRow.get("APPLICATION_ID"), new String[]{"lastUpdated"}, new String[]{""+System.currentTimeMillis()});
			// The task property is removed on success here and again in the failure path, so it is
			// cleared either way.
			Criteria cr = new Criteria(new Column("APPLICATION_INFO_PROPERTIES","APP_ID"), info.getAppId(),0);
			cr = cr.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES","PROP_NAME"), "prodAppCreateTaskID",0));
			AppCreatorUtil.getPersistence(userzuid+"").delete(cr);
			// Message and mail failures are only logged, so the completed clone is not undone by
			// them.
			try
			{
				String message = "Created a production version for " + info.getAppName() + " application";
				Util.addMessage(ticket, null, info.getOwnername(), message, message);
				
				String userEmailId = AppCreatorUtil.getEmailFromZuid(userzuid);
				String mailSubject = "Production version created" + " - " + info.getAppName();
				String fromAddr = DataModelConstants.MAILAPIEMAIL_KEY;
				String appUrl = "http://" + BusinessUtil.getRebrandValForKey("creatorservername")+ "/" + userScreenName + "/" + callbackUrl + "/";
				StringBuffer mailContent = new StringBuffer();
				mailContent.append("Dear " + userScreenName + ", <br><br>");
				mailContent.append("Production version for application <a href='" + appUrl + "'>" + info.getAppName() + "</a> has been successfully created.<br><br>");
				mailContent.append("Now onwards it will be listed in your home page." + "<br><br>");
				mailContent.append("Thanks, <br>");
				mailContent.append("Zoho Creator <br><br>");
				mailContent.append("<br>PS: This is a System generated email and please do not reply to this mail.");
				SendMailUtil.sendUserNotificationMails(fromAddr, userEmailId, mailSubject, mailContent.toString(), "HTML", "Notification", null, "", "",false);
			}catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"Exception occured while sending message: ",e);
			}
		}catch(Throwable e)
		{
			String userzuidStr = userzuid + "";
			Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
			Criteria cr = new Criteria(new Column("APPLICATION_INFO_PROPERTIES","APP_ID"), info.getAppId(),0);
			cr = cr.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES","PROP_NAME"), "prodAppCreateTaskID",0));
			pers.delete(cr);
			
			DataObject webAppDO = pers.get("WebApplication", new Criteria(new Column("WebApplication","LINK_NAME"), info.getCallbackUrl(),0));
			
			Row webAppRow = webAppDO.getRow("WebApplication");
			webAppRow.set("APP_TYPE",Integer.valueOf(1));
			webAppDO.updateRow(webAppRow);
			pers.update(webAppDO);
			
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
    		LOGGER.log(Level.SEVERE,"Error in privateCloneApp ",e);
    		
			try
			{
				boolean isLocalServer = false;
                try{
                	// If the dev-setup flag cannot be read, it stays false and the report still
                	// goes out.
                	isLocalServer = PropertiesUtil.StaticResource.getIsDevSetup();
                }
                catch(Exception e1){
                	
                }
                String message = "Problem while cloning application\n";
                message = message + "\nIs Local Server : " + isLocalServer;
                message = message + "\nCreator Host : " + DataModelConstants.ZC_SETUPNAME;
                message = message + "\n\nApplication Details:\n";
                message = message + "\nAppName : " + info.getAppName();
                message = message + "\nAppLinkName : " + info.getCallbackUrl();
                message = message + "\nFrom Account : " + info.getOwnername();
                message = message + "\nTo Account : " + userScreenName;

                LOGGER.log(Level.SEVERE, CreatorExceptionTag.PRIVATE_APP_CLONE_ISSUE.toString()+" :: " + "[Private Clone App] Problem while cloning application " + message,e);
			}catch(Exception se)
			{
	    		LOGGER.log(Level.SEVERE,"Error in privateCloneApp sendMail error : ",se);
			}
			throw e;
		}
	}
	
}
