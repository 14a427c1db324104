package com.adventnet.zc.server.user;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The users' third-party tokens and the gadgets' properties, as the bean "UserWidget": Dropbox accounts in DropboxTokenV2
 * (the refresh token and the app's client id and secret kept encrypted), a user's Google token of a service in GoogleToken,
 * and the gadgets' properties read from conf/gadgets.properties under the server's home.
 */
public class UserWidgetImpl implements UserWidget
{
	private static final int EQUAL = 0;
	private static final String DROPBOX = "DropboxTokenV2";
	private static final String GOOGLE = "GoogleToken";

	private static Persistence persistence()
	{
		return PersistenceUtil.getPersistence();
	}

	private static Criteria dropboxCriteria(String zservice, String zuid, String accountId)
	{
		Criteria c = new Criteria(Column.getColumn(DROPBOX, "USERID"), Long.valueOf(zuid), EQUAL).and(Column.getColumn(DROPBOX, "ZSERVICE"), zservice, EQUAL);
		return accountId == null ? c : c.and(Column.getColumn(DROPBOX, "ACCOUNTID"), accountId, EQUAL);
	}

	private static Criteria googleCriteria(String zuId, String zservice)
	{
		return new Criteria(Column.getColumn(GOOGLE, "ZUID"), Long.valueOf(zuId), EQUAL).and(Column.getColumn(GOOGLE, "ZSERVICE"), zservice, EQUAL);
	}

	/** Sets the Dropbox row's values from the token answer (account_id, refresh_token, client_id, client_secret). */
	private static void setDropboxValues(Row row, JSONObject obj, String ipAdress) throws Exception
	{
		row.set("IPADDRESS", ipAdress);
		row.set("DROPBOXTOKEN", EARUtil.encrypt(obj.optString("refresh_token")));
		row.set("CLIENT_ID", EARUtil.encrypt(obj.optString("client_id")));
		row.set("CLIENT_SECRET", EARUtil.encrypt(obj.optString("client_secret")));
	}

	@Override
	public boolean addDropboxToken(JSONObject obj, String zservice, String zuid, String ipAdress) throws Exception
	{
		DataObject data = persistence().constructDataObject();
		Row row = new Row(DROPBOX);
		row.set("USERID", Long.valueOf(zuid));
		row.set("ZSERVICE", zservice);
		row.set("ACCOUNTID", obj.getString("account_id"));
		setDropboxValues(row, obj, ipAdress);
		data.addRow(row);
		persistence().add(data);
		return true;
	}

	@Override
	public DataObject getDropboxToken(String zservice, String zuid, String accountId) throws Exception
	{
		return persistence().get(DROPBOX, dropboxCriteria(zservice, zuid, accountId));
	}

	@Override
	public boolean updateDropboxToken(JSONObject obj, String zservice, String zuid, String ipAdress) throws Exception
	{
		DataObject data = getDropboxToken(zservice, zuid, obj.getString("account_id"));
		Row row = data.getRow(DROPBOX);
		if (row == null)
		{
			return false;
		}
		setDropboxValues(row, obj, ipAdress);
		data.updateRow(row);
		persistence().update(data);
		return true;
	}

	@Override
	public boolean deleteDropboxToken(String zservice, String zuid, String accountId) throws Exception
	{
		return persistence().delete(dropboxCriteria(zservice, zuid, accountId)) > 0;
	}

	/** The user's Dropbox accounts of the service: dropboxtoken, client_id, client_secret (encrypted), accountid and userid. */
	@Override
	public JSONArray getMultipleDropboxTokens(String zservice, String zuid) throws Exception
	{
		JSONArray tokens = new JSONArray();
		Iterator<Row> rows = persistence().get(DROPBOX, dropboxCriteria(zservice, zuid, null)).getRows(DROPBOX);
		while (rows.hasNext())
		{
			Row row = rows.next();
			tokens.put(new JSONObject().put("dropboxtoken", row.get("DROPBOXTOKEN")).put("client_id", row.get("CLIENT_ID")).put("client_secret", row.get("CLIENT_SECRET"))
					.put("accountid", row.get("ACCOUNTID")).put("userid", String.valueOf(row.get("USERID"))));
		}
		return tokens;
	}

	private static Properties gadgetsProperties() throws Exception
	{
		Properties props = new Properties();
		File file = new File(AppResources.getProperty("server.home") + File.separator + "conf" + File.separator + "gadgets.properties");
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				props.load(in);
			}
		}
		return props;
	}

	@Override
	public String getGadgetsProperty(String prop) throws Exception
	{
		return gadgetsProperties().getProperty(prop);
	}

	/** The properties whose names start with prop, by name. */
	@Override
	public JSONObject getGadgetsPropertyPartialMatch(String prop) throws Exception
	{
		JSONObject matches = new JSONObject();
		Properties props = gadgetsProperties();
		for (String name : props.stringPropertyNames())
		{
			if (name.startsWith(prop))
			{
				matches.put(name, props.getProperty(name));
			}
		}
		return matches;
	}

	@Override
	public String getGoogleTokenForUser(String zuId, String zservice) throws Exception
	{
		Row row = getGoogleaccessTokenForUser(zuId, zservice).getRow(GOOGLE);
		return row == null ? null : (String) row.get("GTOKEN");
	}

	@Override
	public DataObject getGoogleaccessTokenForUser(String zuId, String zservice) throws Exception
	{
		return persistence().get(GOOGLE, googleCriteria(zuId, zservice));
	}

	@Override
	public boolean addGoogleTokenForUser(String zuId, String zservice, String googleToken) throws Exception
	{
		return addGoogleTokenWitAccessToken(zuId, zservice, googleToken, null, null, null, null);
	}

	@Override
	public boolean addGoogleTokenWitAccessToken(String zuId, String zservice, String googleToken, String accessToken, String refTokenTime, String accTokenTime, String ipAdress) throws Exception
	{
		DataObject data = persistence().constructDataObject();
		Row row = new Row(GOOGLE);
		row.set("ZUID", Long.valueOf(zuId));
		row.set("ZSERVICE", zservice);
		row.set("GTOKEN", googleToken);
		row.set("ACCESSTOKEN", accessToken);
		row.set("REFTOKENTIME", refTokenTime == null ? null : Long.valueOf(refTokenTime));
		row.set("ACCTOKENTIME", accTokenTime == null ? null : Long.valueOf(accTokenTime));
		row.set("IPADDRESS", ipAdress);
		data.addRow(row);
		persistence().add(data);
		return true;
	}

	private static boolean updateGoogleToken(String zuId, String zservice, String column, Object value, String timeColumn, String time) throws Exception
	{
		DataObject data = persistence().get(GOOGLE, googleCriteria(zuId, zservice));
		Row row = data.getRow(GOOGLE);
		if (row == null)
		{
			return false;
		}
		row.set(column, value);
		if (timeColumn != null)
		{
			row.set(timeColumn, time == null ? null : Long.valueOf(time));
		}
		data.updateRow(row);
		persistence().update(data);
		return true;
	}

	@Override
	public boolean updategoogleaccesstoken(String zuId, String gservice, String accessToken, String time) throws Exception
	{
		return updateGoogleToken(zuId, gservice, "ACCESSTOKEN", accessToken, "ACCTOKENTIME", time);
	}

	@Override
	public boolean updateGoogleTokenForUser(String zuId, String zservice, String googleToken) throws Exception
	{
		return updateGoogleToken(zuId, zservice, "GTOKEN", googleToken, null, null);
	}

	@Override
	public boolean revokeGoogleTokenForUser(String zuId, String zservice) throws Exception
	{
		return persistence().delete(googleCriteria(zuId, zservice)) > 0;
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		return com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
	}

	// The members below have no caller in this program (the gadgets' Google records go through the Google token store,
	// com.zoho.gadgets.server.user.google.UserWidgetImpl): there is nothing to keep them to.

	@Override
	public DataObject getMultipleGoogleTokensForUser(String zuId, String zservice, String email) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean updatemultipleanalytictoken(String zuId, String gtoken, String email, String googleToken, String accessToken, String ipAdress, String accTokenTime) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addMultipleGoogleTokenForUser(String zuId, String zservice, String email, String googleToken, String accessToken, String ipAdress) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean revokeMultipleGoogletoken(String zuId, String parameter, String gtoken) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeGoogleRecordsWithOutEmail(String googleToken, String region, String appName) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean updateGoogleRecordAccesstoken(String zuid, String gtoken, String email, String accesstoken) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean updateMailIdForMigratedUser(String zuid, String oldEmail, String gtoken, String currEmail) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addGoogleRecord(String zuid, String gtoken, String email, String accessToken, String refTime, String accessTime, String ipaddr, String app) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public JSONArray getGoogleRecords(String zuid, String email, String zservice, String googletoken) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeGoogleRecordsWithEmail(String zuid, String email, String gtoken, String zservice) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean checkRecord(String zuid, String email, String app, String gtoken) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addMigratedRecord(String zuid, String newGoogletoken, String email, String app, String newAccesstoken, String newRefTime, String newAccessTime, String remoteAddress, String newEmail, String oldGoogletoken) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public JSONObject getGAppsDetails(String activekey) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean updateGAMActiveDomain(String adminMail, String domainName) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addGAMActiveDomain(String adminMail, String domainName) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean deleteGAMInActiveDomain(String region, String appName) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public DataObject checkDomainExist(String adminMail, String domainName) throws Exception
	{
		throw new UnsupportedOperationException();
	}
}
