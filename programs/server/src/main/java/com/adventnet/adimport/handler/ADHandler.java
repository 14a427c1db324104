/*
 * Imports directory users in bulk. processInformation first resets the shared counters, then gets
 * login names either from the selected OUs through OUHandler or from an explicit list. After a
 * license check it calls addADUsers once per name. addADUsers fetches each user's attributes
 * through WorkStationDiscoverUtil, checks the email and the login name with UserAPI, and adds new
 * users through ZROPUserMgmtHandler. Every outcome updates static counters and lists and appends
 * one CSV row to summaryResponse. Because this state is static and reset only when
 * processInformation starts, addADUsers called on its own adds to whatever the last run left
 * behind.
 */
package com.adventnet.adimport.handler;

import com.adventnet.adimport.constants.ADImportConstants;
import com.adventnet.adimport.util.ADImportUtil;
import com.adventnet.adimport.util.ADImporter;
import com.adventnet.adimport.util.ADMappingUtil;
import com.adventnet.adimport.util.RequestersCountUpdater;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.UserAPI;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADHandler extends Thread {

    private static Logger logger = Logger.getLogger(ADHandler.class.getName());
    private static Boolean singleUser = false;
    /**
     * Per-run tallies. processInformation zeroes them, addADUsers increments them, and they are
     * reported as ADDED, FAILED, EXISTUSER and TOTAL.
     */
    private static int addSuccess;
    private static int addFailure;
    private static int alreadyExistUserCount;
    private static int totalEntries;
    /**
     * CSV text that grows by one row per user, with columns e-mail, display name, login name,
     * status and reason. It is written to summaryFile at the end of a run.
     */
    public static String summaryResponse = "";
    public static File summaryFile = null;
    /**
     * Emails of added, failed and already existing users. They are replaced with new lists at the
     * start of each run, so a returned list is never cleared by a later run.
     */
    private static ArrayList<String> addSuccessUsers = new ArrayList();
    private static ArrayList<String> addFailureUsers = new ArrayList();
    private static ArrayList<String> alreadyExistUsers = new ArrayList();
    private static Boolean deptEnabledForImport = false;
    private static Boolean moveAssetsAlso = false;
    private static ArrayList usersList = null;
    /**
     * Kept in a static field so that addADUsers can report per-user failures without receiving the
     * updater as a parameter. It may be null, so every use is guarded.
     */
    private static RequestersCountUpdater rcUpdater = null;

    /**
     * Passes null for loginNames, so in this form the users come only from selectedOUs.
     */
    public static Hashtable<String, Object> processInformation(Long domainId,String serverName,String domainName,  String uName, String userPassword, Long[] selectedOUs, RequestersCountUpdater rcUpdater, ZDBRequest zdbRequest) throws Exception {
    	return processInformation(domainId, serverName, domainName, uName, userPassword, selectedOUs, rcUpdater, null, zdbRequest);
    }
    /**
     * Returns one of three shapes. If the license allows some users but fewer than are needed, it
     * returns LICENSECOUNT plus ADDUSERLIST holding the String array. If the license count is zero
     * or below, it returns LICENSECOUNT plus ADDUSERLIST holding the array length as an Integer.
     * Otherwise it returns the counts, user lists and summary file keys. Callers must check
     * LICENSECOUNT before reading ADDUSERLIST, because its type differs between the first two
     * shapes.
     */
    public static Hashtable<String, Object> processInformation(Long domainId,String serverName,String domainName,  String uName, String userPassword, Long[] selectedOUs, RequestersCountUpdater rcUpdater, String[] loginNames, ZDBRequest zdbRequest) throws Exception {
        ADHandler.rcUpdater = rcUpdater;
        addSuccess = 0;
        addFailure = 0;
        alreadyExistUserCount = 0;
        totalEntries = 0;
        addSuccessUsers = new ArrayList();
        addFailureUsers = new ArrayList();
        alreadyExistUsers = new ArrayList();
        summaryFile = ZROPUtil.createImportResponseFile(ADImportConstants.IMPORTTYPE);
        // The header row is also the baseline that the check after the loop compares against, to
        // tell whether any user rows were added.
        summaryResponse = "E-MAIL,DISPLAY NAME,LOGIN NAME,STATUS,REASON\n";

        // A ROLE value of 4 selects a different license-count method further down.
        int role = zdbRequest.getOptionalIntParam("ROLE");
        if (domainName == null) {
            domainName = "-";
        }
        Hashtable<String, Object> addition_details = new Hashtable();
        try {
            ADMappingUtil.getInstance();
            ArrayList<String> list = new ArrayList();
            // The attribute list is fetched once and passed to every per-user lookup.
            list = ADImportUtil.getADAttributeList();
            logger.log(Level.INFO, "Values passed to WorkStationDiscoverUtil ## serverName : {0} ## domainName : {1} ## userName: {2}", new Object[]{serverName, domainName, uName});
             String[] userList = null;
            try {
                logger.log(Level.INFO, "Going to get UserList - domainName\t : {0}", domainName);
                String lastImportTime = "19700101000000";
                // If both selectedOUs and loginNames are given, loginNames is assigned last and
                // replaces the OU result.
                if (selectedOUs != null) {
                    logger.log(Level.INFO, lastImportTime);
                    OUHandler ouHandler = new OUHandler();
                    userList = ouHandler.getADUsers(serverName, domainName, uName, userPassword, selectedOUs, "19700101000000");
                }
                if(loginNames != null) {
                	userList = loginNames;
                	singleUser = true;
                }
                logger.log(Level.INFO, "OUs Users List : {0}", userList);
                totalEntries = userList.length;
            
            } catch (Exception exception) {
            	logger.log(Level.INFO, "Exception :", exception);
            }
            logger.log(Level.INFO, "Back in ADHandler");
            logger.log(Level.INFO, "userList.length is {0}", userList.length);

            if (rcUpdater != null) {
                // Sets the progress total before any user is processed, so per-user failure
                // updates count against the right total.
                rcUpdater.setTotalRequestersCount(userList.length);
            }
            
            usersList = new ArrayList<String>(Arrays.asList(userList)); 

            Long orgId = -1L;
            Object[] orgIdArr = null;
            // Looks up the org id stored for this domain. orgId stays -1 when no row comes back.
            String qry = SQLQueryAPI.getSQLString("ZROPFetchORG_ID", new Object[][]{{"DOMAIN_ID", domainId}});
            orgIdArr = SQLQueryAPI.getFirstResultAsArray(qry, null);
            if (orgIdArr != null) {
                orgId = (Long) orgIdArr[0];
            }
            int possibleActiveRoUsersCount;
            if (role == 4) {
            	possibleActiveRoUsersCount = ZROPUserMgmtHandler.getInstance().getPossibleActiveRoUsersCount(zdbRequest);
            } else {
            	possibleActiveRoUsersCount = ZROPUserMgmtHandler.getInstance().getCountOfUsersCouldBeActivated(zdbRequest);
            }

            int count = possibleActiveRoUsersCount;
			// For example, with count 5 and 8 names, if getImportedUsers returns 2 entries then
			// excludeUserCount is 6, so 5 < 6 takes the first early return. With count 0 or less,
			// the second early return is taken instead. Either way no user is added.
			int excludeUserCount = userList.length - ADImportUtil.getImportedUsers(userList, domainId).length;
			if (count < excludeUserCount && count > 0) {
				Hashtable<String, Object> ht = new Hashtable<>();
				ht.put("LICENSECOUNT", count);
				ht.put("ADDUSERLIST", userList);
				return ht;
			} else if (count == 0 || count < 0) {
				addition_details.put("LICENSECOUNT", count);
				addition_details.put("ADDUSERLIST", userList.length);
				return addition_details;
			}
			
        
            // Each user gets its own try block, so one failing user does not stop the rest.
            for (String eachUser : userList) {
                try {
                	addADUsers(orgId, domainName, serverName, eachUser, uName, userPassword, list, 0L,"sAMAccountName", zdbRequest);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error while importing eachUser...", ex);
                }
            }
            logger.log(Level.INFO, "Summary imported Users {0}", summaryResponse);
            if (summaryFile != null) {
                // The file is written only when rows beyond the header exist. Otherwise
                // SUMMARY_FILE is set to an empty string, while FILE still holds the created file.
                if (!summaryResponse.equals("E-MAIL,DISPLAY NAME,LOGIN NAME,STATUS,REASON\n") && !summaryResponse.equals("")) { //NO i18n
                    ZROPUtil.wirteImportResponseFile(summaryFile, summaryResponse);
                    addition_details.put("SUMMARY_FILE", summaryFile.getName());
		            addition_details.put("FILE", summaryFile);
                } else {
                    addition_details.put("SUMMARY_FILE", ""); //NO i18n
		            addition_details.put("FILE", summaryFile);
                }
            }

            addition_details.put("ADDED", addSuccess);
            addition_details.put("FAILED", addFailure);
            addition_details.put("EXISTUSER", alreadyExistUserCount);
            addition_details.put("TOTAL", totalEntries);
            logger.log(Level.INFO, "Count of Imported users Total : {0} , Added Users : {1}, Failed Users :{2}, Existing Users :{3}.", new Object[]{totalEntries, addSuccess, addFailure, alreadyExistUserCount});
            addition_details.put("ADDEDUSERS", addSuccessUsers);
            addition_details.put("FAILEDUSERS", addFailureUsers);
            addition_details.put("EXISTUSERS", alreadyExistUsers);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error when importing.  SO RETURNING...", e);
            return addition_details;
        } finally {
        	// Runs on every exit, including the early license returns, so the flag never carries
        	// over into the next call.
        	singleUser = false;
        }
        return addition_details;
    }

    /**
     * The update runs inside the callback passed to TransactionUtil.invokeInNewTransaction, which
     * gives it a transaction of its own apart from the caller's.
     */
    private static void updateORGID(final Long orgId, final Long domainId) throws Exception {

        TransactionUtil.InvokeInsideTransaction iit = new TransactionUtil.InvokeInsideTransaction() {

            @Override
            public boolean executeCode(Object callBackData) throws Exception {

                SQLQueryAPI.executeUpdate("ZROPUpdateORGID", 
                        new Object[][]{{"ORG_ID", orgId}, {"DOMAIN_ID", domainId}},
                        null);

                return true;
            }
        };
        TransactionUtil.invokeInNewTransaction(iit, null);

        logger.log(Level.INFO, "ORG_ID UPDATED SUCCESS. ORG_ID is :{0}", orgId);
    }
    
    /**
     * Handles one user and records the result only through the static tallies, lists and
     * summaryResponse; nothing is returned. There are four outcomes: the lookup fails, the login
     * name is taken by someone else, the user is added, or the email already exists.
     */
    public static void addADUsers(Long orgId, String domainName,String serverName, String eachUser, String uName, String userPassword, ArrayList<String> list, Long userId, String fieldTypename, ZDBRequest zdbRequest) throws Exception {
    	WorkStationDiscoverUtil wdUtil = WorkStationDiscoverUtil.getInstance();
        HashMap<String, String> hm = new HashMap<String, String>();
        try {
        	logger.log(Level.INFO, "[AD-ADHandler-processInformation] Will get details of the user : {0}", eachUser);

            Properties userProp = null;
            try {
				// When this lookup throws, userProp stays null, so after the failure row is
				// written the rest of the method is skipped.
				userProp = wdUtil.getADUserInfo(domainName, serverName, eachUser, uName, userPassword, list, fieldTypename);
				logger.log(Level.FINE, "[AD-ADHandler-processInformation] user props for the user : {0} is  : {1}", new Object[]{eachUser, userProp});
				logger.log(Level.INFO, "[AD-ADHandler-processInformation] user props for the user : {0} is  : {1},{2},{3}", new Object[]{eachUser, userProp.getProperty("displayName"), userProp.getProperty("sAMAccountName"),userProp.getProperty("mail")});
			} catch (Exception e) {
				logger.log(Level.INFO, "Error in getting userProp (NULL Object) - ", userProp);
				ADImporter.logger.log(Level.FINE, "[AD-ADHandler-processInformation] Error while getting details for the user : {0} user props is : {1}", new Object[]{eachUser, userProp});
				logger.log(Level.SEVERE, "[AD-ADHandler-processInformation] user props for the user : {0} is  : {1}", new Object[]{eachUser, userProp});
				logger.log(Level.SEVERE, "ERROR Trace : {0}",e);
				addFailure++;
				summaryResponse = summaryResponse + ",\"\"," + eachUser + ",Failed,Unable to fetch user details\n";
				if (rcUpdater != null) {
					rcUpdater.upDateFailedRequestersCount(eachUser);
				}
			}
            
            if (userProp != null) {
                String loginName = "";
                String displayName = "";
                String emailAddress = null;
                List<Object> userADInfo = new ArrayList<Object>();
                // The list is filled at indexes 0, 1 and 2 in order, because add at a larger index
                // would throw. The empty strings are placeholders; later reassigning the local
                // variables does not change the list, which is why set is called again further
                // down.
                userADInfo.add(ADImportConstants.ORG_ID, orgId);
                userADInfo.add(ADImportConstants.LOGIN_NAME, loginName);
                userADInfo.add(ADImportConstants.DISPLAY_NAME, displayName);
                displayName = userProp.getProperty("displayName");
                emailAddress = userProp.getProperty("mail");
                // The email is lower-cased before the existence check and before use, so lookups
                // and the summary see one form of the address.
                if(emailAddress != null) {
                emailAddress = emailAddress.toLowerCase();
                }
                // Falls back to the name that was passed in when the directory gives no
                // sAMAccountName.
                loginName = userProp.getProperty("sAMAccountName") != null ? userProp.getProperty("sAMAccountName") : eachUser;
                UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
                boolean ifUserExist = false;
                ifUserExist = userAPI.isUserExist(emailAddress);
                boolean isLoginNameExist = false;
                isLoginNameExist = userAPI.isUserExist(loginName);
                
                
                // The email check decides the outcome. A taken login name counts as a failure only
                // when the email is new; when the email exists, the user is counted as already
                // existing, whatever the login name.
                if (isLoginNameExist && !ifUserExist) {
                    addFailure++;
                    summaryResponse = summaryResponse + emailAddress + ",\"" + displayName + "\"," + loginName + ",Failed,Login Name already Exist\n";
                    if (rcUpdater != null) {
                        rcUpdater.upDateFailedRequestersCount(eachUser);
                    }
                    logger.log(Level.SEVERE, "[AD-ADHandler-processInformation] Problem in adding user : {0}. Proceeding with next user", loginName);
                } else if (!ifUserExist) {
                    userADInfo.set(ADImportConstants.ORG_ID, orgId);
                    userADInfo.set(ADImportConstants.LOGIN_NAME, loginName);
                    // Only a non-empty display name replaces the empty placeholder at
                    // DISPLAY_NAME.
                    if ((displayName != null) && (!displayName.equals(""))) {
                        displayName = displayName.trim();
                        userADInfo.set(ADImportConstants.DISPLAY_NAME, displayName);
                    }
                    String LoginID = domainName + "\\" + loginName;
                    hm.put("LOGIN_ID", LoginID);
                    hm.put("displayName", displayName);
                    hm.put("EMAIL_ID", emailAddress);
                    hm.put("ad_importmode", "add");
    		        // ROLE is read only when the RO license check passes. Otherwise role is -1,
    		        // which the role change further down treats as "leave the role as it is".
    		        long role = APIFactoryProvider.getZRGeneralUtil().isROLicEnabled(Long.valueOf(zdbRequest.getZSOID()), zdbRequest) ? zdbRequest.getOptionalLongParam("ROLE").longValue() : -1;

                    try {
                        if(!(emailAddress == null || emailAddress.trim().equals(""))) {
                        	
                	        // The user is counted as added only if addUsers returns without
                	        // throwing. A throw jumps to the catch below, which records a failure.
                	        ZROPUserMgmtHandler.getInstance().addUsers(zdbRequest, new String[] { emailAddress }, null, userADInfo);
                            
                        	summaryResponse = summaryResponse + emailAddress + ",\"" + (userADInfo.get(ADImportConstants.DISPLAY_NAME)) + "\"," + (userADInfo.get(ADImportConstants.LOGIN_NAME)) + ",Imported,Successfully Added\n";
                            addSuccess++;
                            addSuccessUsers.add(emailAddress);
                    		long zuid = ZDBZIDUtil.getZUIDFromEmailId(emailAddress);
                    		// The role is changed only after a successful add, and only when a
                    		// role was read and the license check passes again.
                    		if (role != -1 && APIFactoryProvider.getZRGeneralUtil().isROLicEnabled(zdbRequest.getZSOID(), zdbRequest)) {
                        	IAMProxy.getInstance().getUserAPI().changeUserRole(String.valueOf(zuid), (int) role); 
                    		}
                    	} else if (emailAddress == null || emailAddress.trim().equals("")) {
                    	logger.log(Level.INFO, "email id is empty for the user Props : {0}", userProp);
                        // Reads index 2 (display name) and 1 (login name). This path increments
                        // addFailure but does not add to addFailureUsers or notify rcUpdater.
                        summaryResponse = summaryResponse + "," + "\"" + (userADInfo.get(2)) + "\"" + "," + (userADInfo.get(1)) + "," + "Failed"+","+"No Email Address Present";
                        summaryResponse += "\n";
                        addFailure++;           	
                    }
                    	}
                    catch (Exception ee) {
                    	addFailure++;
                    	addFailureUsers.add(emailAddress);
                    	// The exception message is passed through I18NAPI.g as a key, so the
                    	// reason column holds its translated text.
                    	summaryResponse = summaryResponse + emailAddress + ",\"" + (userADInfo.get(ADImportConstants.DISPLAY_NAME)) + "\"," + (userADInfo.get(ADImportConstants.LOGIN_NAME)) + ",Failed,"+ I18NAPI.g(zdbRequest, ee.getMessage()) +"\n";
                        if (rcUpdater != null) {
                            rcUpdater.upDateFailedRequestersCount(eachUser);
                        }
                        logger.log(Level.SEVERE, "[AD-ADHandler-processInformation] Problem in adding user : {0}. Proceeding with next user", LoginID);
                        logger.log(Level.SEVERE, "Error Trace : {0}", ee);
                    	
                    }
                    hm.clear();
                } else {
                	// An existing email ends the user's processing here; no add is attempted.
                	alreadyExistUserCount++;
                    alreadyExistUsers.add(emailAddress);
					summaryResponse = summaryResponse + emailAddress+ ",\""+ displayName + "\"," + loginName + ",Already Exist,Email-id Already Exist\n";
                    String LoginID = domainName + "\\" + loginName;
                    hm.put("LOGIN_ID", LoginID);
                    hm.put("displayName", displayName);
                    hm.put("loginName", loginName);
                    hm.put("FIRST_NAME", displayName);
                    if(!(emailAddress == null || emailAddress.trim().equals("") )) {
                    hm.put("EMAIL_ID", emailAddress);
                    }
                    hm.clear();
                }
            }
        } catch (Exception eachUserEx) {
        	// Failures that reach this catch are only logged, and no counter or summary row
        	// changes for them.
        	logger.log(Level.SEVERE, "[AD-ADHandler-processInformation] Exception While Importing User Details : ", eachUser);
        	logger.log(Level.SEVERE, "Error Trace : {0}",eachUserEx);
        }
    }
}
