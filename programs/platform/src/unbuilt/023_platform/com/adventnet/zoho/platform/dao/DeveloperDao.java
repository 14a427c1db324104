/*
 * Reads and writes developer profiles held in the DEVELOPER_INFO table, through one shared
 * instance from getInstance. getDevelopersQuery builds the optional text filter and sort that both
 * the count and the paged search use, so the two agree on which rows match. The search reads from
 * the "Public" persistence and maps each row to a DeveloperInfo. updateProfile writes a profile to
 * the default persistence, pushes the display name and locale to IAM, then replaces the
 * developer's row in the "Public" persistence.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCUsers;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeveloperDao {
    private static DeveloperDao dao = null;
    private Map<Long, String> allProfessionalServices = null;
    private Map<String, Long> profServiceVsProfServiceID = null;
    private Map<Long, String> allMasterSkillsets = null;
    private Map<String, Long> masterSkillsetVsMasterSkillsetID = null;
    private static Logger logger = Logger.getLogger(DeveloperDao.class.getName());


    private DeveloperDao() {
    }

    public static DeveloperDao getInstance(){

        if (dao == null) {
            dao = new DeveloperDao();
        }
        return dao;

    }


    /**
     * A null searchString leaves the query unfiltered; otherwise a row matches when any of
     * DEVELOPER_NAME, ABOUT_ME or COMPANY_NAME matches the string, with the three criteria joined
     * by OR. A null sortColumn adds no ordering. Select columns are left to the caller.
     */
    private SelectQuery getDevelopersQuery(String searchString, SortColumn sortColumn) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("DEVELOPER_INFO"));
        if (searchString != null) {
            Criteria criteria = new Criteria(new Column("DEVELOPER_INFO", "DEVELOPER_NAME"), searchString, 12, false);
            criteria = criteria.or(new Criteria(new Column("DEVELOPER_INFO", "ABOUT_ME"), searchString, 12, false));
            criteria = criteria.or(new Criteria(new Column("DEVELOPER_INFO", "COMPANY_NAME"), searchString, 12, false));
            selectQuery.setCriteria(criteria);
        }
        if (sortColumn != null) selectQuery.addSortColumn(sortColumn);
        return selectQuery;   
    }

    /**
     * Counts DEVELOPER_ID over the same filter via ApplicationDao.getCount; any exception is
     * logged and reported as 0, the same as no matches.
     */
    public int getDevelopersCount(String searchString) {
        logger.log(Level.SEVERE, "[OLD_MARKETPLACE log] DeveloperDao getDevelopersCount");
        try {
            SelectQuery selectQuery = getDevelopersQuery(searchString, null);
            selectQuery.addSelectColumn(new Column("DEVELOPER_INFO", "DEVELOPER_ID").count());
            ApplicationDao appDao = ApplicationDao.getInstance();
            return appDao.getCount(selectQuery);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while getting apps count", e);
        }
        return 0;
    }

    /**
     * Runs the same search, ordered by REGISTERED_TIME.
     */
    public ArrayList<DeveloperInfo> getRecentDevelopers(String searchString, int startIndex, int limit) {
        return searchDevelopers(searchString, startIndex, limit, new SortColumn(new Column("DEVELOPER_INFO", "REGISTERED_TIME"), false));
    }

    /**
     * Returns one page of matches, with Range(startIndex, limit) bounding the rows read. An
     * exception is logged and the list built so far is returned, so a failing row can yield a
     * partial page. An empty list means either no matches or an early failure.
     */
    public ArrayList<DeveloperInfo> searchDevelopers(String searchString, int startIndex, int limit, SortColumn sortColumn) {
        logger.log(Level.SEVERE, "[OLD_MARKETPLACE log] DeveloperDao searchDevelopers");
        ArrayList<DeveloperInfo> developers = new ArrayList<DeveloperInfo>();
        try {
            Persistence pers = AppCreatorUtil.getPersistence("Public");
            SelectQuery selectQuery = getDevelopersQuery(searchString, sortColumn);
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setRange(new Range(startIndex, limit));
            DataObject dobj = pers.get(selectQuery);
            Iterator<Row> iter = dobj.getRows("DEVELOPER_INFO");
            while(iter.hasNext()) {
                Row developerRow = iter.next();
                DeveloperInfo developerInfo = new DeveloperInfo();
                developerInfo.setZUID((Long)developerRow.get("DEVELOPER_ID"));
                // Every row read here is marked as a developer without consulting the row's
                // ISDEVELOPER column, and DEVELOPER_NAME fills both the owner name and the display
                // name.
                developerInfo.setIsDeveloper(true);
                developerInfo.setOwnername((String)developerRow.get("DEVELOPER_NAME"));
                developerInfo.setDisplayName((String)developerRow.get("DEVELOPER_NAME"));
                developerInfo.setAboutMe((String)developerRow.get("ABOUT_ME"));
                developerInfo.setEmailId((String)developerRow.get("EMAILID"));
                developerInfo.setIsEmailVisible((Boolean)developerRow.get("IS_EMAIL_VISIBLE"));
                developerInfo.setWebsiteUrl((String)developerRow.get("WEBSITE_URL"));
                developerInfo.setWikiUrl((String)developerRow.get("WIKI_URL"));
                developerInfo.setCompanyName((String)developerRow.get("COMPANY_NAME"));
                developerInfo.setPhoneNo((String)developerRow.get("PHONE_NO"));
                // REGISTERED_TIME is unboxed from Long; a null value throws and ends the loop
                // through the catch below.
                developerInfo.setDevelopersince(new Date((Long)developerRow.get("REGISTERED_TIME")));
                developers.add(developerInfo);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error while searching developers : ", e);
        }
        return developers;
    }
    
    /**
     * Does nothing when the ZUID is null. The steps run in order: the default-persistence upsert,
     * the IAM profile and locale changes, then the "Public" copy. An exception at any step
     * propagates and leaves the later steps undone; e.g. an IAM failure leaves the "Public" row
     * stale.
     */
    public void updateProfile(DeveloperInfo developerInfo) throws Exception {
        logger.log(Level.SEVERE, "[OLD_MARKETPLACE log] DeveloperDao updateProfile");
        if (developerInfo.getZUID() == null) return;
        long developerID = developerInfo.getZUID();
        ZCUsers zcUser = PublicUserMetaManagerBeanImpl.getInstance().getZCUsersByZuid(developerID);
        String developerName;
        // The stored DEVELOPER_NAME is a screen name: it comes from Util when ZCUsers knows the
        // ZUID, and otherwise from ZCAccountUsers, looked up by the submitted email.
        if (zcUser != null) {
            developerName = Util.getScreenName(developerID);
        }
        else {
            developerName = ZCAccountUsers.getInstance().getScreenName(developerInfo.getEmailId());
        }
        Persistence per = AppCreatorUtil.getPersistence();
        DataObject developerDO = per.get("DEVELOPER_INFO", new Criteria(new Column("DEVELOPER_INFO", "DEVELOPER_ID"), developerID, 0));
        IAMProxy proxy = IAMProxy.getInstance();
        UserAPI userAPI = proxy.getUserAPI();
        CreatorUser user = CreatorUser.getUserByZuid(developerID);

        String emailId = developerInfo.getEmailId();
        boolean isEmailVisible = developerInfo.isEmailVisible();
        // A null or empty email is never marked visible, whatever the submitted flag says.
        if(emailId == null || emailId.length() == 0) {
            isEmailVisible = false;
        }
        boolean isRowExists = true;
        Row developerRow = developerDO.getRow("DEVELOPER_INFO");
        // REGISTERED_TIME is set only on insert, from the CreatorUser for this ZUID, so updates
        // keep the original time. The other fields are overwritten on both paths.
        if(developerRow == null){
            isRowExists = false;
            developerRow = new Row("DEVELOPER_INFO");
            developerRow.set("REGISTERED_TIME",user.getRegisteredTime());
        }

        developerRow.set("DEVELOPER_ID", developerID);
        developerRow.set("DEVELOPER_NAME", developerName);
        developerRow.set("ISDEVELOPER", developerInfo.isDeveloper());
        developerRow.set("ABOUT_ME", developerInfo.getAboutMe());
        developerRow.set("EMAILID", developerInfo.getEmailId());
        developerRow.set("IS_EMAIL_VISIBLE", isEmailVisible);
        developerRow.set("WIKI_URL", developerInfo.getWikiUrl());
        developerRow.set("WEBSITE_URL", developerInfo.getWebsiteUrl());
        developerRow.set("COMPANY_NAME", developerInfo.getCompanyName());
        developerRow.set("PHONE_NO", developerInfo.getPhoneNo());

        if(isRowExists){
            developerDO.updateRow(developerRow);
        }
        else{
            developerDO.addRow(developerRow);
        }
        per.update(developerDO);

        // Country is set on the user first because changeLocale below reads it back through
        // user.getCountry(). The display name sent to IAM is the submitted one, not
        // DEVELOPER_NAME.
        user.setCountry(developerInfo.getCountry());



        userAPI.changeProfile(developerID, user.getFirstName(), user.getLastName(), developerInfo.getDisplayName(), user.getSkypeId(), user.getGender());
        userAPI.changeLocale(developerID, user.getCountry(), user.getLanguage(), developerInfo.getTimeZone());

        
        Persistence publicPers=AppCreatorUtil.getPersistence("Public");
        // The public copy is replaced, not updated: the old row is deleted by DEVELOPER_ID, and
        // the same row object written above is added in a new DataObject.
        publicPers.delete(new Criteria(new Column("DEVELOPER_INFO","DEVELOPER_ID"), developerID,0));
        DataObject publicDO=DataAccess.constructDataObject();
        publicDO.addRow(developerRow);
        publicPers.add(publicDO);
        
        
    }
}
