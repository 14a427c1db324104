/*
 * Manages handing ownership of an organization from its current super admin to another
 * administrator of that organization. A request is checked and stored by
 * doPreAccountTakeOverOperations, which then notifies and mails the target user. The stored
 * request can be withdrawn through cancelRequest or completed through transfer, which moves
 * ownership inside a transaction and mails the outcome once the transaction ends. Every method
 * works from orgId and from the super admin looked up at construction. Methods that read userZuId
 * or emailId need the two-argument constructor.
 */
package com.adventnet.zoho.payments;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.zoho.db.api.ZDBReportClientAPIResponse;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionHandler;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.db.zohoone.ZohoBundleHandlerUtil;
import com.zoho.db.zohoone.ZohoOneHandlerUtil;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.global_notification.ZRGeneralNotification;
import com.zoho.reports.global_notification.ZRNotificationUtil;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZAAccountTransfer 
{
	/**
	 * Organization whose ownership is being moved; every request-row query and update is keyed by
	 * it.
	 */
	private Long orgId;
	
	/**
	 * Administrator who is asked to take over ownership; set only by the two-argument constructor.
	 */
	private Long userZuId;
	
	/**
	 * Owner at construction time; cancellation rights, the trial check and the ownership move all
	 * compare against this snapshot.
	 */
	private Long superAdmin;
	
	/**
	 * Email of userZuId, used in error messages, as the request mail recipient and as OWNEREMAIL
	 * in the transfer response.
	 */
	private String emailId;
	
	private static Logger logger=Logger.getLogger(ZAAccountTransfer.class.getName());
	
	/**
	 * Both lookups run here, so later calls reuse them, and a failed lookup aborts construction.
	 */
	public ZAAccountTransfer(Long orgId,Long userZuId) throws Exception
	{
		this.orgId = orgId;
		this.userZuId = userZuId;
		superAdmin=ZDBServiceOrgAPI.getSuperAdmin(orgId);
		this.emailId = ZDBZIDUtil.getEmailIdFromZUID(userZuId);
	}
	
	/**
	 * Used when the target is read from the stored request rather than given; userZuId and emailId
	 * stay null.
	 */
	public ZAAccountTransfer(Long orgId) throws Exception
	{
		this.orgId = orgId;
		superAdmin=ZDBServiceOrgAPI.getSuperAdmin(orgId);
	}
	
	/**
	 * Returns two lists in a fixed order that callers must cast: index 0 holds the organization's
	 * admin emails, index 1 the emails of users with a takeover already initiated.
	 */
	public Object[] getAccounttakeOverInfo(ZDBRequest req) throws Exception
	{
		ArrayList<String> orgAdminMembers=ZDBSecurityAPI.getOrgAdminMembersEmailIdList(orgId, req);

      	String sqlString=SQLQueryAPI.getSQLString("GetAccountTakeOverInitiatedUsers", new Object[][]{ { "ZSOID", orgId  } });
      	// Collects the first column of every row as the requested users' ZUIDs.
      	ArrayList requestedZuIds= SQLQueryAPI.getAsList(sqlString, 1, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
      	
      	ArrayList<String> requestedEmailIds = new ArrayList<>();
      	// Fills requestedEmailIds in place from the ZUID list.
      	ZDBZIDUtil.addEmailIdsForZUIDs(requestedZuIds, requestedEmailIds, req);
      	
      	return new Object[]{orgAdminMembers,requestedEmailIds};
	}
	
	/**
	 * Eligibility runs first, so no request row is written for a target that fails any check.
	 */
	public void doPreAccountTakeOverOperations(ZDBRequest req)throws Exception
	{
		checkIfUserIsEligibleToRequestTransfer(req);
		// Stores the calling user as REQUESTEDBY, userZuId as REQUESTEDTO and the current time,
		// with STATUS 0.
		String sql = SQLQueryAPI.getSQLString("ZDBAddAcountTakeOverData", new Object[][]{{"REQUESTEDTO",userZuId},{"REQUESTEDBY",req.getZUID()},{"STATUS",0},{"ZSOID",orgId},{"TIME",System.currentTimeMillis()}},true);
	    int affectedRows = SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
	    if(affectedRows == 2)
	    {//an existing request was replaced, so its old notifications are removed
	       	ZRNotificationUtil.removeAccountTakeOverNotifications(null, orgId, 5);
	    }
	    
	    // The notification and the mail are each wrapped separately, so one failing neither blocks
	    // the other nor undoes the stored request; errors are only logged.
	    try
	    {
	    	sendAccountTakeOverNotificationToTakeOverUser(req);
	    }
	    catch(Exception e)
	    {
	    	logger.log(Level.SEVERE,"Error sending account takeover notification ",e);
	    }
	    
	    try
	    {
	    	sendAccountTakeOverMailToTakeOverUser(req);
	    }
    	catch(Exception e)
	    {
	    	logger.log(Level.SEVERE,"Error sending request account takeover mail",e);
	    }
	}
	
	/**
	 * Reads the stored request, where data[0] is the target ZUID and data[1] the admin. With no
	 * row, or when the caller is neither the target nor the super admin, nothing is changed and no
	 * error is raised.
	 */
	public void cancelRequest(ZDBRequest req)throws Exception
	{
		String query = SQLQueryAPI.getSQLString("ZDBGetAccountTakeOverData", new Object[][]{{"ZSOID",orgId}});
	    Object[] data = SQLQueryAPI.getFirstResultAsArray(query,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
	    if(data!=null && data.length>0)
	    {
			Long takeOverZuId = (Long)data[0];
			Long adminZuId = (Long)data[1];
	    
			// The target declining gives status 2; the super admin withdrawing gives 3.
			int cancelStatus = req.getZUID()==takeOverZuId?2:3;
			
			if(req.getZUID()==takeOverZuId || req.getZUID()==superAdmin)
			{
				SQLQueryAPI.executeUpdate("UpdateAccountTakeOverStatus", new Object[][]{{"ZSOID",orgId},{"STATUS",cancelStatus}}, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
				logger.log(Level.INFO,"Change account ownership cancelled for zsoid: {0} by zuId: {1}",new Object[]{orgId,req.getZUID()});
				ZRNotificationUtil.removeAccountTakeOverNotifications(takeOverZuId, orgId, 5);
				// Only a decline by the target mails the super admin; a mail failure is logged and
				// does not undo the status update already made.
				if(req.getZUID()==takeOverZuId)
				{
					try
	    			{
						String fromEmail=ZDBZIDUtil.getEmailIdFromZUID(takeOverZuId);
						String toEmail=ZDBZIDUtil.getEmailIdFromZUID(superAdmin);
						ZADomainMap defDm=ZADomainAPI.getDefaultInst(req);
						String supportMailId=ZDBUtil.getFromEmailIdforSysGenMails(defDm, req);
	    	     	 	String eMailSuffix=defDm.getEMailSuffix(req);
	    	     	 	String productName=defDm.getProductName(req);
		    			ZDBMailUtil.constructAndSend("zrpt.pricing.accounttakeover.deny,mail.sub", "zrpt.pricing.accounttakeover.deny,mail.content", toEmail, supportMailId, supportMailId,
			            		"system_generated",
			            		null,null,null,
			            		 eMailSuffix, null, false, true, req, 
			                    req.getEmailId(), supportMailId, productName);
	    			}
	    			catch(Exception e)
	    			{
	    				logger.log(Level.SEVERE,"Exception in deny account takeover mail ",e);
	    			}
				}
			}
	    }
            
	}
	
	/**
	 * Completes a pending request for the calling user and returns the new owner's email, the
	 * organization name and updated connector details.
	 */
	public JSONObject transfer(ZDBRequest req) throws Exception
	{
		String sqlString=SQLQueryAPI.getSQLString("ZDBGetAccountTakeOverData" , new Object[][]{ { "ZSOID",orgId } });
    	// The first column of the stored request holds the target ZUID; only the first entry is
    	// checked against the caller.
    	final ArrayList<Long> takeOverZuIds=SQLQueryAPI.getAsList(sqlString, 1,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    	final JSONObject resp = new JSONObject();
    	if(takeOverZuIds!=null && takeOverZuIds.size()>0)
    	{
    		
    	      final Long takeOverUSer=takeOverZuIds.get(0);

    	      // The caller must not own another organization; a null result or the -9753 value
    	      // lets the transfer continue.
    	      Long ownedOrg=ZDBServiceOrgAPI.getIfZsoIdExist(req.getZUID());
    	      if(ownedOrg!=null && ownedOrg!=-9753)
    	      {
    	    	throw new ZDBException(ZDBPaymentErrorCodes.ACC_TAKEOVER_OWN_ORG_PRESENT);
    	      } 
 	    	 
 	    	 ArrayList<Long> orgAdminMembers=ZDBSecurityAPI.getOrgAdminMembers(orgId, req);
 	    	 
 	    	 // The caller must be the stored target and must still be an administrator of the
 	    	 // organization.
 	    	 if(req.getZUID()!=takeOverUSer || !(orgAdminMembers.contains(takeOverUSer)))
 	    	 {
 	    		ZDBCommonExceptionAPI.throwNotAuthorized("take ownership of the organization ", "");
 	    	 }
    		
 	    	 // Only the four listed plan ids pass. A ZDBException is rethrown, but any other
 	    	 // failure, such as a failed plan lookup, is only logged and the transfer goes on.
 	    	 UserPlanConfig upCfg=null;
 	    	 try
 	    	 {
 	    		 upCfg=ZDBPaymentCache.getUserPlanLimits(req.getZUID(), req);
 	    		 if(upCfg.planId!=7201 && upCfg.planId!=7211 && upCfg.planId!=7202 && upCfg.planId!=11702)
 	    		 {
 	    			throw new ZDBException(ZDBPaymentErrorCodes.ACC_TAKEOVER_USER_IN_PAIDPLAN);
 	    		 } 
 	    	 }
 	    	 catch(ZDBException zdbe)
 	    	 {
 	    		throw zdbe;
 	    	 }
 	    	 catch(Exception e)
 	    	 {
	     			 logger.log(Level.INFO,"Exception in getting userplanconfig :: changeAccountOwnership",e);
 	    	 }
 	    	 
 	    	 // Moves ownership from superAdmin to the target and then deletes the request rows
 	    	 // within one transaction callback. Any failure in either step is logged and replaced
 	    	 // by ACC_TAKEOVER_FAILURE, so callers see one error code whichever step failed.
 	    	 TransactionUtil.InvokeInsideTransaction iit= new TransactionUtil.InvokeInsideTransaction() {
     			
     			@Override
     			public boolean executeCode(Object callBackData) throws Exception {
     		    	   try
     		    	   {
     		    		  ZDBSecurityAPI.accountTakeOver(superAdmin, takeOverUSer, req);
     		              // The whole ZUID list is bound as REQUESTEDTO, so every stored request
     		              // row for these users in this organization is removed.
     		              String sql = SQLQueryAPI.getSQLString("DeleteAccounTakeOverRequestForZuId",new Object[][] {{"REQUESTEDTO",takeOverZuIds},{"ZSOID",orgId}});
     		              SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
     		    	   }
     		    	   catch(Exception e)
     		     	   {
     		    		   logger.log(Level.SEVERE, "Exception in account takeover from ui flow for zuid:{0} , zsoid:{1}", new Object[]{takeOverZuIds,orgId});
     		    		   logger.log(Level.SEVERE, "Exception in account takeover trace ::", e);
     		     		   throw new ZDBException(ZDBPaymentErrorCodes.ACC_TAKEOVER_FAILURE);
     		    	   }
     			       return true;
     			    }
     			};
     		
     			TransactionUtil.invokeInTransaction(iit,null);
     			
	    		 // Runs when the transaction ends. The committed flag picks the success or failure
	    		 // mail keys, and the listener clears the ticket cache, removes the target's
	    		 // notifications and mails the old owner with the target's email in the content.
	    		 TransactionUtil.addTransactionEndListener(new TransactionHandler.TransactionEndListener() 
	    		 {
	    			 public void execute(boolean committed, Object callBackData) throws Exception 
	    			 {
	    				 try
	    				 {
	    	 	   				// Casts req to ZDBRequestHttpImpl to reach the servlet request; a
	    	 	   				// failure here lands in the catch below and only skips the mail.
	    	 	   				IAMUtil.clearTicketCache(((ZDBRequestHttpImpl)req).request, IAMProxy.getInstance().getCurrentServiceName());
	    	 	   				String toEmail=ZDBZIDUtil.getEmailIdFromZUID(takeOverUSer);
	    		    	     	 ZADomainMap defDm=ZADomainAPI.getDefaultInst(req);
	    		    	     	 String supportMailId=ZDBUtil.getFromEmailIdforSysGenMails(defDm, req);
	    		    	     	 String eMailSuffix=defDm.getEMailSuffix(req);
	    		    	     	 String oldadmin=ZDBZIDUtil.getEmailIdFromZUID(superAdmin);
	    		    	     	 
	    		    	     	 String subject=committed?"zrpt.pricing.accounttakeover.success.mail.sub":"zrpt.pricing.accounttakeover.failure.mail.sub";
			    	     		 String message=committed?"zrpt.pricing.accounttakeover.success.mail.content":"zrpt.priring.accounttakeover.err.failure";
			    	     		 
			    	     		 ZRNotificationUtil.removeAccountTakeOverNotifications(takeOverUSer, orgId, 5);
			    	     		 
			    	     		 ZDBMailUtil.constructAndSend(subject, message, oldadmin, supportMailId, supportMailId,
				                    "system_generated",
				                    null,null,null,
				                    eMailSuffix, null, false, true, req, 
				                    toEmail, supportMailId, ZADomainAPI.getRealProductName());
	    				 }
	    				 catch(Exception e)
	    				 {
	    					 logger.log(Level.SEVERE,"Exception in sending accounttakeover mail ",e);
	    				 }
	    		    } 
	    		 }, null);
	    		 // Filled after the listener is registered, whether or not the transaction later
	    		 // commits.
	    		 resp.put("OWNEREMAIL",emailId);
	    		 resp.put("ORGNAME",ZDBServiceOrgAPI.getServiceOrgName(orgId));
	    		 resp.put("updatedCons",ZDBReportClientAPIResponse.getResponseForOwnershipTransferedConnectors(orgId,req));
    	}
    	else
    	{
    		// No stored request, for example after a cancel or a completed transfer, means the
    		// transfer is refused.
    		logger.log(Level.INFO,"Change ownership data removed from db");
    		throw new ZDBException(ZDBPaymentErrorCodes.ACC_TAKEOVER_NOT_ALLOWED);
    	}
    	return resp;
	}
	
	/**
	 * Runs the checks in a fixed order, and the first one that fails decides which error code the
	 * caller sees. A trial owner, an existing request, a self request, a non-admin target, an
	 * integration database, or a target in any of the three bundles each has its own code.
	 */
	public void checkIfUserIsEligibleToRequestTransfer(ZDBRequest req) throws Exception
	{
		logger.log(Level.INFO,"Takeover request for zuId:{0} zsoId:{1}",new Object[]{userZuId,orgId});
		
		if(ZDBTrialUser.isTrialUser(superAdmin))
		{//takeover should not be allowed during trial
			throw new ZDBException(ZDBPaymentErrorCodes.ACC_TAKEOVER_DURING_TRIAL);
		}
		
		String sqlString = SQLQueryAPI.getSQLString("CheckAccountTakeOverRequestedForZuId", new Object[][]{{"REQUESTEDTO",userZuId},{"ZSOID",orgId}});
		// Counts existing requests for this target in this organization; any count above zero
		// blocks a duplicate.
		long alreadyRequested = (Long)SQLQueryAPI.getFirstValue(sqlString, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    	if(alreadyRequested>0)
    	{
    		throw new ZDBException(ZDBPaymentErrorCodes.ACC_TAKEOVER_ALREADY_REQUESTED,new Object[]{emailId},null);
    	}
   	 
    	ArrayList<String> orgAdminMembers=ZDBSecurityAPI.getOrgAdminMembersEmailIdList(orgId, req);
    	 
    	if(userZuId==req.getZUID())
    	{//self takeover
    		throw new ZDBException(ZDBPaymentErrorCodes.OPERATION_ON_SAME_USER);
    	}
    	 
    	// Matches by email, because the admin list holds email ids rather than ZUIDs.
    	if(!orgAdminMembers.contains(emailId))
    	{//is not an administrator 
    		throw new ZDBException(ZDBPaymentErrorCodes.ACC_TAKEOVER_USER_NOT_ADMIN,new Object[]{emailId},null,null);
    	}
    	 
    	//restrict change ownership if integdb is added
    	if(ZDBMetaDataAPI.isIntegServiceAvailableForUser(orgId))
    	{
    		throw new ZDBException(ZDBPaymentErrorCodes.ACC_TAKEOVER_INTEG_DB_PRESENT);
    	}
    	//restrict if admin of CRMPlus user
    	if(ZohoBundleHandlerUtil.isCRMPlusUser(userZuId))
    	{
    		throw new ZDBException(ZDBPaymentErrorCodes.ACC_TAKEOVER_CRMPLUS_USER);
    	}
    	//restrict if admin of Suite/Creatorplus user
    	if(ZohoSuiteHandlerUtil.isCreatorPlusUser(userZuId))
    	{
    		throw new ZDBException(ZDBPaymentErrorCodes.ACC_TAKEOVER_CREATORPLUS_USER);
    	}
    	if(ZohoOneHandlerUtil.isZohoOneUser(userZuId))
    	{
    		throw new ZDBException(ZDBPaymentErrorCodes.ACC_TAKEOVER_ZOHOONE_USER);
    	}
    	
	}
	
	/**
	 * Sends an in-app notice from the caller to userZuId with type 6 and action 5; the same 5 is
	 * what this class passes to removeAccountTakeOverNotifications when clearing these notices.
	 */
	public void sendAccountTakeOverNotificationToTakeOverUser(ZDBRequest req) throws Exception
	{
		AccountTransferNotification notification = new AccountTransferNotification(req.getZUID(), orgId, new JSONObject(), System.currentTimeMillis(), false, 6, 5, req);
		// The recipient set holds only userZuId.
		notification.push(req, new HashSet<Long>() {{add(userZuId);}}, null);
	}
	
	/**
	 * Inner, non-static class so its constructor can read userZuId from the enclosing instance and
	 * add it to the metadata.
	 */
	public class AccountTransferNotification extends ZRGeneralNotification
	{
		public AccountTransferNotification(Long fromZuId, Long ZSOID, JSONObject metadata, long time, boolean isRead, int notificationType, int action, ZDBRequest request) throws Exception
		{
			super(fromZuId, ZSOID, metadata, time, isRead, notificationType, action, request);
			// metaData is written after the superclass constructor runs, so these keys are added
			// to the inherited metadata object.
			metaData.put("takeoverzuid", userZuId);
			metaData.put("type", 6);
		}
	}

	/**
	 * Mails the target from the system sender address, with the caller's email as a content
	 * argument. The link points to the plan details page on this server for orgId, built by
	 * appending the id to the server URL.
	 */
	private void sendAccountTakeOverMailToTakeOverUser(ZDBRequest request) throws Exception
	{
		ZADomainMap dm=request.getDomainMap();
		String supportMailId=ZDBUtil.getFromEmailIdforSysGenMails(dm, request);
		String eMailSuffix=dm.getEMailSuffix(request);
		String productName=dm.getProductName(request);
		
		String href = dm.getServerURL(request).concat("/ZDBPricing.cc?SHOWPAGE=CurrentPlanDetails&STRUCT=true&ZDBACTION=USERPLANDETAILS&ZSOID=").concat(orgId+"");

		ZDBMailUtil.constructAndSend("zrpt.pricing.accounttakeover.request.mail.sub", "zrpt.pricing.accounttakeover.request.mail.content", emailId, supportMailId, supportMailId,
                "system_generated",
                null,null,null,
                eMailSuffix, null, false, true, request, 
                request.getEmailId(), supportMailId, productName, href);
	}
}
