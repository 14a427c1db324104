/*
 * Reads six required fields of a demo request from a JSON body and mails them to support as a
 * localized subject and message.
 */
package com.adventnet.zoho.db.restapi.util;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.util.ZDBMailUtil;

import org.json.JSONObject;

/**
 * This class contains the helper methods for RESTAPI mobile requests
 */
public class ZRAPIMobileUtil implements ZRAPIRequestProperties{

    public static void sendDemoRequest(ZDBRequest req, JSONObject demoInfo) throws Exception{
        // All six fields are read before any mail work, so if reading one throws, nothing is sent.
        String userName = ZRAPICommonUtil.getRequiredStringValue(demoInfo, CONFIG_USERNAME);
        String userEmail = ZRAPICommonUtil.getRequiredStringValue(demoInfo, CONFIG_EMAILID);
        String phoneNo = ZRAPICommonUtil.getRequiredStringValue(demoInfo, CONFIG_PHONE_NO);
        String timeToContact = ZRAPICommonUtil.getRequiredStringValue(demoInfo, CONFIG_TIME_TO_CONTACT);
        String userRequirement = ZRAPICommonUtil.getRequiredStringValue(demoInfo, CONFIG_REQUIREMENT);
        String country = ZRAPICommonUtil.getRequiredStringValue(demoInfo, CONFIG_COUNTRY);
        String sub = I18NAPI.get(req).f("zrpt.java.restapi.demo.subject");
  		// Arguments fill the template placeholders by position: name, email, phone, time to
  		// contact, requirement, country. Reordering them would misplace the values in the mail.
  		String message =  I18NAPI.get(req).f("zrpt.java.restapi.demo.message", userName, userEmail, phoneNo, timeToContact, userRequirement, country);
        ZDBMailUtil.sendToSupport(sub, message, req);
    }
    
    
    
}
