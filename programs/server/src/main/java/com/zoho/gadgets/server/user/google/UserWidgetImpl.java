/*
 * Stores and reads per-user Google token records, with one table per zservice chosen at run time
 * by reflection. getClassOfDBConstants maps zservice to a constants class whose static fields
 * TABLE, ZUID, SCOPES and so on hold the table and column names, and each record method looks
 * those names up before building its criteria, select, update or row. Rows are keyed by zuid,
 * zservice, scopes and sometimes email. Each record operation catches its own exceptions, logs
 * them at INFO and reports failure through a false result or an empty array instead of throwing.
 */
package com.zoho.gadgets.server.user.google;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.gadgets.server.util.gadgets.ConnectionUtil;
import com.zoho.gadgets.server.util.google.TableConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This class implements the user widget tables related queries
 */
public class UserWidgetImpl implements UserWidget {

	/**
	 * Remote persistence handle fetched once in the constructor; the select, deletes and inserts
	 * go through it, while the two update methods and the DataObject construction fetch a handle
	 * from ConnectionUtil instead.
	 */
	Persistence persistenceRemote = null;
	private static Logger logger=Logger.getLogger(UserWidgetImpl.class.getName());

	public UserWidgetImpl(){

		persistenceRemote = ConnectionUtil.getPersistenceRemote();
	}

	/**
	 * Hands out a connection from RelationalAPI; none of the methods below use it, since they go
	 * through the Persistence handles.
	 */
	@Override
	public Connection getConnection() throws SQLException, SQLException {

		return RelationalAPI.getInstance().getConnection();
	}

	/**
	 * Resolves zservice to its table-constants class: upper-cases it with the default locale,
	 * reads the static field GTABLE_<ZSERVICE> of TableConstants, and loads the class of that name
	 * in package com.zoho.gadgets.server.db. For example, zservice "drive" reads GTABLE_DRIVE. A
	 * zservice with no such field throws NoSuchFieldException and null throws
	 * NullPointerException; every caller catches these and reports failure.
	 */
	public Class getClassOfDBConstants(String zservice) throws Exception{

		String tableName = (TableConstants.class.getDeclaredField("GTABLE_"+zservice.toUpperCase())).get(null).toString();
		return Class.forName("com.zoho.gadgets.server.db."+tableName);
	}

	/**
	 * Queries in two stages: the database select fetches all rows for zuid and zservice, then
	 * dataObj.getRows filters those in memory by scopes and, when email is non-empty, by email.
	 * Each matching row becomes a JSON object of string values keyed by the column constant names.
	 */
	@Override
	public JSONArray getGoogleRecords(String zuid, String zservice,String scopes, String email) throws Exception {

		JSONArray jsonArray  = new JSONArray();
		Iterator rows; 
		DataObject dataObj = null;
		
		try{
			Class cls = getClassOfDBConstants(zservice);
			
			SelectQueryImpl qry = new SelectQueryImpl(new Table(cls.getDeclaredField("TABLE").get(null).toString()));
			qry.addSelectColumn(new Column(cls.getDeclaredField("TABLE").get(null).toString(), "*"));
			Column col = new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("ZUID").get(null).toString());
			
			Criteria criteria = new Criteria(col,zuid,0);
			criteria = criteria.and(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("ZSERVICE").get(null).toString()), zservice,0);
			qry.setCriteria(criteria);
			dataObj = persistenceRemote.get(qry);
			// An empty select result skips the filtering, so an empty array is returned.
			if(!dataObj.isEmpty()){
				
				Column innerCol = new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("SCOPES").get(null).toString());
				// Scopes use criteria type 12 while the key columns use 0; the remove and update
				// methods below use the same pairing, so a scope string is matched the same way
				// there.
				Criteria innerCriteria = new Criteria(innerCol,scopes,12);
				// A null or empty email leaves email out, returning rows for every email under
				// this zuid and scope.
				if(email != null && !email.equals(""))
				{
					innerCriteria = innerCriteria.and(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("EMAIL").get(null).toString()), email,0);
				}
				rows=dataObj.getRows(cls.getDeclaredField("TABLE").get(null).toString(),innerCriteria);
				while(rows.hasNext())
				{
					JSONObject jsonObj = new JSONObject();
					Row row=(Row)rows.next();
					
					jsonObj.put("ZUID",row.get(cls.getDeclaredField("ZUID").get(null).toString()).toString());
					jsonObj.put("ZSERVICE",row.get(cls.getDeclaredField("ZSERVICE").get(null).toString()).toString());
					jsonObj.put("EMAIL", row.get(cls.getDeclaredField("EMAIL").get(null).toString()).toString());
					jsonObj.put("SCOPES", row.get(cls.getDeclaredField("SCOPES").get(null).toString()).toString());
					jsonObj.put("REFRESHTOKEN",row.get(cls.getDeclaredField("REFRESHTOKEN").get(null).toString()).toString());
					jsonObj.put("REFTOKENTIME", row.get(cls.getDeclaredField("REFTOKENTIME").get(null).toString()).toString());
					
					jsonObj.put("ACCESSTOKEN",row.get(cls.getDeclaredField("ACCESSTOKEN").get(null).toString()).toString());
					jsonObj.put("ACCTOKENTIME", row.get(cls.getDeclaredField("ACCTOKENTIME").get(null).toString()).toString());
					// IPADDRESS is the only column checked for null; a null in any other column
					// makes toString throw, which the catch below swallows, returning only the
					// rows converted before it.
					if(row.get(cls.getDeclaredField("IPADDRESS").get(null).toString()) != null){
						jsonObj.put("IPADDRESS", row.get(cls.getDeclaredField("IPADDRESS").get(null).toString()).toString());
					}
					jsonObj.put("DETAILS", row.get(cls.getDeclaredField("DETAILS").get(null).toString()).toString());
					jsonArray.put(jsonObj);
				}
			}
		}
		catch (Exception dae)
		{
			// All failures, including an unknown zservice, end here, so callers get an empty or
			// partial array instead of an exception.
			logger.log(Level.INFO, dae.toString());
		}
		return jsonArray;
	}

	/**
	 * Deletes every row for zuid, zservice and scopes whatever its email. True only means delete
	 * ran without throwing; it says nothing about how many rows matched, so zero matches also
	 * return true.
	 */
	@Override
	public boolean removeGoogleRecordsWithOutEmail(String zuid, String zservice, String scopes) throws Exception {

		boolean isRemoved = false;
		try{
			Class cls = getClassOfDBConstants(zservice);
			Column col = new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("ZUID").get(null).toString());
			Criteria criteria = new Criteria(col,zuid,0);
			criteria = criteria.and(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("ZSERVICE").get(null).toString()), zservice,0);
			criteria = criteria.and(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("SCOPES").get(null).toString()), scopes,12);
			persistenceRemote.delete(criteria);
			isRemoved = true;
		} catch (Exception e) {
			logger.log(Level.INFO, e.toString());
		}
		return isRemoved;
	}

	/**
	 * Narrows the delete of removeGoogleRecordsWithOutEmail to one email, matched with the same
	 * type 0 as zuid and zservice.
	 */
	@Override
	public boolean removeGoogleRecordsWithEmail(String zuid, String zservice, String scopes,String email) throws Exception {

		boolean isRemoved = false;
		try {
			Class cls = getClassOfDBConstants(zservice);
			Column col = new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("ZUID").get(null).toString());
			Criteria criteria = new Criteria(col,zuid,0);
			criteria = criteria.and(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("ZSERVICE").get(null).toString()), zservice,0);
			criteria = criteria.and(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("EMAIL").get(null).toString()), email,0);
			criteria = criteria.and(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("SCOPES").get(null).toString()), scopes,12);
			persistenceRemote.delete(criteria);
			isRemoved = true;
		} catch (Exception e) {
			logger.log(Level.INFO, e.toString());
		}
		return isRemoved;
	}

	/**
	 * Inserts one row with both token timestamps set to the same current epoch milliseconds. zuid
	 * must parse as a long; a non-numeric value throws NumberFormatException, which is caught
	 * below, so the method returns false without writing.
	 */
	@Override
	public boolean addGoogleRecord(String zuid, String zservice, String scopes, String email, String refToken,
			String accToken, String ipaddress, String details) throws Exception {

		DataObject dataObj = null;
		boolean isAdded = false;
		try {
			long time = new Date().getTime();
			Class cls = getClassOfDBConstants(zservice);
			String ACCTOKENTIME = cls.getDeclaredField("ACCTOKENTIME").get(null).toString();
			String REFTOKENTIME = cls.getDeclaredField("REFTOKENTIME").get(null).toString();
			Row deskRow = new Row(cls.getDeclaredField("TABLE").get(null).toString());
			deskRow.set(cls.getDeclaredField("ZUID").get(null).toString(), Long.valueOf(zuid));
			deskRow.set(cls.getDeclaredField("ZSERVICE").get(null).toString(), zservice);
			deskRow.set(cls.getDeclaredField("EMAIL").get(null).toString(), email);
			deskRow.set(cls.getDeclaredField("SCOPES").get(null).toString(), scopes);
			deskRow.set(cls.getDeclaredField("REFRESHTOKEN").get(null).toString(), refToken);
			deskRow.set(REFTOKENTIME, time);
			deskRow.set(cls.getDeclaredField("ACCESSTOKEN").get(null).toString(), accToken);
			deskRow.set(ACCTOKENTIME, time);
			deskRow.set(cls.getDeclaredField("IPADDRESS").get(null).toString(), ipaddress);
			deskRow.set(cls.getDeclaredField("DETAILS").get(null).toString(), details);
			// The DataObject is built from a fresh ConnectionUtil handle but stored through the
			// persistenceRemote field.
			dataObj = ConnectionUtil.getPersistenceRemote().constructDataObject();
			dataObj.addRow(deskRow);
			persistenceRemote.add(dataObj);
			isAdded = true;
		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO, e.toString());
		}
		return isAdded;
	}

	/**
	 * Overwrites ACCESSTOKEN and stamps ACCTOKENTIME with the current milliseconds on matching
	 * rows; REFRESHTOKEN and REFTOKENTIME keep their values.
	 */
	@Override
	public boolean updateGoogleRecordAccesstoken(String zuid, String zservice, String scope, String accToken,String email) throws Exception {

		boolean isUpdated = false;
		try 
		{
			long time = new Date().getTime();
			Class cls = getClassOfDBConstants(zservice);
			UpdateQueryImpl qry = new UpdateQueryImpl(cls.getDeclaredField("TABLE").get(null).toString());
			qry.setUpdateColumn(cls.getDeclaredField("ACCESSTOKEN").get(null).toString(),accToken);
			qry.setUpdateColumn(cls.getDeclaredField("ACCTOKENTIME").get(null).toString(),time);
			Criteria criteria = new Criteria(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("ZUID").get(null).toString()),zuid,0);
			criteria = criteria.and(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("ZSERVICE").get(null).toString()),zservice,0);
			// Without an email, every account's row for this zuid, zservice and scope receives the
			// same access token.
			if(email != null && !email.isEmpty())
			{
				criteria = criteria.and(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("EMAIL").get(null).toString()),email,0);
			}
			criteria = criteria.and(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("SCOPES").get(null).toString()), scope,12);
			qry.setCriteria(criteria);
			// True means the update call returned normally, even if no row matched.
			ConnectionUtil.getPersistenceRemote().update(qry);
			isUpdated = true;
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, e.toString());
		}
		return isUpdated;
	}

	/**
	 * Sets EMAIL on every row matching zuid, zservice and scopes, whatever email those rows held
	 * before, so rows under several different emails would all take mailId.
	 */
	@Override
	public boolean updateMailIdForMigratedUser(String zuid, String zservice, String scopes, String mailId)
			throws Exception {
		
		boolean isUpdated = false;
		try 
		{
			Class cls = getClassOfDBConstants(zservice);
			UpdateQueryImpl qry = new UpdateQueryImpl(cls.getDeclaredField("TABLE").get(null).toString());
			qry.setUpdateColumn(cls.getDeclaredField("EMAIL").get(null).toString(),mailId);
			Criteria criteria = new Criteria(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("ZUID").get(null).toString()),zuid,0);
			criteria = criteria.and(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("ZSERVICE").get(null).toString()),zservice,0);
			criteria = criteria.and(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("SCOPES").get(null).toString()), scopes,12);
			qry.setCriteria(criteria);
			ConnectionUtil.getPersistenceRemote().update(qry);
			isUpdated = true;
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, e.toString());
		} 
		
		return isUpdated;
	}

	/**
	 * Unlike the other deletes, the criteria hold no zuid, so rows with this zservice, scopes and
	 * email are removed across all users.
	 */
	@Override
	public boolean removeUnusedAdwordsToken(String zservice,String scopes, String email) throws Exception {
		
		boolean isRemoved = false;
		try 
		{
			Class cls = getClassOfDBConstants(zservice);
			Column col = new Column(cls.getDeclaredField("TABLE").get(null).toString(),cls.getDeclaredField("ZSERVICE").get(null).toString());
			Criteria criteria = new Criteria(col,zservice,0);
			criteria = criteria.and(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("SCOPES").get(null).toString()), scopes,12);
			criteria = criteria.and(new Column(cls.getDeclaredField("TABLE").get(null).toString(), cls.getDeclaredField("EMAIL").get(null).toString()), email,0);
			persistenceRemote.delete(criteria);
			isRemoved = true;
		} 
		catch (Exception e) 
		{
			// This catch logs the exception object, so the log carries its stack trace, where the
			// other methods log only toString.
			logger.log(Level.INFO,"Exception in deleting tokens - removeUnusedAdwordsToken", e);
		}
		return isRemoved;
	}

	/**
	 * Same insert as addGoogleRecord, but both token times come from the caller as strings instead
	 * of the current clock, so a migrated record keeps the times it arrives with.
	 */
	@Override
	public boolean addMigratedRecord(String zuid, String zservice, String scopes, String email, String refToken,
			String refTime, String accToken, String accTime, String ipaddress, String details) throws Exception {

		DataObject dataObj = null;
		boolean isAdded = false;
		try {
			Class cls = getClassOfDBConstants(zservice);
			String ACCTOKENTIME = cls.getDeclaredField("ACCTOKENTIME").get(null).toString();
			String REFTOKENTIME = cls.getDeclaredField("REFTOKENTIME").get(null).toString();
			Row deskRow = new Row(cls.getDeclaredField("TABLE").get(null).toString());
			deskRow.set(cls.getDeclaredField("ZUID").get(null).toString(), Long.valueOf(zuid));
			deskRow.set(cls.getDeclaredField("ZSERVICE").get(null).toString(), zservice);
			deskRow.set(cls.getDeclaredField("EMAIL").get(null).toString(), email);
			deskRow.set(cls.getDeclaredField("SCOPES").get(null).toString(), scopes);
			deskRow.set(cls.getDeclaredField("REFRESHTOKEN").get(null).toString(), refToken);
			deskRow.set(REFTOKENTIME, refTime);
			deskRow.set(cls.getDeclaredField("ACCESSTOKEN").get(null).toString(), accToken);
			deskRow.set(ACCTOKENTIME, accTime);
			deskRow.set(cls.getDeclaredField("IPADDRESS").get(null).toString(), ipaddress);
			deskRow.set(cls.getDeclaredField("DETAILS").get(null).toString(), details);
			dataObj = ConnectionUtil.getPersistenceRemote().constructDataObject();
			dataObj.addRow(deskRow);
			persistenceRemote.add(dataObj);
			isAdded = true;
		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO, e.toString());
		}
		return isAdded;
	}

	public static void main(String[] args){

	}
}
