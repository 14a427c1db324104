/*
 * Imports directory users into the application's user store and records each outcome as a CSV row.
 * processInformation resets the static counters and summary text, gets the candidate names from
 * the selected OUs or from given login names, and checks that licences can cover the users not yet
 * imported. It then calls addADUsers for each name. addADUsers fetches the user's attributes,
 * classifies the user, appends one row, and raises one counter. Results pass through static
 * fields, so each call overwrites the previous run's figures before returning them in a Hashtable.
 */
package com.adventnet.adimport.handler;

import static com.adventnet.adimport.constants.ADImportConstants.DISPLAY_NAME;
import static com.adventnet.adimport.constants.ADImportConstants.LOGIN_NAME;
import static com.adventnet.adimport.constants.ADImportConstants.ORG_ID;

import com.adventnet.adimport.util.ADImportUtil;
import com.adventnet.adimport.util.ADImporter;
import com.adventnet.adimport.util.ADMappingUtil;
import com.adventnet.adimport.util.RequestersCountUpdater;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADHandler extends Thread  {

    private static Logger logger = Logger.getLogger(ADHandler.class.getName());
    /**
     * Set to true when explicit login names are given, and reset in processInformation's finally
     * block.
     */
    private static Boolean singleUser = false;
    /**
     * Counters reset at the start of processInformation, raised by addADUsers and copied into the
     * result map.
     */
    private static int addSuccess = 0;
    private static int addFailure = 0;
    private static int alreadyExistUser = 0;
    private static int totalEntries = 0;
    /**
     * Starts as a five-column CSV header. Each processed user appends one row in the order email,
     * display name, login name, status, reason.
     */
    public static String summaryResponse = "";
    public static File summaryFile = null;
    private static Boolean deptEnabledForImport = false; 
    private static Boolean moveAssetsAlso = false;
    private static ArrayList usersList= null;
    /**
     * Kept by processInformation so addADUsers can report failed names. It may be null, and each
     * use checks for that.
     */
    private static RequestersCountUpdater rcUpdater =null;

    /**
     * Delegates with loginNames set to null, so candidates come only from selectedOUs.
     */
    public static Hashtable<String,Object> processInformation(Long domainId,String serverName,String domainName, String uName,String userPassword, Long[] selectedOUs,RequestersCountUpdater rcUpdater, ZDBRequest zdbRequest)throws Exception{
		return processInformation(domainId,serverName,domainName, uName,userPassword,selectedOUs,rcUpdater,null, zdbRequest);
    }
    /**
     * On a licence shortfall, returns only LICENSECOUNT and ADDUSERLIST. Otherwise returns ADDED,
     * FAILED, EXISTUSER and TOTAL, plus SUMMARY_FILE when a summary file exists. An exception
     * caught at the outer level returns whatever was put so far.
     */
    public static Hashtable<String,Object> processInformation(Long domainId,String serverName,String domainName, String uName,String userPassword, Long[] selectedOUs,RequestersCountUpdater rcUpdater,String[] loginNames, ZDBRequest zdbRequest)throws Exception{
    	ADHandler.rcUpdater = rcUpdater;

    	addSuccess = 0;
    	addFailure = 0;
    	alreadyExistUser = 0;
    	totalEntries = 0;
    	// When this returns null, SUMMARY_FILE is left out of the result.
    	summaryFile = ZROPUtil.createImportResponseFile("AD");
    	summaryResponse = "E-MAIL,DISPLAY NAME,LOGIN NAME,STATUS,REASON\n";
    	// A null domain becomes "-". The same value appears in logs and as the prefix of each
    	// LOGIN_ID.
    	if(domainName == null){
    		domainName="-";
    	}
    	Hashtable<String,Object> addition_details = new Hashtable<String,Object>();
		try {

			ADMappingUtil.getInstance();
			ArrayList<String> list = new ArrayList<String>();
			// Attribute list passed to every addADUsers call to choose which user properties are
			// fetched.
			list = ADImportUtil.getADAttributeList();
			logger.log(Level.INFO, "Values passed to WorkStationDiscoverUtil ## serverName : {0} ## domainName : {1} ## userName: {2}", new Object[]{serverName, domainName, uName});

	
			String [] userList=null; 
			
			try {
				logger.log(Level.INFO, "Going to get UserList" + " - domainName	 : {0}", domainName);
				String lastImportTime ="19700101000000";
			
			    if(selectedOUs != null){
			    	logger.log(Level.INFO, lastImportTime );
					OUHandler ouHandler = new OUHandler();
					userList = ouHandler.getADUsers(serverName, domainName,
							uName, userPassword, selectedOUs, "19700101000000");// last import time "19700101000000" 

			    }					    
			    // Explicit login names replace any OU result, so they win when both are given.
			    if(loginNames!=null){
			    	userList = loginNames;
			    	singleUser = true;
			    }				    
			        
			    logger.log(Level.INFO, "OUs Users List : {0}", userList);
			    // TOTAL counts every candidate, including ones that later fail or already exist.
			    totalEntries = userList.length;
			} catch (Exception exception) {
				logger.log(Level.INFO, "Exception :", exception);
			}
		
			logger.log(Level.INFO, "Back in ADHandler");
			logger.log(Level.INFO,
					"userList.length is {0}", userList.length);
			if(rcUpdater!=null){
				rcUpdater.setTotalRequestersCount(userList.length);
			}
			 usersList= new ArrayList(Arrays.asList(userList));
			Long orgId = -1L;
			Object[] orgIdArr = null;
			// Looks up the organisation for this domain. orgId stays -1 when no row comes back.
			String qry  =  SQLQueryAPI.getSQLString("ZROPFetchORG_ID",  new Object[][]{{"DOMAIN_ID",domainId}});
			orgIdArr = SQLQueryAPI.getFirstResultAsArray(qry, null);
				
				if(orgIdArr != null){
				orgId = (Long) orgIdArr[0];
				
				}
			// excludeUserCount is the number of candidates not yet imported for this domain. For
			// example, with 10 names of which 4 are imported, it is 6. If count is 5, the method
			// returns LICENSECOUNT 5 with the name array. If count is 0 or less, it returns the
			// list length instead. If count is 6 or more, the import goes ahead.
			int count = ZROPUserMgmtHandler.getInstance().getCountOfUsersCouldBeActivated(zdbRequest);
			int excludeUserCount = (userList.length - (ADImportUtil.getImportedUsers(userList,domainId)).length);
			if (count < excludeUserCount && count > 0) {
				Hashtable<String, Object> ht = new Hashtable<String, Object>();
				ht.put("LICENSECOUNT", count);
				ht.put("ADDUSERLIST", userList);
				return ht;
			}
			if (count == 0 || count < 0) {
				addition_details.put("LICENSECOUNT", count);
				addition_details.put("ADDUSERLIST", userList.length);
				return addition_details;
			}
				// Users are imported one at a time. An exception is logged and the loop moves on,
				// always with userId 0 and lookup attribute sAMAccountName.
				for (String eachUser : userList) 
				{				
					try {
						addADUsers(orgId, domainName, serverName, eachUser, uName, userPassword, list, new Long(0l), "sAMAccountName", zdbRequest);
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "Error while importing eachUser...", ex);
					}
				}	

				logger.log(Level.INFO,
						"Summary imported Users {0}", summaryResponse);
				// The file is written only when at least one row follows the header; otherwise
				// SUMMARY_FILE is an empty string.
				if (summaryFile != null) { 
					if (!summaryResponse
							.equals("E-MAIL,DISPLAY NAME,LOGIN NAME,STATUS,REASON\n")
							&& !summaryResponse.equals("")) {
						ZROPUtil.wirteImportResponseFile(summaryFile,
								summaryResponse);
						addition_details.put("SUMMARY_FILE",
								summaryFile.getName());
					} else {
						addition_details.put("SUMMARY_FILE", "");
					}
				}
			
			
			addition_details.put("ADDED",addSuccess);
			addition_details.put("FAILED",addFailure);
			addition_details.put("EXISTUSER",alreadyExistUser);
			addition_details.put("TOTAL",totalEntries);
			logger.log(
					Level.INFO,
					"Count of Imported users Total : {0} , Added Users : {1}, Failed Users :{2}, Existing Users :{3}.",
					new Object[] { totalEntries, addSuccess, addFailure,
							alreadyExistUser });
		}
		
	
		catch (Exception e) {
			// Counts are put only after the loop, so an exception thrown before that returns a map
			// without them.
			logger.log(Level.SEVERE,"Error when importing.  SO RETURNING...",  e);
			return addition_details;
		} 
		finally {
			singleUser = false;
		}
		return addition_details;
    }
    
    @SuppressWarnings("unused")
    private static void updateORGID(final Long orgId, final Long domainId) throws Exception{
    	// Runs the ORG_ID update as a callback in a new transaction. executeCode returns true once
    	// the update has run.
    	ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {

			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				  SQLQueryAPI.executeUpdate("ZROPUpdateORGID",
				  new Object[][]{{"ORG_ID",orgId},{"DOMAIN_ID",domainId}},
				  null);
				  return true;
			}
    	};
    	ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
    	logger.log(Level.INFO, "ORG_ID UPDATED SUCCESS. ORG_ID is :{0}", orgId);
    }
    
    /**
     * Each user ends in exactly one of four outcomes: login name taken, added or no email, email
     * already existing, or details not fetched. Most outcomes append a row and raise a counter. An
     * exception in the outer try only logs, so that user gets neither.
     */
    public static void addADUsers(Long orgId,String domainName,String serverName,String eachUser, String uName, String userPassword,ArrayList<String> list,Long userId, String fieldTypename, ZDBRequest zdbRequest)throws Exception{    	
    	WorkStationDiscoverUtil wdUtil = WorkStationDiscoverUtil.getInstance();
    	HashMap<String, String> hm = new HashMap<String, String>();

            try {
    	    	logger.log(Level.INFO, "[AD-ADHandler-processInformation] Will get details of the user : {0}", eachUser);
    	    	Properties userProp = null;
    	    try{
    	    	// Looks the user up by the fieldTypename attribute. If this throws, userProp stays
    	    	// null and the user falls into the "Unable to fetch user details" branch.
    	    	userProp = wdUtil.getADUserInfo(domainName, serverName, eachUser, uName, userPassword,list,fieldTypename);

    	    	logger.log(Level.FINE, "[AD-ADHandler-processInformation] user props for the user : {0} is  : {1}", new Object[]{eachUser, userProp});
    	    	logger.log(Level.INFO, "[AD-ADHandler-processInformation] user props for the user : {0} is  : {1},{2},{3}", new Object[]{eachUser, userProp.getProperty("displayName"),userProp.getProperty("sAMAccountName"),userProp.getProperty("mail")});

    	    }

    	    catch(Exception e){
    	    	logger.log(Level.INFO, "Error in getting userProp (NULL Object) - " , userProp);

    	     	ADImporter.logger.log(Level.FINE, "[AD-ADHandler-processInformation] Error while getting details for the user : {0} user props is : {1}", new Object[]{eachUser, userProp});    	    		if (userProp != null) { logger.log(Level.SEVERE, "[AD-ADHandler-processInformation] user props for the user : {0} is  : {1},{2},{3}", new Object[]{eachUser, userProp.getProperty("displayName"),userProp.getProperty("sAMAccountName"),userProp.getProperty("mail")}); }
    	    	logger.log(Level.SEVERE, "ERROR Trace : {0}" , e);
    	     }
			if(userProp !=null){
		
				String loginName	= "";
				String displayName	= "";
				String emailAddress	= null;
				// Filled at positions ORG_ID, LOGIN_NAME and DISPLAY_NAME with placeholders so the
				// later set calls have slots to replace.
				List<Object> userADInfo = new ArrayList<>();
				userADInfo.add(ORG_ID , orgId);
				userADInfo.add(LOGIN_NAME,loginName);
				userADInfo.add(DISPLAY_NAME , displayName);
	     		 displayName = userProp.getProperty("displayName");
	             emailAddress = userProp.getProperty("mail");
	     		 loginName = userProp.getProperty("sAMAccountName");
	   		UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
	   		boolean ifUserExist = false;
	   		// The user is checked by email and by login name. Login found but email not found
	   		// means failure. Email not found means the user is added. Email found means the user
	   		// already exists. For example, an unknown email with an existing login jdoe gives
	   		// "Login Name already Exist".
	   		ifUserExist = userAPI.isUserExist(emailAddress);
	   		boolean isLoginNameExist = false;
	   		isLoginNameExist = userAPI.isUserExist(loginName);
	   		if(isLoginNameExist && !ifUserExist){
	   			ADHandler.addFailure =ADHandler.addFailure +1;
	   			// The CSV row quotes only the display name. It is read from the user properties.
	   			ADHandler.summaryResponse=ADHandler.summaryResponse+ emailAddress +",\""+displayName+"\","+loginName+","+"Failed"+","+"Login Name already Exist"+"\n";
	   			if (rcUpdater != null) {
					rcUpdater.upDateFailedRequestersCount(eachUser);
				}
				logger.log(Level.SEVERE, "[AD-ADHandler-processInformation] Problem in adding user : {0}. Proceeding with next user", loginName);
			}else if(!ifUserExist ){

				userADInfo.set(ORG_ID , orgId);
				userADInfo.set(LOGIN_NAME,loginName);
				// A blank or null display name leaves "" at DISPLAY_NAME, so that row shows an
				// empty quoted name.
				if( displayName!=null && !displayName.equals("")){
					displayName = displayName.trim();
					userADInfo.set(DISPLAY_NAME , displayName);	
					
				}
				// Joins domain and login with a backslash; domain "corp" and login "jdoe" give
				// "corp\jdoe".
				String LoginID = domainName + "\\" + loginName;
   				hm.put("LOGIN_ID", LoginID);
    			hm.put("displayName", displayName);
    			hm.put("EMAIL_ID", emailAddress);
	    		hm.put("ad_importmode", "add" );
	    		
	    		try{
		    		
	    			// Only users with a non-blank email are added. Otherwise the row starts with
	    			// an empty email column and counts as a failure.
	    			if(emailAddress != null && !emailAddress.trim().equals("")){
						ZROPUserMgmtHandler.getInstance().addUsers(zdbRequest, new String[]{emailAddress}, null, userADInfo);
	        	  		// Positions 2 and 1 are DISPLAY_NAME and LOGIN_NAME, so the row uses the
	        	  		// trimmed display name.
	        	  		summaryResponse = summaryResponse+ emailAddress +",\""+userADInfo.get(2)+"\","+userADInfo.get(1)+","+"Imported"+","+"Successfully Added"+"\n";
							addSuccess = addSuccess + 1;
					}
	    			else if(emailAddress==null || emailAddress.trim().equals("")){	
	    	    		logger.log(Level.INFO, "email id is empty for the user Props : {0}", userProp);
	        	  		summaryResponse = summaryResponse+","+"\""+userADInfo.get(2)+"\","+userADInfo.get(1)+","+"Failed"+","+"No Email Address Present"+"\n";
						addFailure = addFailure + 1;
	    			}
	    		}
	    		catch (Exception ee){
	    			addFailure = addFailure + 1;
	    			// The reason column is the exception message passed through I18NAPI.g, and
	    			// rcUpdater is told the name failed.
	    			summaryResponse = summaryResponse+ emailAddress +",\""+userADInfo.get(2)+"\","+userADInfo.get(1)+","+"Failed"+","+I18NAPI.g(zdbRequest, ee.getMessage())+"\n";
	    			if (rcUpdater != null) {
						rcUpdater.upDateFailedRequestersCount(eachUser);
					} 
	   				logger.log(Level.SEVERE, "[AD-ADHandler-processInformation] Problem in adding user : {0}. Proceeding with next user", LoginID);
	   				logger.log(Level.SEVERE,"Error Trace : {0}" , ee );
	    		}
	    		    		
	    		hm.clear();
				
			} else{
				// An existing email counts as already existing, and no add call is made.
				alreadyExistUser = alreadyExistUser + 1;
    	        summaryResponse = summaryResponse+ emailAddress +",\""+displayName+"\","+loginName+","+"Already Exist"+","+"Email-id Already Exist"+"\n";

			    String LoginID = domainName + "\\" + loginName;
			    hm.put("LOGIN_ID", LoginID);
			    hm.put("displayName", displayName);
			    hm.put("loginName", loginName);
			    hm.put("FIRST_NAME", displayName);
		    	if(emailAddress != null && !emailAddress.trim().equals("")){
		            hm.put("EMAIL_ID", emailAddress);
		        }
			    hm.clear();
			
			}
		} else {
			addFailure = addFailure + 1;
			// The row has an empty email and display name, and the login column holds the raw name
			// that was looked up.
			summaryResponse = summaryResponse+","+"\"\","+eachUser+","+"Failed"+","+"Unable to fetch user details"+"\n";
			if (rcUpdater != null) {
				rcUpdater.upDateFailedRequestersCount(eachUser);
			}
		}
		}
		catch (Exception eachUserEx){
			logger.log(Level.SEVERE, "[AD-ADHandler-processInformation] Exception While Importing User Details : ", eachUser);
			logger.log(Level.SEVERE,"Error Trace : {0}" , eachUserEx );
		}		
}
    
}
