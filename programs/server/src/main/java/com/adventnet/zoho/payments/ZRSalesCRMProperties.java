/*
 * Constants for the CRM lead integration: module names, HTTP methods, lead status codes, service
 * names, lead field labels and CRM endpoint URLs. As interface fields they are all public, static
 * and final. The initializers run in textual order when the interface is first initialized, so the
 * global settings and the time zone are read once and keep those values for the life of the JVM.
 * The v2 URLs and the older XML URLs are built by joining the configured base URL with fixed paths
 * and query strings.
 */
package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.sas.container.AppResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public interface ZRSalesCRMProperties {
	
	public String CONTACT_MODULE = "contact";
	public String POTENTIAL_MODULE = "potential";
	public String POTENTIAL_NOTES_MODULE = "potential_notes";
	public String CASES_MODULE = "cases";
	
	public String GET_METHOD = "GET";
	public String POST_METHOD = "POST";
	public String PUT_METHOD = "PUT";
	public String MOBILE_APP_SIGNUP_REFERRAL = "Analytics Mobile Application";
	
	/**
	 * Code that compares stored lead states against these constants depends on these exact
	 * numbers.
	 */
	public static final int CRM_FRESH_ENTRY = 0;
	public static final int CRM_LEAD_NOT_UPDATED = 1;
	public static final int CRM_LEAD_UPDATED = 2;
	public static final int TRIAL_EXTENDED = 3;
	public static final int CRM_LEAD_PHONENO_NOT_UPDATED = 4;
	
	public static final String WELCOME_MAIL_SENT = "WELCOME_MAIL_SENT";
	
	public static final String SERVICE_NAME_FOR_LEADS = "Analytics";
	/**
	 * final fixes only the reference, so the list itself can still be changed through ArrayList
	 * methods.
	 */
	public static final List<String> DIRECT_SERVICE_LIST = new ArrayList<String>(Arrays.asList(new String[] { "reports", "analytics", "accounts", "home", "payments" }));
	/**
	 * The text becomes "[Analytics ]", which org.json reads as an array with one unquoted string.
	 * A service name containing a comma or a bracket would parse differently.
	 */
	public static final JSONArray SERVICE_ARRAY = new JSONArray("["+SERVICE_NAME_FOR_LEADS+" ]");
	
	public static final String LEAD_SOURCE = "Registration";
	public static final String INTEG_TRIAL = "Integ trial enabled";
	public static final String TRIAL_EXTEND = "Trial extended from the user end";
	public static final String INTEG_CONFIGURED = "Integ setup configured";
	
	public static final String TOTANGO_RATING = "TOTANGO_RATING";
	public static final String RATING_HOT = "Hot";
	public static final String RATING_WARM = "Warm";
	
	public static final String LEAD_SERVICE = "leadService";
	public static final String LEAD_COST = "leadCost";
	public static final String LEAD_PERIOD = "leadPeriod";
	public static final String NEXT_PAYMENT_AMOUNT = "Next Payment Amount";
	public static final String MONTH_AS_CUSTOMER = "Months as Customer";
	public static final String PAYMENT_DURATION = "Payment Duration";
	public static final String PAYMENT_YEARLY = "Yearly";
	
	/**
	 * The next field uses this value, so this one must stay above it.
	 */
	public static final String ZOHO_CRM_ACCOUNT_USER_NAME = AppResources.getProperty("lead.info.crm.url.user");
	public static final String ZOHO_CRM_ACCOUNT_TIME_ZONE = ZDBZIDUtil.getUserTimeZone(ZOHO_CRM_ACCOUNT_USER_NAME);
	
	public static final String ZOHO_CRM_URL = ZDBGlobalSettings.get("lead.info.crm.url");
	
	/**
	 * Each v2 URL is the base URL plus a fixed path; for example, base + "/crm/v2/deals" is the
	 * deals endpoint.
	 */
	public static final String ZOHO_CRM_ORG_TOKEN_GENERATION_API_URL = ZOHO_CRM_URL+"/crm/GetSalesOrgToken";
	public static final String ZOHO_CRM_CONTACTS_SEARCH_API_URL = ZOHO_CRM_URL+"/crm/v2/contacts/search";
	public static final String ZOHO_CRM_CONTACTS_ADD_UPDATE_DELETE_API_URL = ZOHO_CRM_URL+"/crm/v2/contacts";
	public static final String ZOHO_CRM_POT_SEARCH_API_URL = ZOHO_CRM_URL+"/crm/v2/deals/search";
	public static final String ZOHO_CRM_POT_ADD_UPDATE_DELETE_API_URL = ZOHO_CRM_URL+"/crm/v2/deals";
	public static final String ZOHO_CRM_NOTES_ADD_UPDATE_DELETE_API_URL = ZOHO_CRM_URL+"/crm/v2/notes";
	public static final String ZOHO_CRM_CASES_ADD_UPDATE_DELETE_API_URL = ZOHO_CRM_URL+"/crm/v2/cases";

	public static final String CRM_SCOPE = "scope=crmapi";
 	/**
 	 * The setting is appended as it is, with no URL encoding.
 	 */
 	public static final String CRM_AUTHTOKEN = "authtoken="+ ZDBGlobalSettings.get("lead.info.crm.authtoken");
	
	/**
	 * These XML paths are joined with the base URL and the query string below to form the _OLD
	 * URLs.
	 */
	public static final String ZOHO_CRM_CONTACT_SEARCH_API = "/crm/private/xml/Contacts/getSearchRecordsByPDC"; 
	public static final String ZOHO_CRM_LEAD_SEARCH_API = "/crm/private/xml/Leads/getSearchRecordsByPDC";
	public static final String ZOHO_CRM_POT_SEARCH_API = "/crm/private/xml/Potentials/searchRecords";
	public static final String ZOHO_CRM_CONTACT_ADD_API = "/crm/private/xml/Contacts/insertRecords";
	public static final String ZOHO_CRM_POT_ADD_API = "/crm/private/xml/Potentials/insertRecords";
	public static final String ZOHO_CRM_POT_UPDATE_API = "/crm/private/xml/Potentials/updateRecords";

	public static final String ZOHO_CRM_ADD_NOTE_API = "/crm/private/xml/Notes/insertRecords";
	
	/**
	 * The result is "?scope=crmapi&authtoken=" followed by the configured token.
	 */
	public static final String ZOHO_SCOPE_AND_AUTHTOKEN = "?"+CRM_SCOPE+"&"+CRM_AUTHTOKEN;
	
	//*OLD API's*//
	
	public static final String ZOHO_CRM_CONTACT_SEARCH_API_URL_OLD = ZOHO_CRM_URL+ZOHO_CRM_CONTACT_SEARCH_API+ZOHO_SCOPE_AND_AUTHTOKEN; 
	/**
	 * The search, add and update URLs all share the ZOHO_SCOPE_AND_AUTHTOKEN suffix.
	 */
	public static final String ZOHO_CRM_LEAD_SEARCH_API_URL_OLD = ZOHO_CRM_URL+ZOHO_CRM_LEAD_SEARCH_API+ZOHO_SCOPE_AND_AUTHTOKEN;
	public static final String ZOHO_CRM_POT_SEARCH_API_URL_OLD = ZOHO_CRM_URL+ZOHO_CRM_POT_SEARCH_API+ZOHO_SCOPE_AND_AUTHTOKEN;
	public static final String ZOHO_CRM_CONTACTS_ADD_API_URL_OLD = ZOHO_CRM_URL+ZOHO_CRM_CONTACT_ADD_API+ZOHO_SCOPE_AND_AUTHTOKEN;
	public static final String ZOHO_CRM_POT_ADD_API_URL_OLD = ZOHO_CRM_URL+ZOHO_CRM_POT_ADD_API+ZOHO_SCOPE_AND_AUTHTOKEN;
	public static final String ZOHO_CRM_POT_UPDATE_API_URL_OLD = ZOHO_CRM_URL+ZOHO_CRM_POT_UPDATE_API+ZOHO_SCOPE_AND_AUTHTOKEN;
	/**
	 * The note URL builds its own query with newFormat=1 first, then the token, then the scope.
	 */
	public static final String ZOHO_CRM_NOTE_ADD_API_URL_OLD = ZOHO_CRM_URL+ZOHO_CRM_ADD_NOTE_API+"?newFormat=1&"+CRM_AUTHTOKEN+"&"+CRM_SCOPE;
	
}
