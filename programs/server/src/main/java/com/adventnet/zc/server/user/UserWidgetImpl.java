package com.adventnet.zc.server.user;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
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
 * The users' tokens of the cloud services (Box "36", OneDrive "30", Google Analytics "9", …) in the GoogleToken table, one row
 * a user and service, the tokens and the client's credentials encrypted. The bean "UserWidget" (ConnectionUtil.getUserWidget).
 * Several accounts of a user for one service are kept in MultipleGoogleToken, by their address; Dropbox accounts in DropboxTokenV2
 * (the refresh token and the app's client id and secret encrypted); the gadgets' properties are read from conf/gadgets.properties
 * under the server's home. The Google Apps domains that the interface names have no table here: they say so.
 */
public class UserWidgetImpl implements UserWidget
{
	private static final int EQUAL = 0;
	private static final String DROPBOX = "DropboxTokenV2";

	private static Criteria ofUser(String zuId, String service)
	{
		return new Criteria(Column.getColumn("GoogleToken", "ZUID"), Long.valueOf(zuId), EQUAL).and(Column.getColumn("GoogleToken", "GSERVICE"), service, EQUAL);
	}

	/** The user's token row of the service, wholly (empty when none). */
	public DataObject getGoogleaccessTokenForUser(String zuId, String service) throws Exception
	{
		return DataAccess.get("GoogleToken", ofUser(zuId, service));
	}

	/** The user's refresh and access tokens of the service as {"refreshToken", "accessToken"}; null when none is kept. */
	public String getGoogleTokenForUser(String zuId, String service) throws Exception
	{
		Row row = getGoogleaccessTokenForUser(zuId, service).getRow("GoogleToken");
		return row == null ? null : new JSONObject().put("refreshToken", EARUtil.decrypt(row.get("GTOKEN"))).put("accessToken", EARUtil.decrypt(row.get("ACCESSTOKEN"))).toString();
	}

	public boolean addGoogleTokenForUser(String zuId, String service, String refreshToken) throws Exception
	{
		return addGoogleTokenWitAccessToken(zuId, refreshToken, service, null, null, null, null);
	}

	/** Keeps the user's tokens of the service with the client's credentials, in place of any kept before. */
	public boolean addGoogleTokenWitAccessToken(String zuId, String refreshToken, String service, String accessToken, String ipAddress, String clientId, String clientSecret) throws Exception
	{
		DataAccess.delete(ofUser(zuId, service));
		long now = System.currentTimeMillis();
		Row row = new Row("GoogleToken");
		row.set("ZUID", Long.valueOf(zuId));
		row.set("GSERVICE", service);
		row.set("GTOKEN", refreshToken == null ? null : EARUtil.encrypt(refreshToken));
		row.set("ACCESSTOKEN", accessToken == null ? null : EARUtil.encrypt(accessToken));
		row.set("CLIENT_ID", clientId == null ? null : EARUtil.encrypt(clientId));
		row.set("CLIENT_SECRET", clientSecret == null ? null : EARUtil.encrypt(clientSecret));
		row.set("REFTOKENTIME", now);
		row.set("ACCTOKENTIME", now);
		row.set("IPADDRESS", ipAddress);
		DataObject dataObject = DataAccess.constructDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
		return true;
	}

	/** Replaces the access token (and the refresh token, when one is given) of the user's kept row; false when none is kept. */
	public boolean updategoogleaccesstoken(String zuId, String refreshToken, String service, String accessToken) throws Exception
	{
		DataObject dataObject = getGoogleaccessTokenForUser(zuId, service);
		Row row = dataObject.getRow("GoogleToken");
		if (row == null)
		{
			return false;
		}
		if (refreshToken != null && !refreshToken.isEmpty())
		{
			row.set("GTOKEN", EARUtil.encrypt(refreshToken));
		}
		row.set("ACCESSTOKEN", EARUtil.encrypt(accessToken));
		row.set("ACCTOKENTIME", System.currentTimeMillis());
		dataObject.updateRow(row);
		DataAccess.update(dataObject);
		return true;
	}

	public boolean updateGoogleTokenForUser(String zuId, String service, String refreshToken) throws Exception
	{
		DataObject dataObject = getGoogleaccessTokenForUser(zuId, service);
		Row row = dataObject.getRow("GoogleToken");
		if (row == null)
		{
			return false;
		}
		row.set("GTOKEN", EARUtil.encrypt(refreshToken));
		row.set("REFTOKENTIME", System.currentTimeMillis());
		dataObject.updateRow(row);
		DataAccess.update(dataObject);
		return true;
	}

	/** Forgets the user's tokens of the service; false when none was kept. */
	public boolean revokeGoogleTokenForUser(String zuId, String service) throws Exception
	{
		return DataAccess.delete(ofUser(zuId, service)) > 0;
	}

	public Connection getConnection() throws SQLException
	{
		return RelationalAPI.getInstance().getConnection();
	}

	private static UnsupportedOperationException noStore(String what)
	{
		return new UnsupportedOperationException("No table keeps " + what + " here");
	}

	private static Criteria ofAccount(String zuId, String service, String email)
	{
		return new Criteria(Column.getColumn("MultipleGoogleToken", "ZUID"), Long.valueOf(zuId), EQUAL).and(Column.getColumn("MultipleGoogleToken", "GSERVICE"), service, EQUAL)
				.and(Column.getColumn("MultipleGoogleToken", "EMAIL"), email, EQUAL);
	}

	/** The token row of one of the user's accounts (by its address) of the service (empty when none). */
	public DataObject getMultipleGoogleTokensForUser(String zuId, String service, String email) throws Exception
	{
		return DataAccess.get("MultipleGoogleToken", ofAccount(zuId, service, email));
	}

	/** Replaces the access token of one of the user's accounts; false when the account has no row. */
	public boolean updatemultipleanalytictoken(String zuId, String refreshToken, String service, String email, String accessToken, String isNew, String ipAddress) throws Exception
	{
		DataObject dataObject = getMultipleGoogleTokensForUser(zuId, service, email);
		Row row = dataObject.getRow("MultipleGoogleToken");
		if (row == null)
		{
			return false;
		}
		row.set("ACCESSTOKEN", accessToken);
		row.set("ACCTOKENTIME", System.currentTimeMillis());
		dataObject.updateRow(row);
		DataAccess.update(dataObject);
		return true;
	}

	/** Keeps the tokens of one of the user's accounts of the service, in place of those kept before. */
	public boolean addMultipleGoogleTokenForUser(String zuId, String service, String email, String refreshToken, String accessToken, String ipAddress) throws Exception
	{
		DataAccess.delete(ofAccount(zuId, service, email));
		Row row = new Row("MultipleGoogleToken");
		row.set("ZUID", Long.valueOf(zuId));
		row.set("GSERVICE", service);
		row.set("EMAIL", email);
		row.set("GTOKEN", refreshToken);
		row.set("ACCESSTOKEN", accessToken);
		row.set("IPADDRESS", ipAddress);
		row.set("ACCTOKENTIME", System.currentTimeMillis());
		DataObject dataObject = DataAccess.constructDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
		return true;
	}

	/** Forgets the user's accounts of the service whose refresh token is the one given. */
	public boolean revokeMultipleGoogletoken(String zuId, String service, String refreshToken) throws Exception
	{
		return DataAccess.delete(new Criteria(Column.getColumn("MultipleGoogleToken", "ZUID"), Long.valueOf(zuId), EQUAL)
				.and(Column.getColumn("MultipleGoogleToken", "GSERVICE"), service, EQUAL).and(Column.getColumn("MultipleGoogleToken", "GTOKEN"), refreshToken, EQUAL)) > 0;
	}

	private static Persistence persistence()
	{
		return PersistenceUtil.getPersistence();
	}

	private static Criteria dropboxCriteria(String zservice, String zuid, String accountId)
	{
		Criteria c = new Criteria(Column.getColumn(DROPBOX, "USERID"), Long.valueOf(zuid), EQUAL).and(Column.getColumn(DROPBOX, "ZSERVICE"), zservice, EQUAL);
		return accountId == null ? c : c.and(Column.getColumn(DROPBOX, "ACCOUNTID"), accountId, EQUAL);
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

	public boolean removeGoogleRecordsWithOutEmail(String googleToken, String region, String appName) throws Exception
	{
		throw noStore("Google records");
	}

	public boolean updateGoogleRecordAccesstoken(String zuid, String gtoken, String email, String accesstoken) throws Exception
	{
		throw noStore("Google records");
	}

	public boolean updateMailIdForMigratedUser(String zuid, String oldEmail, String gtoken, String currEmail) throws Exception
	{
		throw noStore("Google records");
	}

	public boolean addGoogleRecord(String zuid, String gtoken, String email, String accessToken, String refTime, String accessTime, String ipaddr, String app) throws Exception
	{
		throw noStore("Google records");
	}

	public JSONArray getGoogleRecords(String zuid, String email, String zservice, String googletoken) throws Exception
	{
		throw noStore("Google records");
	}

	public boolean removeGoogleRecordsWithEmail(String zuid, String email, String gtoken, String zservice) throws Exception
	{
		throw noStore("Google records");
	}

	public boolean checkRecord(String zuid, String email, String app, String gtoken) throws Exception
	{
		throw noStore("Google records");
	}

	public boolean addMigratedRecord(String zuid, String newGoogletoken, String email, String app, String newAccesstoken, String newRefTime, String newAccessTime, String remoteAddress, String newEmail, String oldGoogletoken) throws Exception
	{
		throw noStore("Google records");
	}

	public JSONObject getGAppsDetails(String activekey) throws Exception
	{
		throw noStore("Google Apps domains");
	}

	public boolean updateGAMActiveDomain(String adminMail, String domainName) throws Exception
	{
		throw noStore("Google Apps domains");
	}

	public boolean addGAMActiveDomain(String adminMail, String domainName) throws Exception
	{
		throw noStore("Google Apps domains");
	}

	public boolean deleteGAMInActiveDomain(String region, String appName) throws Exception
	{
		throw noStore("Google Apps domains");
	}

	public DataObject checkDomainExist(String adminMail, String domainName) throws Exception
	{
		throw noStore("Google Apps domains");
	}
}
