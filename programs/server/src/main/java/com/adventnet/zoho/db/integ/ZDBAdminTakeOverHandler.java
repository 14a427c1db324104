/*
 * Carries one admin takeover of a database, built from the source database id and an integration
 * service name. takeOver must run first: it records the old admin (the source database's owner),
 * the new admin (the requesting user) and the id of the database the takeover task creates. The
 * success and failure methods then use that state. They mail both admins, re-enable takeover on
 * the source database after a failure, and let each connector react. The success hooks run on the
 * new database's connectors, the failure hooks on the source database's. The property write and
 * both connector loops each run inside a new transaction.
 */
package com.adventnet.zoho.db.integ;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.copydb.ZDBAdminTakeOverTask;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;

import java.util.ArrayList;

public class ZDBAdminTakeOverHandler implements SQLQueryColConstants, ConnectorConstants {
	
	public Long dbId = null;
	public Long newDBId = null;
	public Long oldAdminZUID = null;
	public Long newAdminZUID = null;

	public String integService = null;
	
	public ZDBAdminTakeOverHandler(Long dbId, String integService) {
		this.dbId = dbId;
		this.integService = integService;
	}

	/**
	 * Copies the source database's description into an ZDBAdminTakeOverTask and stores the new
	 * database id it returns; if execute throws, newDBId stays null.
	 */
	public void takeOver(ZDBRequest req, String newDBName) throws Exception {
		
		oldAdminZUID = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
		newAdminZUID = req.getZUID();
		
		DBConfig dbconfig = ZDBCacheAPI.getDBConfig(dbId, req);
		Object[] dbDet = dbconfig.getDBDetails();
		// Element 2 of the DB details is read as the description and passed to the task.
		String dbDesc = (String)dbDet[2];
		ZDBAdminTakeOverTask zdbAdminTakeOver = new ZDBAdminTakeOverTask(dbId, newDBName, dbDesc, true, false, null, oldAdminZUID, newAdminZUID, integService);
		newDBId = zdbAdminTakeOver.execute(req);

		
	}
	
	/**
	 * Sends the same success template to the requesting user and to the old admin, using
	 * oldAdminZUID, so it needs takeOver to have run.
	 */
	public void adminTakeOverSuccessOperations(ZDBRequest req) throws Exception {
		String supportMailId = ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req);
		String oldUsrToAdd = ZDBZIDUtil.getEmailIdFromZUID(oldAdminZUID);
		
		ConnectorUtil.sendMailForIntegUsers("ADMINTAKEOVER_COMMON_SUCCESS_MAIL", req.getEmailId(), req, "", supportMailId, ZDBDomainAPI.getProductName(req));
		ConnectorUtil.sendMailForIntegUsers("ADMINTAKEOVER_COMMON_SUCCESS_MAIL", oldUsrToAdd, req, "", supportMailId, ZDBDomainAPI.getProductName(req));
	}
	
	/**
	 * Re-enables takeover on the source database before any mail is sent, so a failure in the mail
	 * lookups does not skip that step.
	 */
	public void adminTakeOverFailureOperations(ZDBRequest req, Exception ex) throws Exception {
		enableAdminTakeoverForOldDB(req);
		
		String supportMailId = ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req);
		String oldUsrToAdd = ZDBZIDUtil.getEmailIdFromZUID(oldAdminZUID);
		
		String mailString = "ADMINTAKEOVER_COMMON_FAILURE_MAIL";
		
		// The first matching payment error picks the template: database count, then query table
		// count, then row count; any other exception, ZDBException or not, keeps the common
		// failure mail.
		if(ex instanceof ZDBException) {
			if(((ZDBException)ex).isInstanceOf(ZDBPaymentErrorCodes.EXCEEDING_USR_PLN_DBCOUNT_NONADMIN) || ((ZDBException)ex).isInstanceOf(ZDBPaymentErrorCodes.EXCEEDING_USR_PLN_DBCOUNT)) {
				mailString = "ADMINTAKEOVER_DBCOUNT_FAILURE_MAIL";
			} else if (((ZDBException)ex).isInstanceOf(ZDBPaymentErrorCodes.QTCNT_VIOLATION_COPY_DB)) {
				mailString = "ADMINTAKEOVER_QTCOUNT_FAILURE_MAIL";
			} else if (((ZDBException)ex).isInstanceOf(ZDBPaymentErrorCodes.ROWCNT_VIOLATION_COPY_DB)) {
				mailString = "ADMINTAKEOVER_ROWCOUNT_FAILURE_MAIL";
			} 
		}
		
		ConnectorUtil.sendMailForIntegUsers(mailString, req.getEmailId(), req, "", supportMailId, ZDBDomainAPI.getProductName(req));
		ConnectorUtil.sendMailForIntegUsers(mailString, oldUsrToAdd, req, "", supportMailId, ZDBDomainAPI.getProductName(req));
	}
	
	/**
	 * Writes ENABLE_ADMINTAKEOVER=true on dbId, the source database, inside a new transaction.
	 */
	public void enableAdminTakeoverForOldDB(ZDBRequest req) throws Exception{
		ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {

			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				AdminAction.addDBProps("ENABLE_ADMINTAKEOVER", "true", dbId , req);	
				return true;
			}}, null);
	}
	
	/**
	 * Runs on newDBId, so it depends on a successful takeOver. Each connector is built from its
	 * service's group and its id; an exception from one connector stops the loop for the rest.
	 */
	public void allConnSuccessOperations(ZDBRequest req) throws Exception {
		ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				// columns 11 and 0 of a connector row hold its service and its id
				ArrayList<Object[]> dbConnectors = ConnectorUtil.getConnectorDetsForDB(newDBId, new Integer[]{0});
				for(Object[] conn : dbConnectors) {
					String service = (String) conn[11];
					Connector connector = ZRConnectorFactory.getConnector(ConnectorService.getByService(service).getGroup(), (Long) conn[0], req);
					connector.handleAdminTakeOverSuccess(req);
				}
				return true;
			}}, null);
	}
	
	/**
	 * Works on dbId, the source database, because after a failure no new database can be relied
	 * on; the same stop-on-first-exception rule applies.
	 */
	public void allConnFailureOperations(ZDBRequest req) throws Exception {
		ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ArrayList<Object[]> dbConnectors = ConnectorUtil.getConnectorDetsForDB(dbId, new Integer[]{0});
				for(Object[] conn : dbConnectors) {
					String service = (String) conn[11];
					Connector connector = ZRConnectorFactory.getConnector(ConnectorService.getByService(service).getGroup(), (Long) conn[0], req);
					connector.handleAdminTakeOverFailure(req);
				}
				return true;
			}}, null);
	}

}
