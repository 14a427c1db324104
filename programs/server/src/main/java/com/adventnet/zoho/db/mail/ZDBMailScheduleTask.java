/*
 * Runs one email schedule instance when the scheduler fires it. executeTaskInTxn reads the
 * workspace id and schedule name from the task input, and runSchedule loads the schedule row and
 * settles which account the run uses. It then builds the export parameter map with getConf and
 * hands the recipients to the export servlet. Closed or non-owner accounts cause schedules to be
 * deleted, disabled or moved to the workspace admin, and that run returns null. A failed run is
 * audited in a new transaction, reported to the team and, at set failure counts, to the owner
 * before the schedule is disabled.
 */
package com.adventnet.zoho.db.mail;

import com.adventnet.zoho.db.mail.process.IZDBMailSchRunAccountValidator;
import com.adventnet.zoho.db.mail.process.IZDBMailSchRunEmailIdFetcher;
import com.adventnet.zoho.db.mail.process.IZDBMailSchRunParamMapConstructor;
import com.adventnet.zoho.db.mail.process.ZDBMailSchRelativeFilterAssessor;
import com.adventnet.zoho.db.mail.process.ZDBMailSchRunAccountValidator;
import com.adventnet.zoho.db.mail.process.ZDBMailSchRunParamMapConstructor;
import com.adventnet.zoho.db.mail.process.ZDBMailScheduleRunDetails;
import com.adventnet.zoho.db.mail.process.ZDBShrCritMailSchCreationEmailIdFetcher;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.dashboard.ZDBDLayoutElement;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataReqScanner;
import com.adventnet.zoho.db.data.ZDBSheetFilter;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportErrorCodes;
import com.adventnet.zoho.db.exportutil.ZDBExportServlet;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBFilterCriteria;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaWrapper;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBMailErrorCodes;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.adventnet.zoho.za.AnalysisConfigUtil;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ZAChartErrorCodes;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZADOParser;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.rel.ZRRelationConstants;
import com.adventnet.zoho.za.sheet.SheetViewController;
import com.adventnet.zoho.za.sheet.SummaryComponent;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;
import javax.swing.table.TableModel;

import org.json.JSONObject;

/**
 * The implemented interfaces supply the error-code constants, such as SCHEDULE_DELETED and
 * NO_MAIL_RECIPIENTS, that the code below uses unqualified.
 */
public class ZDBMailScheduleTask extends TxnTask implements SQLQueryColConstants, ZAQueryConstants, ZAChartTypes, ZDBReportAPIConstants, ZDBMailErrorCodes, ZAChartErrorCodes, ZDBExportErrorCodes{

	private static Logger logger = Logger.getLogger(ZDBMailScheduleTask.class.getName());
	
	/**
	 * Name, ZUID and email id of the internal request that handleMailScheduleExceptionInNewTxn
	 * builds, so failure handling does not run as the schedule owner.
	 */
	public static final String MAIL_SCHEDULE_USER_NAME = "MailScheduleUser";
	public static final long MAIL_SCHEDULE_USER_ZUID = -3;
	public static final String MAIL_SCHEDULE_USER_EMAILID = "mailschuser@reports.example";
	
	/**
	 * Failures between customer mails, read once at class load with a default of 1. A non-numeric
	 * property makes the Integer constructor throw NumberFormatException while the class
	 * initialises. With the default, every failure count is a multiple and mails the owner.
	 */
	public static final int MAIL_SCHEDULE_WARNING_MAIL_COUNT = new Integer(AppResources.getProperty("audit.mail.count.mailsch", "1"));
	/**
	 * Failure count at which the schedule is disabled, default 5. With that default the fourth
	 * failure also sends the disable warning and the fifth disables the schedule.
	 */
	public static final int MAIL_SCHEDULE_DISABLE_MAIL_COUNT = new Integer(AppResources.getProperty("audit.mail.count.mailschdis", "5"));
	
	/**
	 * When false, owners get no failure or disabled mails, but the disable warning at one failure
	 * before the limit is still sent.
	 */
	public static final boolean ISMAILSCH_FAIL_MSG_SEND_TO_CUST = Boolean.valueOf(AppResources.getProperty("ismailsch.fail.msg.send.cust","true"));
	
	public static final String ZDB_EMAIL_SCH_TRANSACTION_TIME_PER_USER = "zdb.email.sch.transaction.time.per.user";

	@Override
	public void executeTask(TaskContext taskContext) throws Exception {
		super.executeTask(taskContext);
	}
	
	@Override
	public void executeTaskInTxn(TaskContext taskContext) throws Exception {
		// The input must hold MAILSCHVAR. If the key is missing, val.split throws
		// NullPointerException. If the value has no underscore, reading schValArr[1] throws
		// ArrayIndexOutOfBoundsException. Both happen before the try block, so such runs are never
		// audited.
		Long instanceId = taskContext.getInstanceId();
		HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
		if(varValMap.isEmpty()) {
			throw new RuntimeException("Default_Task_Inputs should not be empty here");
		}
		String val = varValMap.get("MAILSCHVAR");
		// The limit of 2 splits only at the first underscore, so names that contain underscores
		// stay whole: "123_Sales_Weekly" gives dbId 123 and name "Sales_Weekly".
		String schValArr[] = val.split("_", 2);
		Long dbId = Long.parseLong(schValArr[0]);
		String schName = schValArr[1];
		// Start time of the run, written as STARTTIME into the failure audit row.
		long sTime = System.currentTimeMillis();
		try {
			String[] returnval = runSchedule(instanceId, dbId, schName, false, null);
			// Only a result whose first element is SUCCESS clears the instance's audit rows, so
			// the failure count restarts after a good run. A null result, where account handling
			// ended the run early, leaves the count as it was.
			if (returnval != null && returnval[0].equalsIgnoreCase("SUCCESS")) {
				SQLQueryAPI.executeUpdate("ZDBDeleteMailSchAuditEntry", new Object[][] { { "INSTANCE_ID", instanceId } }, null);
			}
		} catch (Throwable th) {
			// A throwable whose message is exactly DATA_EMPTY means there was nothing to send. It
			// is logged but not audited, so it never counts toward disabling the schedule.
			if ((null!=th.getMessage()) && (th.getMessage().equals("DATA_EMPTY"))) {
				logger.log(Level.INFO,"NO DATA TO SEND EMAIL FOR INSTANCEID:"+instanceId);
			} else {
				handleMailScheduleExceptionInNewTxn(dbId, instanceId, sTime, th, schName);
			}
			// Every caught throwable is also sent to the request log, including the DATA_EMPTY
			// case.
			logMailSchException(dbId, schName, instanceId, th, taskContext.getOwnerZUID());
		}
	}
	
	/**
	 * Runs the email schedule of the given instance: resolves the schedule owner,
	 * builds the export request from the schedule options and exports the
	 * scheduled views to the configured recipients.
	 */
	public static String[] runSchedule(long instanceId, long dbId, String schName, boolean isQA, HttpServletResponse response) throws Exception{
		// Default form: the run is not treated as an admin run, so the relative-filter checks are
		// skipped.
		return runSchedule(instanceId, dbId, schName, isQA, response,  false);
	}
	
    public static String[] runSchedule(long instanceId, long dbId, String schName, boolean isQA, HttpServletResponse response, Boolean isSchRunByAdmin) throws Exception {
        ZDBRequest req = null;
        try {
            logger.log(Level.INFO, "Email Schedule started for the INSTANCE_ID:{0} -- the DBID:{1} -- SCHEDULE NAME:{2}", new Object[]{instanceId, dbId, schName});

            // Columns used from the schedule row: 0 is the owner ZUID, 1 the export type, 2 the
            // multi-view flag and 4 the id passed to the domain lookup. No row means the schedule
            // is gone, and the run fails with SCHEDULE_DELETED.
            String schDetString = SQLQueryAPI.getSQLString("ZDBSchDetFetch", null, new Object[][]{{"INSTANCE_ID", instanceId}});
            TableModel tdm = SQLQueryAPI.getAsTableModel(schDetString, null, null);
            if (tdm.getRowCount() < 1) {
                throw new ZDBException(SCHEDULE_DELETED, null, null);
            }

            Long zuId = (Long) tdm.getValueAt(0, 0);
            String ownerEmailId = "";
            String zaId = null;
            if (!isQA) {
                // req is still null here, since no request exists until the owner details are
                // known.
                long dbAdminZUId = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
                // If the workspace admin's account is closed, every schedule owned under the
                // admin's account is deleted and the run stops. Returning null leaves the audit
                // count untouched.
                boolean isAdminClosed = ZDBZIDUtil.isClosedUser(dbAdminZUId);
                if (isAdminClosed) {
                    unscheduleAllDBAdminSchedules(dbAdminZUId);
                    return null;
                }

                Long zsoId = ZDBServiceOrgAPI.getZsoidFromDbid(dbId);
                // disable is true when the schedule owner's account is closed.
                boolean disable = ZDBZIDUtil.isClosedUser(zuId);
                ownerEmailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
                String fullName = ZDBZIDUtil.getFullName(zuId);
                String dbAdminfullName = ZDBZIDUtil.getFullName(dbAdminZUId);
                Object zaIdObj = tdm.getValueAt(0, 4);
                zaId = zaIdObj != null ? zaIdObj.toString() : null;
                String domainName = ZDBDomainAPI.getDomainNameFromZAID(zaId);
                // A request bound to the domain is built only when a domain name is found for the
                // id. Otherwise the plain form is used.
                req = domainName != null ? new ZDBRequestInternalThreadImpl(fullName, ownerEmailId, null, zuId, zsoId, domainName) : new ZDBRequestInternalThreadImpl(fullName, ownerEmailId, null, zuId, zsoId);
                req.setAttribute("ZDB_OWNER_ZU_ID", dbAdminZUId);
                ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(req);
                boolean isCustomDomain = dm.isCustomDomain();
                // A closed owner in a custom domain loses all their schedules across the admin's
                // workspaces instead of having them handed to the admin.
                if (disable && isCustomDomain) {
                    unscheduleAllSchedulesByDBOwner(zuId, dbAdminZUId);
                    return null;
                }
                // Otherwise a closed owner's schedules in all of the admin's workspaces move to
                // the admin, and the run continues as the admin with a new request.
                if (disable) {
                    if (ZDBZIDUtil.isClosedUser(dbAdminZUId)) {
                        unscheduleAllDBAdminSchedules(zuId);
                        return null;
                    }
                    changeAllSchedulesOwnerShipToAdmin(zuId, dbAdminZUId, dbId, true);
                    fullName = dbAdminfullName;
                    zuId = dbAdminZUId;
                    ownerEmailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
                    req = new ZDBRequestInternalThreadImpl(fullName, ownerEmailId, null, zuId, zsoId);
                }
                // After a hand-over, zuId is the admin's, so this check is made for whoever the
                // run now acts as.
                boolean isDBOwnerRAdmin = ZDBSecurityAPI.isUserDBOwner(dbId, zuId, req);
                // An active owner who is not the workspace owner, in a custom domain, has their
                // schedules in the admin's workspaces disabled but kept.
                if (!isDBOwnerRAdmin && isCustomDomain) {
                    stopAllTheSchedulesByZUID(zuId, dbAdminZUId);
                    return null;
                }
                // Outside custom domains, an active non-owner's schedules move to the admin. The
                // false flag limits the move to this workspace, and the run continues as the
                // admin.
                if (!isDBOwnerRAdmin && !disable) {
                    if (ZDBZIDUtil.isClosedUser(dbAdminZUId)) {
                        unscheduleAllDBAdminSchedules(zuId);
                        return null;
                    }
                    changeAllSchedulesOwnerShipToAdmin(zuId, dbAdminZUId, dbId, false);
                    fullName = dbAdminfullName;
                    zuId = dbAdminZUId;
                    ownerEmailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
                    req = new ZDBRequestInternalThreadImpl(fullName, ownerEmailId, null, zuId, zsoId);
                }
            } else if (isQA) {
                // QA runs skip every account check and use the schedule owner directly, with no
                // organisation id.
                ownerEmailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
                String fullName = ZDBZIDUtil.getFullName(zuId);
                req = new ZDBRequestInternalThreadImpl(fullName, ownerEmailId, null, zuId);
            }

            String exportType = (String) tdm.getValueAt(0, 1);
            boolean isMultiView = (Boolean) tdm.getValueAt(0, 2);

            // Ids of the schedule's active objects. getConf turns them into SELECTOBJID for
            // multi-view schedules, and admin runs pass them to the relative-filter checks.
            String schObjsStr = SQLQueryAPI.getSQLString("ZDBSchActiveObjIds", null, new Object[][]{{"INSTANCE_ID", instanceId}});
            ArrayList objList = SQLQueryAPI.getAsList(schObjsStr, 1, null);

            String schOptsStr = SQLQueryAPI.getSQLString("ZDBSchEmailOpts", null, new Object[][]{{"INSTANCE_ID", instanceId}});
            TableModel optsModel = SQLQueryAPI.getAsTableModel(schOptsStr, null, null);

            Map paramMap = getConf(optsModel, objList, isMultiView);
            paramMap.put("CURRENTINSTANCEID", new String[]{Long.toString(instanceId)});

            if (isQA) {
                paramMap.put("ZDBQAREFSUBDIR", new String[]{"export/ScheduleEmail"});
                paramMap.put("ZDBMAILSCHTST", new String[]{"true"});
            }

            paramMap.put("DBID", new String[]{Long.toString(dbId)});
            if (isMultiView) {
                paramMap.put("FROMDASHBOARD", new String[]{"false"});
            }
            ((ZDBRequestInternalThreadImpl) req).setParameterMap(paramMap);
            // The file name comes from the OUTFILE option and is made valid. QA runs use the
            // schedule name instead.
            String outFile = ZDBExportUtil.getValidFileName(req.getParam("OUTFILE"));
            if (isQA) {
                outFile = ZDBExportUtil.getValidFileName(schName);
            }

            req.setAttribute("EXPFILENAME", outFile);

            // The export directory is created on demand so the export has somewhere to write its
            // file.
            File exportDir = new File(ZDBExportUtil.EXPORT_DIR);
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }

            req.setAttribute("__ISCOLDBEMAILSCHEDULER", true);
            // A schedule with share criteria runs through the mail process chain: each receiver
            // gets the views with the criteria they are shared to them with.
            if (!isQA && req.getBooleanParam("APPLYSHARECRITERIA", false)) {
                // Non-QA share-criteria runs go through a chain instead: account validator, then
                // parameter map constructor, then email id fetcher, then relative filter assessor.
                // Each link is set as the next of the one before it. Whatever validateSchedule
                // returns from the head becomes the run's result.
                ZDBMailScheduleRunDetails schRunDetails = new ZDBMailScheduleRunDetails(instanceId, schName, zuId, isMultiView, exportType, null, isSchRunByAdmin);
                schRunDetails.setRequest(req);
                IZDBMailSchRunAccountValidator accountValidator = new ZDBMailSchRunAccountValidator(dbId, zuId, req.getZSOID());
                IZDBMailSchRunParamMapConstructor paramMapConstructor = new ZDBMailSchRunParamMapConstructor(instanceId, isMultiView, dbId);
                IZDBMailSchRunEmailIdFetcher emailIdFetcher = new ZDBShrCritMailSchCreationEmailIdFetcher(instanceId, dbId, zaId);
                accountValidator.setNext(paramMapConstructor);
                paramMapConstructor.setNext(emailIdFetcher);
                emailIdFetcher.setNext(new ZDBMailSchRelativeFilterAssessor());
                return accountValidator.validateSchedule(schRunDetails);
            }
            // Recipients for the plain path. An empty list throws NO_MAIL_RECIPIENTS, which is
            // audited as a failure like any other exception.
            String schMailsStr = SQLQueryAPI.getSQLString("ZDBScheduledAndGrpEmailIds", null, new Object[][]{{"INSTANCE_ID", instanceId}});
            ArrayList<String> mailList = SQLQueryAPI.getAsList(schMailsStr, 1, null);

            if (mailList.size() == 0) {
                throw new ZDBException(NO_MAIL_RECIPIENTS);
            }
            String[] emailIds = mailList.stream().toArray(String[]::new);
            emailIds = ZDBParseUtil.getLowerCaseAndDistinctEmailIds(emailIds);
            // The count limit is checked before trusted-domain filtering, so untrusted addresses
            // still count toward it.
            ZDBMailScheduleUtil.throwExcepifSchMailIdCountExceeded(emailIds.length, req);

            // Arrays.asList returns a fixed-size list whose iterator cannot remove. Copying into
            // an ArrayList lets untrusted addresses be dropped in place.
            ArrayList tempMailList = new ArrayList(Arrays.asList(emailIds));
            Iterator<String> iter = tempMailList.iterator();
            while(iter.hasNext()) {
                String emailId = iter.next();
                if(!ZDBSecurityAPI.checkIfTrustedDomainForEmailView(emailId, req)) {
                    logger.log(Level.INFO, "EMAIL NOT SENT TO :"+emailId+" Email Address not in trusted domains list");
                    iter.remove();
                }
            }
            
            emailIds = (String[]) tempMailList.toArray(new String[tempMailList.size()]);
            
            // On-premise builds keep only valid users. If none are left, the run reports SUCCESS,
            // so the caller clears the audit count even though nothing was sent.
            if(ZDBUtil.IS_ONPREMISE_BUILD) {
            	emailIds = APIFactoryProvider.getZRGeneralUtil().getValidUsers(emailIds);
            	if(emailIds.length == 0) {
            		logger.log(Level.INFO,"ALL THE USERS CONFIGURED ARE EITHER INACTIVE OR NOT ADDED AT ALL");
            		return new String[] { "SUCCESS" };
            	}
            }
            
            // Likewise, when every recipient was untrusted, the run counts as a success and the
            // audit rows are cleared.
            if(emailIds.length == 0) {
                logger.log(Level.INFO,"ALL THE USERS CONFIGURED ARE UNTRUSTED DOMAIN USERS");
                return new String[] { "SUCCESS" };
            }
            
            // The flag can be true here only in QA runs, since non-QA share-criteria runs already
            // returned through the chain. The first recipient is then stored as EMAILADD.
            Boolean isAplyShrCrFrEmail = req.getBooleanParam("APPLYSHARECRITERIA", false);
            if(isAplyShrCrFrEmail) {
                String emailadd = emailIds[0];
                req.setAttribute("EMAILADD", emailadd);
            }
            // For admin runs, a relative-date or date filter on any scheduled object throws. That
            // fails and audits the run before anything is exported.
            if(isSchRunByAdmin) {
				isRelativeFilterAppliedToObjs(objList, req);
			}
            
            // The non-QA and QA export calls differ only in the fifth argument, true for real runs
            // and false for QA.
            if(!isQA) {
				return ZDBExportServlet.doExport(exportType, req, response, isQA, true, outFile, emailIds);
			}
            
            if(!isQA) {
            	return null;
            }
            
			return ZDBExportServlet.doExport(exportType, req, response, isQA, false, outFile, emailIds);
			
        } catch (Exception ex) {
            throw ex;
        }
	}
	
	/**
	 * Looks up every instance owned under the given account owner ZUID and deletes it through
	 * unscheduleScedules.
	 */
	public static void unscheduleAllDBAdminSchedules(long zuId) throws Exception {
        String instIdString = SQLQueryAPI.getSQLString("ZDBGetSchInstIdByAcntOwner", null, new Object[][]{{"ZUID", zuId}});
        ArrayList list = SQLQueryAPI.getAsList(instIdString, 1, null);
        unscheduleScedules(zuId, list);
    }
	
	/**
	 * Each instance is removed both from the scheduler and from the email schedule tables, and the
	 * ZUID's schedule mail count is refreshed once at the end. List elements must be Long, or the
	 * cast throws ClassCastException.
	 */
	public static void unscheduleScedules(long zuId, ArrayList schList) throws Exception{
		int count = 0;
        for (int i = 0, j = schList.size(); i < j; i++) {
            long instanceId = (Long) schList.get(i);
            boolean stat = ZDBSchedulerUtil.getAdminStatus(instanceId);
            if (stat) {
                count = count - 1;
            }
            ZDBSchedulerUtil.deleteSchedule(instanceId);
            ZDBMailScheduleSettings.delZDBEmailScheduleEntries(instanceId);
        }
        ZRResource.updateSchMailCount(zuId);
	}
	
	/**
	 * Deletes only the schedules that zuId owns in the workspaces of dbAdminZUId, then refreshes
	 * the admin's mail count rather than the owner's.
	 */
	public static void unscheduleAllSchedulesByDBOwner(long zuId, long dbAdminZUId) throws Exception {
        ArrayList dbIds = ZDBUserDBDetails.getDBListForAnUser(dbAdminZUId);
        String instIdString = SQLQueryAPI.getSQLString("ZDBGetSchInstIdByZUID", null, new Object[][]{{"ZUID", zuId}, {"DBIDS", dbIds}});
        ArrayList list = SQLQueryAPI.getAsList(instIdString, 1, null);
        unscheduleScedules(dbAdminZUId, list);
    }
	
	/**
	 * Same selection as unscheduleAllSchedulesByDBOwner, but instances are only disabled and their
	 * rows stay. Instances whose admin status is already false are left alone.
	 */
	public static void stopAllTheSchedulesByZUID(long zuId, long dbAdminZUId) throws Exception {
        ArrayList dbIds = ZDBUserDBDetails.getDBListForAnUser(dbAdminZUId);
        String instIdString = SQLQueryAPI.getSQLString("ZDBGetSchInstIdByZUID", null, new Object[][]{{"ZUID", zuId}, {"DBIDS", dbIds}});
        ArrayList schList = SQLQueryAPI.getAsList(instIdString, 1, null);
        int count = 0;
        for (int i = 0, j = schList.size(); i < j; i++) {
            long instanceId = (Long) schList.get(i);
            if (ZDBSchedulerUtil.getAdminStatus(instanceId)) {
                ZDBSchedulerUtil.enableOrDisableSchedule(instanceId, false);
                count = count - 1;
            }
        }
        ZRResource.updateSchMailCount(dbAdminZUId);
    }
	
	// The request-taking forms serve the mail schedule run chain; the request is not needed.
	public static void unscheduleAllDBAdminSchedules(long zuId, ZDBRequest req) throws Exception {
		unscheduleAllDBAdminSchedules(zuId);
	}

	public static void unscheduleAllSchedulesByDBOwner(long zuId, long dbAdminZUId, ZDBRequest req) throws Exception {
		unscheduleAllSchedulesByDBOwner(zuId, dbAdminZUId);
	}

	public static void stopAllTheSchedulesByZUID(long zuId, long dbAdminZUId, ZDBRequest req) throws Exception {
		stopAllTheSchedulesByZUID(zuId, dbAdminZUId);
	}

	/**
	 * With isDBOwnerAccountCanceled true, schedules are moved in all of the admin's workspaces.
	 * Otherwise only dbId is used.
	 */
	public static void changeAllSchedulesOwnerShipToAdmin(long zuid, long dbAdminZuid, long dbId, Boolean isDBOwnerAccountCanceled) throws Exception {

        ArrayList dbIds = null;
        if (isDBOwnerAccountCanceled) {
            dbIds = ZDBUserDBDetails.getDBListForAnUser(dbAdminZuid);
        } else {
            dbIds = new ArrayList();
            dbIds.add(Long.valueOf(dbId));
        }
        String instIdString = SQLQueryAPI.getSQLString("ZDBGetSchInstIdByZUID", null, new Object[][]{{"ZUID", zuid}, {"DBIDS", dbIds}});
        ArrayList instanceIDList = SQLQueryAPI.getAsList(instIdString, 1, null);
        // When the owner has no schedules in those workspaces, no update runs at all. The three
        // updates change the task owner, then the schedule owner rows for the workspaces, then the
        // send-copy entries. Each joins the current transaction or creates one.
        if (!instanceIDList.isEmpty()) {
            String updateQryString = SQLQueryAPI.getSQLString("SwapSchToDBAdminFrmDBOwnerInZRTask", null, new Object[][]{{"ZUID", zuid}, {"OWNER_ZUID", dbAdminZuid}, {"INSTANCE_IDS", instanceIDList}});
            SQLQueryAPI.executeUpdate(updateQryString, new RptSQLAdapter().txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));

            String updateQry = SQLQueryAPI.getSQLString("SwapSchToDBAdminFrmDBOwner", null, new Object[][]{{"ZUID", zuid}, {"OWNER_ZUID", dbAdminZuid}, {"DBIDS", dbIds}});
            SQLQueryAPI.executeUpdate(updateQry, new RptSQLAdapter().txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));

            String updateSendCopyQry = SQLQueryAPI.getSQLString("UpdateMailCopyEntry", null, new Object[][]{{"ADMINZUID", dbAdminZuid}, {"INSTANCE_IDS", instanceIDList}});
            SQLQueryAPI.executeUpdate(updateSendCopyQry, new RptSQLAdapter().txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
        }
    }
	
	/**
	 * Failure handling runs through invokeInNewTransaction, apart from the task's transaction, as
	 * the fixed mail schedule user. Any exception here is logged and never reaches
	 * executeTaskInTxn.
	 */
	public static void handleMailScheduleExceptionInNewTxn(final long dbId, final long instanceId, final long sTime, final Throwable ex, final String schName ){
		try {
			final ZDBRequest req = new ZDBRequestInternalThreadImpl(MAIL_SCHEDULE_USER_NAME, MAIL_SCHEDULE_USER_EMAILID, null, MAIL_SCHEDULE_USER_ZUID);
			ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
				@Override
				public boolean executeCode(Object callBack) throws Exception {
					handleMailScheduleException(dbId, instanceId, sTime, req, ex, schName);
					return true;
				}
			};
			
			ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Stack Trace : ", e);
		}
	}
	
	/**
	 * Send mail to customers and the team upon a mail schedule exception.
	 * */
	private static void handleMailScheduleException(long dbId, long instanceId, long sTime, ZDBRequest req, 
			Throwable ex, String schName) throws Exception{
		long endTime = System.currentTimeMillis();
		
		// The audit row is written first, so the count read below already includes this failure.
		// After a success cleared the rows, the first failure counts as 1.
		updateMailSchFailuresAudit(dbId, instanceId, sTime, endTime, ex, req);
		
		// The team mail body is the instance's audit rows rendered as an HTML table.
		String sql = SQLQueryAPI.getSQLString("ZDBGetMailSchAuditQry", new Object[][]{{"INSTANCE_ID", instanceId}});
		String msgForTeam = SQLQueryAPI.getResultAsHtmlTable(sql, new RptSQLAdapter(dbId));

		long auditCnt = getMailSchAuditCount(instanceId, dbId);
		DBConfig config = ZDBCacheAPI.getDBConfig(dbId, req);
		String dbName = config.getDBName();
		String ownerEmailId = ZDBSecurityAPI.getDBOwnerEmailId(dbId, req);
		String subject = I18NAPI.get(req).f("zrpt.common.mailsch_failed_subject", instanceId, ownerEmailId, auditCnt);
		String zrSupMailId = ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req);
		
		ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(dbId, req);
		String supMailId = dm.getSupportMailId(req);
		String eMailSuffix = dm.getEMailSuffix(req);
		
		ZDBMailUtil.send(subject, msgForTeam, ZDBDomainAPI.getDefaultInst(req).getAuditMailId(), zrSupMailId, zrSupMailId, true, false, eMailSuffix, "system_generated", null, null);
	
		logger.log(Level.INFO, "Audit count for the Instance ID :: {0} and Count on Error {1}", new Object[]{instanceId, auditCnt});
		
		long warnMailCnt = MAIL_SCHEDULE_WARNING_MAIL_COUNT;
		// remainingTrials can go negative once auditCnt passes the disable count: with 5 as the
		// limit, a count of 6 gives -1.
		long remainingTrials = MAIL_SCHEDULE_DISABLE_MAIL_COUNT - auditCnt;
		
		// With warning count 2 and disable count 5, the owner hears only at counts 2 and 4. With
		// the defaults, 1 to 3 give a plain failure mail, 4 adds the disable warning, and 5 or
		// more disable the schedule. A warning count of 0 makes the modulo throw
		// ArithmeticException, which the caller logs.
		if (auditCnt >= warnMailCnt && auditCnt % warnMailCnt == 0) {
			boolean sendMailToCust = ISMAILSCH_FAIL_MSG_SEND_TO_CUST;
			if (sendMailToCust) {
				String failSub = I18NAPI.get(req).g("zrpt.common.mailsch_failed_subject_cust");
				String msgForCust = getFailureMsgForCust(req, ex, schName, dbName, supMailId, auditCnt, dm.getProductName(req), 
						remainingTrials);
				ZDBMailUtil.send(failSub, msgForCust, ownerEmailId, supMailId, supMailId, true, false, eMailSuffix, "system_generated", dm.getDomainName(), null);
			}

			// The disable warning goes out whether or not customer mails are switched on.
			if (auditCnt == MAIL_SCHEDULE_DISABLE_MAIL_COUNT - 1) {
				String failWarnSub = I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_disable_warning_sub");
				String warMsgForCust = getFailureMsgForCust(req, ex, schName, dbName, supMailId, auditCnt, dm.getProductName(req), 
						remainingTrials);
				ZDBMailUtil.send(failWarnSub, warMsgForCust, ownerEmailId, supMailId, supMailId, true, false, eMailSuffix, "system_generated", dm.getDomainName(), null);
			}

			// Past the limit, the schedule is disabled and the workspace owner's schedule mail
			// count is lowered by one. At the default limit the owner then gets both the failure
			// mail and the disabled mail, built from the same text under different subjects.
			if (auditCnt >= MAIL_SCHEDULE_DISABLE_MAIL_COUNT) {
				ZDBSchedulerUtil.enableOrDisableSchedule(instanceId, false);
				long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
				ZRResource.updateSchMailCount(-1, dbId, zuId);
				if (sendMailToCust) {
					String failDisSub = I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_disabled_sub");
					String msgForCust = getFailureMsgForCust(req, ex, schName, dbName, supMailId, auditCnt, dm.getProductName(req), 
							remainingTrials);
					ZDBMailUtil.send(failDisSub, msgForCust, ownerEmailId, supMailId, supMailId, true, false, eMailSuffix, "system_generated", dm.getDomainName(), null);
				}
			}
		}
	}

	/**
	 * Builds the failure message sent to the customer when a mail schedule fails.
	 * */
	public static String getFailureMsgForCust(ZDBRequest req, Throwable ex, String schName, String dbName, 
			String supMailId, long auditCount, String supportTeam, long remainingTrials) {
		
		// The base text reports continuous failure with the trials left. One trial left switches
		// to the warning text, and none left to the disabled text.
		String str = I18NAPI.get(req).f("zrpt.javaerr.mailsch.mailsch_failed_continuous", schName, dbName, remainingTrials);
		
		if (MAIL_SCHEDULE_DISABLE_MAIL_COUNT - auditCount == 1) {
			str = I18NAPI.get(req).f("zrpt.javaerr.mailsch.mailsch_disable_warning",schName, dbName);
		}
		else if (MAIL_SCHEDULE_DISABLE_MAIL_COUNT - auditCount == 0) {
			str = I18NAPI.get(req).f("zrpt.javaerr.mailsch.mailsch_disabled",schName, dbName, auditCount);
		}
		if (ex instanceof ZDBException) {
			ZDBException zex = (ZDBException) ex;
			ZDBErrorCode eCode = zex.errCode;

			// For these error codes the client message is shown as the reason, with advice to
			// modify the schedule. The final failure also gets a note about rescheduling.
			if (eCode.equals(NO_MAIL_RECIPIENTS) 
					|| eCode.equals(INVALID_MAIL_ADDRESS) 
					|| eCode.equals(FILE_SIZE_EXCEEDED)	
					|| eCode.equals(PIVOT_COL_DATA_EXCEED) 
					|| eCode.equals(PIVOT_CELLS_DATA_EXCEED) 
					|| eCode.equals(ALL_MAIL_INVALID) 
					|| eCode.equals(SummaryComponent.ZR_SUMMARY_MULTI_PATH_NOT_SUPPORTED) 
					|| eCode.equals(DASHBOARD_CANNOT_EXP) 
					|| eCode.equals(PDF_SERVER_NOT_RESPOND) 
					|| eCode.equals(ZRRelationConstants.ZR_ZOHO_LIMIT_NOT_SUPPORTED)) {

				str += "\n\n <B> " + I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_failed_rsn") 
						+"</B> \n\n <I>" + zex.getMsgForClient(req)+ "</I>";
				str += "\n\n" + I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_failed_withrsnmod");
				if(MAIL_SCHEDULE_DISABLE_MAIL_COUNT - auditCount == 0) {
					str += I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_failed_withrsnmodressch");
				}
			}
			else if(eCode.equals(ZDBMailErrorCodes.USER_MAIL_NOT_VERIFIED)) {
				str += "\n\n <B> " + I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_failed_rsn") 
						+"</B> \n\n" 
						+ I18NAPI.get(req).g("zrpt.javaerr.dkim.user.not.confirmed");
			}
			else {
				// Any other ZDBException is shown as an unexpected reason, like non-ZDBException
				// failures below. The closing hint depends on whether the schedule has just been
				// disabled.
				str += "\n\n <B> " + I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_failed_rsn") 
						+"</B> \n\n <I>" + I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_failed_unxprsn") + "</I>";
				if (MAIL_SCHEDULE_DISABLE_MAIL_COUNT - auditCount == 0) {
					str+= "\n\n" + I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_failed_disressch");
				} else {
					str+= "\n\n" + I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_failed_unxperrressch");
				}
			}
		}
		else{
			str += "\n\n <B> " + I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_failed_rsn") 
					+"</B> \n\n <I>" + I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_failed_unxprsn") + "</I>";
			if (MAIL_SCHEDULE_DISABLE_MAIL_COUNT - auditCount == 0) {
				str+= "\n\n" + I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_failed_disressch");
			} else {
				str+= "\n\n" + I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_failed_unxperrressch");
			}
		}	
		
		// Every message ends with the support contact line and a sign-off naming the support team.
		String contactSupMsg = I18NAPI.get(req).f("zrpt.javaerr.mailsch.mailsch_failed_contact", supMailId);
		str += "\n\n" + contactSupMsg + "\n\n" + I18NAPI.get(req).f("zrpt.javaerr.mailsch.thnksnreg", supportTeam) ;
		return str;
	}
	
	/**
	 * @param instanceId
	 * @param dbId
	 * @return the number of failure audit entries of the schedule instance
	 */
	public static long getMailSchAuditCount (long instanceId, long dbId)throws Exception
	{
		// The result must be a Long, or the cast throws ClassCastException. Because the count
		// spans all audit rows of the instance, it grows until a successful run deletes them.
		String sql = SQLQueryAPI.getSQLString("ZDBGetMailSchErrCntQry", new Object[][]{{"INSTANCE_ID", instanceId}});
		return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
	}
	
	/**
	 * Logs the mail schedule failures and details in ZDBMailSchAudit table
	 */
	public static void updateMailSchFailuresAudit(long dbId,long instanceId,long sTime,long endTime,Throwable ex,ZDBRequest req)
	{
		try {
			// The error report joins the client message, additional details, causal stack trace
			// and raw message, each followed by " : ".
			StringBuilder errSb = new StringBuilder("MAILSCHEDULE :: ");
			ZDBException zde = RequestLogUtil.getZDBException(ex, req);
			errSb = errSb.append(zde.getMsgForClient(req) + " : ");
			errSb = errSb.append(RequestLogUtil.getAdditionalDetails(zde, req) + " : ");	
			errSb = errSb.append(RequestLogUtil.getCausalStackTrace(zde) + " : ");
			errSb = errSb.append(zde.getMessage() + " : ");
			int affectedRows = SQLQueryAPI.executeUpdate("ZDBMailSchAuditEntryQry", new Object[][] { { "INSTANCE_ID", instanceId }, { "STARTTIME", sTime }, { "ENDTIME", endTime },{ "ERRORREPORT", errSb.toString() } }, new RptSQLAdapter(dbId)
					.dteFlag(true)
					.txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));            
			// Anything other than one inserted row is only logged. Exceptions are logged too, so
			// auditing never stops the failure mails that follow.
			if(affectedRows != 1)
			{
				logger.log(Level.INFO, "Inserting values into ZDBMailSchAudit having some problem{0} at the Time{1}", new Object[]{instanceId,sTime});
			}
		}
		catch(Exception s) {
			logger.log(Level.SEVERE, "Stack Trace : ", s);
		}	
	}

	/**
	 * The export request's parameters for a run of the schedule: its email options, its views and
	 * the workspace; an email criteria filters the data that is sent.
	 */
	public static Map constructParamMap(Long instanceId, Boolean isMultiView, Long dbId, ArrayList objList, String emailCriteria) throws Exception {
		// Builds the same map as runSchedule's plain path, without the QA parameters. A non-null
		// email criteria goes in as ZOHO_CRITERIA.
		String schOptsStr = SQLQueryAPI.getSQLString("ZDBSchEmailOpts", null, new Object[][]{{"INSTANCE_ID", instanceId}});
		TableModel optsModel = SQLQueryAPI.getAsTableModel(schOptsStr, null, null);
		Map paramMap = getConf(optsModel, objList, isMultiView);
		paramMap.put("CURRENTINSTANCEID", new String[]{Long.toString(instanceId)});
		paramMap.put("DBID", new String[]{Long.toString(dbId)});
		if (isMultiView) {
			paramMap.put("FROMDASHBOARD", new String[]{"false"});
		}
		if (emailCriteria != null) {
			paramMap.put("ZOHO_CRITERIA", new String[]{emailCriteria});
		}
		return paramMap;
	}

	// Builds the request parameter map from the schedule's email options
	private static Map getConf(TableModel tm, ArrayList objList, boolean isMultiView) throws Exception {
		Map paramMap = new HashMap();
		for (int i = 0, j = tm.getRowCount(); i < j; i++) {
			String key = (String) tm.getValueAt(i, 0);
			String val = (String) tm.getValueAt(i, 1);
			// EXPPASSWORD is stored decrypted as a single value and overwrites any earlier row.
			// Other keys keep only their first row.
			if(key.equalsIgnoreCase("EXPPASSWORD")){
                paramMap.put(key, new String[]{EARUtil.decrypt(val)});
                continue;
            }				
			if (paramMap.get(key) == null) {
				// Multi-valued options are stored joined by the separator, so "a@@@---@@@---@@@b"
				// becomes ["a", "b"].
				String[] valArr = val.split("@@@---@@@---@@@");
				paramMap.put(key, valArr);
			}
		}
		// For multi-view schedules, the active object ids replace any SELECTOBJID option, each
		// turned into its string form.
		if (isMultiView) {
			String[] selectedView = new String[objList.size()];
			for (int i = 0, j = objList.size(); i < j; i++) {
				selectedView[i] = objList.get(i).toString();
			}
			paramMap.put("SELECTOBJID", selectedView);
		}
		// Every map built here is marked as an email schedule.
		String isSchedule[] = {"true"};
		paramMap.put("ISEMAILSCHEDULE", isSchedule);

		return paramMap;
	}

	/**
	 * @param dbId
	 * @param schName
	 * @param instanceId
	 * @param ex
	 * @param zuId
	 * @throws Exception
	 * Logs the mail schedule exception, wrapping other exceptions as an internal server error
	 */
	public static void logMailSchException(Long dbId, String schName, Long instanceId, Throwable ex, Long zuId) throws Exception{
		// Throwables that are not ZDBException are wrapped as INTERNAL_SERVER_ERROR, with the
		// original kept as the cause, because the log call only takes ZDBException.
		if(!(ex instanceof ZDBException)){
			ex = new ZDBException(ZDBCommonErrorCodes.INTERNAL_SERVER_ERROR, null, ex);
		}
		RequestLogUtil.logMailSchException(dbId, schName, instanceId, (ZDBException) ex, zuId);
		
	}
	/**
	 * Checks whether a relative date filter is applied in the given objects when the schedule is run by the admin.
	 */
	public static void isRelativeFilterAppliedToObjs(ArrayList<Long> objIdList, ZDBRequest req) throws Exception {
		for( Long objId: objIdList) {
			ViewConfig config = ZDBCacheAPI.getConfig(objId, req);
			// viewDet[8] holds the view type as text. It is parsed for every object, although
			// analysis views are matched by config class first.
			int viewType = Integer.parseInt(config.viewDet[8].toString());
			// Virtual-model filters, and default user filters when requested, are added to the
			// analysis data object first, so filters that come from them are caught too.
			if(config instanceof AnalysisViewConfig) {
				DataObject zaData = ((AnalysisViewConfig)config).getAnalysisDO(req);
				ZAVMFilterDataUtil.addVMFilterCriteriaIfNeededForExport(zaData, objId, req);
				if (ZDBExportUtil.getDefaultUFParam(req)) {
					SheetViewController.addDefaultUserFilterCriteriaInBaseDO(objId, zaData, req);
				}
				if(AnalysisConfigUtil.isRelDateFilterAppliedForAdminRunSch(zaData)) {
					throw new Exception("Relative Date filter has been applied to the report: "+objId);		
				}
			}else if(viewType == 0 || viewType == 1 || viewType == 6) {
				// The simple filter list comes from the request, not from objId, so the same
				// filters are checked for each view of these types.
				ArrayList filterList = ZDBSheetFilter.getSimpleFilter(req);
				for(Object filterDetails :filterList) {
					Object filterAry[] = (Object[]) filterDetails; 
					String colId = filterAry[0].toString();
					// Column keys look like "C_42", and removing "C_" leaves 42 for the column
					// lookup. Index 6 of the column details is the sub type that marks date
					// columns.
					colId = colId.replace("C_", "");
					String colSubType = config.viewColsMap.get(Long.valueOf(colId))[6].toString();
					if("DATE".equals(colSubType) || "DATE_AS_DATE".equals(colSubType)) {
						throw new Exception("Sheet Filter has been applied to the table/TabView/QueryTable: "+objId);	
					}
				}
			}else if(viewType == 7) {
				isRelativeFilterAppliedToDashboard(objId, req);
			}
			// The shared filter criteria check runs for every object, whatever its type, whenever
			// share criteria apply.
			boolean aplySrCriFrEmail = req.getBooleanParam("APPLYSHARECRITERIA",false);
			if(aplySrCriFrEmail) {
				isRelativeFilterAppliedToSharedFC(config, objId, req);	
			}
		}
	}
	/**
	 * Throws on the first criteria with a relative date. Criteria set to include the parent's
	 * criteria recurse into every parent view, so a relative date anywhere up the chain fails the
	 * run. A null wrapper means there is nothing to check.
	 */
	public static void isRelativeFilterAppliedToSharedFC(ViewConfig vc, Long objId,  ZDBRequest req) throws Exception {
		
		ZDBFilterCriteriaWrapper filterCritWrapper = ZDBFilterCriteriaUtil.getFilterCriteriaForView(objId, req);
		if(filterCritWrapper!=null) {
			Set<ZDBFilterCriteria> filterCriteriaSet = filterCritWrapper.getAllFilterCriteria();
			Iterator<ZDBFilterCriteria> ite = filterCriteriaSet.iterator();
			while(ite.hasNext()) {
				ZDBFilterCriteria filterCriteria = ite.next();
				if(filterCriteria!=null) {
					String criteria = filterCriteria.getCriteria();
					if(null != criteria){
						if(ZDBContentCacheAPI.containsRelDate(criteria)){
							throw new Exception("Filter Criteria applied to the object contains Relative filter"+objId);
						}	
					}
					if(filterCriteria.isIncludeParentCriteria()){
						Long[] parentIds = vc.getCompleteParentViewIds(req);
						for (Long parentObjId:parentIds) {
							isRelativeFilterAppliedToSharedFC(ZDBCacheAPI.getConfig(parentObjId, req), parentObjId, req);
						}
					}
				}
			}
		}
	}
	public static void isRelativeFilterAppliedToDashboard(Long dashViewId, ZDBRequest req) throws Exception{
		DashboardViewConfig dvc = (DashboardViewConfig)ZDBCacheAPI.getConfig(dashViewId, req);
		boolean aplyDefaultUF = ZDBExportUtil.getDefaultUFParam(req);
		
		JSONObject dashJson = dvc.getLayoutResponseForExport(req);
		JSONObject layoutJSON = (JSONObject) dashJson.get("layout");
		Iterator<String> keys =  layoutJSON.keys();
		// The dashboard id and the current element are stored on the request before each view is
		// processed, and the element attribute is replaced on every pass.
		req.setAttribute("__REQ_CONOBJID", dashViewId);
		while( keys.hasNext() ) {
			String key = keys.next();
			JSONObject curElJSON = (JSONObject) layoutJSON.get(key);
			ZDBDLayoutElement dlElem = new ZDBDLayoutElement(curElJSON);
			req.setAttribute("CURRENT_DASHBOARD_ELEM", dlElem);
			// Layout entries that are not views are skipped.
			if(!dlElem.isViewType()) {
				continue;
			}
			Long viewId = dlElem.getViewId();
			ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
			if(vc instanceof AnalysisViewConfig) {
				// Analysis views in the dashboard get legend rows, virtual-model filters and, when
				// requested, default user filters added before the check.
				DataObject dbObj = ZDBMetaDataFetchUtil.getDOForAnalysis(req, viewId);
				ZADOParser.addLegendNDFCrRows(dbObj, viewId, req);
				ZAVMFilterDataUtil.addVMFilterCriteriaIfNeededForExport(dbObj, viewId, req);
				if (aplyDefaultUF) {
					SheetViewController.addDefaultUserFilterCriteriaInBaseDO(viewId, dbObj, req);
				}

				if(AnalysisConfigUtil.isRelDateFilterAppliedForAdminRunSch(dbObj)) {
					throw new Exception("Relative Date filter has been applied to the Dashboard or any views present in the dashboard. ObjId:"+viewId);		
				}
			}else {
				ZDBDataReqScanner scanner = null;
				// Other views are checked only when default user filters apply. A dynamic filter
				// row whose sixth column is PF or ABS throws.
				if(aplyDefaultUF) {
					scanner = new ZDBDataReqScanner();
					scanner.defaultUFForDashboardExport(viewId, dashViewId, req);
					ArrayList<Row> rows = scanner.getDynFilterCriteria();
					for(Row row : rows) {
						if(row.get(5).equals("PF") || row.get(5).equals("ABS")) {
							throw new Exception("Relative Date filter has been applied to the Dashboard or any views present in the dashboard. ObjId:"+viewId);	
						}
					}
				}
				
			}
			
		}
	}
}
