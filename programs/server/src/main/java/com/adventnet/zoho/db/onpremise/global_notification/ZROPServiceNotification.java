/*
 * Builds service notifications of type 8 and the JSON records behind them, and turns stored event
 * notifications into the list shown to a user. getMailNotification, getLicenseNotification and
 * getTemplateNotification build record fields with CREATOR_ID 9999, 9998, and 9997 followed by a
 * service id. getServiceNotifications reads ZDBEventNotificationUtil.eventOverall and converts
 * each entry to a message object. It uses the creator id to choose what happens: mail and license
 * records are cleared once mail is configured or the license state is Clear, a read template
 * record of the current workspace is cleared, and only entries whose creator id is none of 9999,
 * 9998 and 9996 can be added to the result. The push override does nothing.
 */
package com.adventnet.zoho.db.onpremise.global_notification;

import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.gallery.util.ZDBTemplateAPIUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.global_notification.ZRAbstractNotification;
import com.zoho.sas.container.AppResources;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code ZROPServiceNotification} represents event notifications between zrop session.
 *
 */
public class ZROPServiceNotification extends ZRAbstractNotification {

    private static final Logger LOGGER = Logger.getLogger(ZROPServiceNotification.class.getName());

    /**
     * Same layout as the in-product constructor, with type 8 both in super and under the type key;
     * messageId is stored as text. A null createdTime fails on unboxing, and a null message
     * becomes the text null, which new JSONObject rejects.
     */
    public ZROPServiceNotification(JSONObject message, Long createdTime, boolean isRead, boolean mustRead, final Long messageId) throws Exception {
        super(createdTime, isRead, 8);
        if (messageId != null) {
            metaData.put("messageId", messageId.toString());
        } else {
            metaData.put("messageId", Optional.empty());
        }
        metaData.put("message", new JSONObject(StringEscapeUtils.unescapeHtml4(String.valueOf(message))));
        metaData.put("time", Long.parseLong(createdTime.toString()));
        metaData.put("isRead", isRead);
        metaData.put("mustRead", mustRead);
        metaData.put("type", 8);
        metaData.put("fromDisplayName", ZADomainAPI.getProductName());
        metaData.put("fromEmail", ZADomainAPI.getSupportMailId());
    }
    /**
     * Returns an empty array when notifications are turned off in the advanced settings or
     * eventOverall returns null. Any exception inside the try stops the loop; it is logged, and
     * the array holds only the entries added before it. The request supplies the dbId parameter
     * used for template entries.
     */
    public static JSONArray getServiceNotifications(ZDBRequest req) throws Exception{
        I18NMap i18n = I18NAPI.get(req);
        JSONArray notifications = new JSONArray();
        try {
            Properties prop = new Properties();
            if(SettingsManager.getAdvSettingsManager().isNotificationsEnabled())
            {
                JSONArray  eventNotifications = ZDBEventNotificationUtil.eventOverall();
                if(eventNotifications != null)
                {  
                    for(int i=0;i<eventNotifications.length();i++)
                    {
                        JSONObject creatorNotif = new JSONObject();
                        JSONObject msg = new JSONObject();
                        JSONObject indvidualNotifications = eventNotifications.getJSONObject(i);
                        // showCard depends only on whether SHOW_CARD is present, not on its value,
                        // so a stored false still turns it on.
                        Boolean showCard = false;
                        if(indvidualNotifications.has("SHOW_CARD"))
                        {
                            showCard = true;
                        }
                        // The record id becomes messageId and is what setClearedStatus receives;
                        // the creator id chooses the branch below.
                        String creatorID = indvidualNotifications.get("RECORD_ID").toString();
                        String id = indvidualNotifications.get("CREATOR_ID").toString();
                        creatorNotif.put("messageId", creatorID);
                        String isReadStr = indvidualNotifications.get("IS_READ").toString();
                        Boolean isRead;
                        // Only true, in any letter case, counts as read; values such as 1 or yes
                        // give false. A missing IS_READ key throws JSONException from get.
                        if(isReadStr.equalsIgnoreCase("true"))
                        {
                            isRead = true;
                        }
                        else
                        {
                            isRead = false;
                        }
                        creatorNotif.put("isRead",isRead);
                        String cssclass = indvidualNotifications.get("iconClass").toString();
                        creatorNotif.put("cssclass",cssclass);
                        String desc = indvidualNotifications.get("Description").toString();
                        desc = StringEscapeUtils.unescapeHtml4(desc);
                        // unescapeHtml4 has already run, so these replacements only catch what it
                        // leaves behind, such as the non-HTML "&dquot;" and "&squot;". "&amp;"
                        // comes last so that "&amp;lt;" becomes "&lt;" and not "<".
                        desc =  desc.replaceAll("&dquot;", "\"");
                        desc =  desc.replaceAll("&quot;", "\"");
                        desc =  desc.replaceAll("&squot;","\'");
                        desc =  desc.replaceAll("&lt;","<");
                        desc = desc.replaceAll("&gt;",">");
                        desc = desc.replaceAll("&amp;","&");
                        // Unlike the description, the title does not go through unescapeHtml4, so
                        // only these six sequences are replaced and any other entity stays as
                        // written.
                        if(indvidualNotifications.has("Title"))
                        {
                            String title = indvidualNotifications.get("Title").toString();
                            title = title.replaceAll("&dquot;", "\"");
                            title = title.replaceAll("&quot;", "\"");
                            title = title.replaceAll("&squot;","\'");
                            title = title.replaceAll("&lt;","<");
                            title = title.replaceAll("&gt;",">");
                            title = title.replaceAll("&amp;","&");
                            msg.put("title",title);
                            msg.put("description",desc);
                        }
                        else
                        {
                            msg.put("description",desc);
                        }
                        // The stored TYPE goes into the inner message, separate from the fixed
                        // type 8 on the outer object.
                        if(indvidualNotifications.has("TYPE"))
                        {
                            msg.put("type",indvidualNotifications.get("TYPE"));
                        }
                        // When SHOW_CARD is present, each of the five announcement and link keys
                        // must exist, because get throws JSONException on a missing key.
                        if(showCard)
                        {
                            String announceTitle = indvidualNotifications.get("ANNOUNCEMENT_TITLE").toString();
                            String announceDesc = indvidualNotifications.get("ANNOUNCEMENT_DESCRIPTION").toString();
                            String announceImage = indvidualNotifications.get("ANNOUNCEMENT_IMAGE").toString();
                            String linkHolder = indvidualNotifications.get("LINK_HOLDER").toString();
                            String linkValue = indvidualNotifications.get("LINK_VALUE").toString();
                            JSONObject announcements = new JSONObject();
                            announcements.put("title", announceTitle);
                            announcements.put("description", announceDesc);
                            announcements.put("linkholder",linkHolder);
                            announcements.put("linkvalue",linkValue);
                            announcements.put("imagelink",announceImage);
                            JSONArray announcementArr = new JSONArray();
                            announcementArr.put(announcements);
                            msg.put("announcements",announcementArr);
                        }
                        creatorNotif.put("showCard",showCard);
                        creatorNotif.put("message", msg);
                        creatorNotif.put("mustRead", false);
                        creatorNotif.put("type",8);
                        creatorNotif.put("fromDisplayName",ZADomainAPI.getProductName());
                        creatorNotif.put("fromEmail",ZADomainAPI.getSupportMailId());
                        // Mail and license entries are never added to the result. They are only
                        // cleared, once mail is configured or the license expiry state is Clear,
                        // and otherwise stay stored.
                        if(id.equals("9999")){
                            if (OPMailUtil.isConfigured()) {
                                ZDBEventNotificationUtil.setClearedStatus(creatorID);
                            }
                        }else if(id.equals("9998")){
                            ZROPLicense.ZROPLicenseExpiryState stateObj = ZROPLicense.getInstance().getLicenseExpiryState();
                            ZROPLicenseConstants.ExpiryState expiryState = stateObj.getState();
                            if(expiryState == ZROPLicenseConstants.ExpiryState.Clear){
                                ZDBEventNotificationUtil.setClearedStatus(creatorID);
                            }
                        }else if(id.equals("9996")){

                        }else{
                            boolean flag=false;
                            // Template matching needs both a dbId parameter and the gallery
                            // feature flag. A dbId that is not a number throws
                            // NumberFormatException, which ends the loop through the generic
                            // catch.
                            if(req.getParameter("dbId")!=null && AppResources.getBoolean("zdb.template.gallery.feature.enabled")){
                                Long dbId = Long.parseLong(req.getParameter("dbId"));
                                Map<String, List<String>> templateIdsListFromTemplateSpace = ZDBTemplateAPIUtil.fetchNewTemplateGalleryListUsingVersion(dbId, req);
                                if(templateIdsListFromTemplateSpace!=null && !templateIdsListFromTemplateSpace.isEmpty()) {
                                    List<String> serviceIdList = templateIdsListFromTemplateSpace.get("serviceIdList");
                                    for(String service : serviceIdList){
                                        // Matches the CREATOR_ID form built by
                                        // getTemplateNotification, 9997 followed by the service
                                        // id; the first read match is cleared and ends the scan.
                                        if(id.equals("9997"+service) && isRead) {
                                            ZDBEventNotificationUtil.setClearedStatus(creatorID);
                                            flag=true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if(!flag){
                                // Shown unless it is a template notification of this workspace
                                // that was read and has just been cleared.
                                notifications.put(creatorNotif);
                            }
                        }
                    }
                }
            }
        }
        catch(JSONException e)
        {
            LOGGER.info("EVENT NOTIFICATION SERVLET FAILED -->"+e.getMessage());  
            e.printStackTrace();
        }
        catch(Exception e)
        {
            LOGGER.info("TEMPLATE NOTIFICATION FAILED -->"+e.getMessage());  
            e.printStackTrace();
        }
        return notifications;
    }



    /**
     * Builds the fields for a mail notification record that is visible from now until six months
     * later. The text is localized in the current user's locale when there is a current user,
     * otherwise in the locale I18NAPI picks for the dummy request.
     */
    public static  JSONObject getMailNotification() throws JSONException{
        JSONObject mailNotif= new JSONObject();
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        Date current = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(current);
        // Setting MONTH past 11 relies on the lenient Calendar rolling into the next year: month
        // index 9 plus 6 gives 15, which is read as index 3 of the following year. A day that does
        // not exist in the target month also rolls forward, into the next month.
        cal.set(Calendar.MONTH,cal.get(Calendar.MONTH)+6);
        current = cal.getTime();
        long endDate = current.getTime();
        java.sql.Timestamp endTimestamp = new Timestamp(endDate);
        ZDBRequest req = ZDBRequest.getDummyRequest(ZDBSecurityAPI.getFullName(), ZDBSecurityAPI.getEmailId(), null, ZDBSecurityAPI.getZUID());
        Locale usrLang = ZAAccountsUtil.getCurrentUser()!=null?ZAAccountsUtil.getCurrentUser().getUserLocale():null;
        I18NMap i18n = usrLang==null?I18NAPI.get(req):I18NAPI.get(req, String.valueOf(usrLang),null,null);
        String mailTabLink = "/ZROPSettingsNew.cc#mailtab";
        // For the plugin build, the settings link also carries the plugin flag and the frame
        // origin taken from the dummy request's parameters.
        if(ZDBUtil.isJIRASW_OP_PLUGIN){
            mailTabLink = "/ZROPSettingsNew.cc?isjirasw_op_plugin=true&frameorigin="+req.getParameterMap().get("frameorigin")+"#mailtab";
        }
        String msgDesc = i18n.f("zrop.mail.notify",mailTabLink);
        String msgTitle = i18n.g("zrop.mail.notify.title");
        JSONObject message = new JSONObject();
        mailNotif.put("TITLE", msgTitle);
        mailNotif.put("DESCRIPTION", msgDesc);
        mailNotif.put("START_DATETIME", timestamp);
        mailNotif.put("END_DATETIME",endTimestamp);
        mailNotif.put("VIEWABLE_BUILD_NUMBER_START","-1");
        mailNotif.put("VIEWABLE_BUILD_NUMBER_END","999999");
        mailNotif.put("VIEWABLE_TIMEZONE","[ALL]");
        mailNotif.put("EDITION","[ALL]");
        mailNotif.put("LICENSE_TYPE","[ALL]");
        // getServiceNotifications recognizes the stored record by this creator id and clears it
        // once mail is configured.
        mailNotif.put("CREATOR_ID", "9999");
        mailNotif.put("CATEGORY","INPRODUCT");
        mailNotif.put("IS_READ",false);
        mailNotif.put("IS_VIEWABLE",true);
        mailNotif.put("IS_TESTING",false);
        return mailNotif;
    }

    /**
     * Uses the same visibility fields and six-month window as getMailNotification, with a text
     * chosen by the license expiry state.
     */
    public static JSONObject getLicenseNotification() throws JSONException{
        ZROPLicense.ZROPLicenseExpiryState stateObj = ZROPLicense.getInstance().getLicenseExpiryState();
        ZROPLicenseConstants.ExpiryState expiryState = stateObj.getState();
        ZDBRequest req = ZDBRequest.getDummyRequest(ZDBSecurityAPI.getFullName(), ZDBSecurityAPI.getEmailId(), null, ZDBSecurityAPI.getZUID());
        Locale usrLang = ZAAccountsUtil.getCurrentUser()!=null?ZAAccountsUtil.getCurrentUser().getUserLocale():null;
        I18NMap i18n = usrLang==null?I18NAPI.get(req):I18NAPI.get(req, String.valueOf(usrLang),null,null);
        JSONObject licenseNotif= new JSONObject();
        java.sql.Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        Date current = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(current);
        cal.set(Calendar.MONTH,cal.get(Calendar.MONTH)+6);
        current = cal.getTime();
        long endDate = current.getTime();
        java.sql.Timestamp timestamp1 = new Timestamp(endDate);
        // The state's message key picks the text. Its second argument is the localized
        // renewal-link text for the very-critical note and the number of days left for every other
        // state; the third is the path to the settings license tab.
        String msgDesc = i18n.f(expiryState.getMsgI18NKey(),expiryState.getMsgI18NKey().equals("zrop.license.js.amsverycritical.note")?i18n.g("zrop.links.js.license_renewal"):stateObj.getDaysLeft(),"/ZROPSettingsNew.cc#licencetab");
        String msgTitle = i18n.g("zrop.license.notify");
        JSONObject message = new JSONObject();
        licenseNotif.put("TITLE", msgTitle);
        licenseNotif.put("DESCRIPTION", msgDesc);
        licenseNotif.put("CATEGORY","INPRODUCT");
        licenseNotif.put("IS_READ",false);
        licenseNotif.put("IS_VIEWABLE",true);
        licenseNotif.put("IS_TESTING",false);
        // getServiceNotifications clears the stored record under this creator id when the expiry
        // state is Clear.
        licenseNotif.put("CREATOR_ID", "9998");
        licenseNotif.put("START_DATETIME", timestamp);
        licenseNotif.put("END_DATETIME",timestamp1);
        licenseNotif.put("VIEWABLE_BUILD_NUMBER_START","-1");
        licenseNotif.put("VIEWABLE_BUILD_NUMBER_END","999999");
        licenseNotif.put("VIEWABLE_TIMEZONE","[ALL]");
        licenseNotif.put("EDITION","[ALL]");
        licenseNotif.put("LICENSE_TYPE","[ALL]");
        return licenseNotif;
    }

    /**
     * Returns one record for each service id fetched for the workspace, each with CREATOR_ID 9997
     * followed by that id. The array is empty when there is no dbId parameter, the feature flag is
     * off, or the fetched map is null or empty. Unlike the other two builders, it sets no start or
     * end time and no visibility ranges.
     */
    public static JSONArray getTemplateNotification() throws Exception{
        ZDBRequest req = ZDBRequest.getDummyRequest(ZDBSecurityAPI.getFullName(), ZDBSecurityAPI.getEmailId(), null, ZDBSecurityAPI.getZUID());
        I18NMap i18n = I18NAPI.get(req);
        JSONArray allTemplateNotif = new JSONArray();
        if(req.getParameter("dbId")!=null && AppResources.getBoolean("zdb.template.gallery.feature.enabled")){
            Long dbId = Long.parseLong(req.getParameter("dbId"));
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
            String databaseName = dbConfig.getDBName();
            Map<String, List<String>> templateIdsListFromTemplateSpace = ZDBTemplateAPIUtil.fetchNewTemplateGalleryListUsingVersion(dbId, req);
            if(templateIdsListFromTemplateSpace!=null && !templateIdsListFromTemplateSpace.isEmpty()) {
                List<String> serviceIdList = templateIdsListFromTemplateSpace.get("serviceIdList");
                for(String service : serviceIdList){
                    JSONObject templateNotif = new JSONObject();
                    // The description is localized with the workspace name, its id and the service
                    // id.
                    String msgDesc = i18n.f("zrpt.template.notification",databaseName,dbId,service);
                    String msgTitle = "Template Notification";
                    JSONObject message = new JSONObject();
                    templateNotif.put("TITLE", msgTitle);
                    templateNotif.put("DESCRIPTION", msgDesc);
                    templateNotif.put("IS_READ",false);
                    templateNotif.put("IS_VIEWABLE",true);
                    templateNotif.put("IS_TESTING",false);
                    templateNotif.put("CREATOR_ID", "9997"+service);
                    templateNotif.put("CATEGORY","INPRODUCT");
                    allTemplateNotif.put(templateNotif);
                }
            }
        }
        return allTemplateNotif;
    }

    /**
     * Does nothing for this notification type.
     */
    @Override
    public void push(ZDBRequest req, Set<Long> recipients, String domainName) throws Exception {

    }


}
