/*
 * Stores and reads OAuth token records across several persistence tables: the MSTOKENS table plus
 * SSO, NonSSO, connector, add-in, service-app and bot token tables. Each method builds one select,
 * insert, update or delete against a single table and runs it through the shared Persistence
 * handle. Most methods catch their own exceptions, log them, and report failure through the return
 * value (false, null or an empty JSON value) rather than by throwing. Rows are keyed by
 * combinations of ZUID, ZSERVICE, email, account id or the add-in user id. Several lookups turn
 * rows into JSONObject or JSONArray results for callers.
 */
package com.zoho.gadgets.server.user.microsoft;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.constants.ZDBConstants;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.gadgets.server.db.MSTOKENS;
import com.zoho.gadgets.server.exception.GadgetsServerException;
import com.zoho.gadgets.server.util.gadgets.ConnectionUtil;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftDatabaseAccessImpl implements MicrosoftDatabaseAccess {

  /**
   * Persistence handle fetched once in the constructor. All reads, inserts and deletes here use
   * it, while several updates fetch ConnectionUtil.getPersistenceRemote() again instead of using
   * this field.
   */
  Persistence persistenceRemote = null;
  /**
   * Class-wide logger used by the table-name based methods; the MSTOKENS methods log through
   * GadgetsLogger instead.
   */
  private static Logger logger = Logger.getLogger(MicrosoftDatabaseAccessImpl.class.getName());

  /**
   * Binds the shared persistence handle, so an instance can be used only after ConnectionUtil can
   * supply one.
   */
  public MicrosoftDatabaseAccessImpl() {
     persistenceRemote = ConnectionUtil.getPersistenceRemote();
  }

  /**
   * Hands out a raw JDBC connection from RelationalAPI that this class does not track; the caller
   * owns it and must close it.
   */
  @Override
  public Connection getConnection() throws SQLException {
    return RelationalAPI.getInstance().getConnection();
  }

  /**
   * Inserts one MSTOKENS row and returns true only when the add call completes without throwing.
   * Any exception, including a duplicate-key failure, is logged and gives false.
   */
  @Override
  public boolean addMSTokens(String identityPlatform, String zuid, String zservice, String upn, String aadId, String urlTenantType, String tenantId, String refreshToken, String accessToken, String scopes, String ipAddress, String metaData) {
    DataObject dataObj = null;
    boolean isAdded = false;
    try {
      long time = System.currentTimeMillis();
      Row deskRow = new Row(MSTOKENS.getTable());
      deskRow.set(MSTOKENS.getIdentityPlatformColumn().getColumnName(), identityPlatform);
      deskRow.set(MSTOKENS.getUrlTenantTypeColumn().getColumnName(), urlTenantType);
      deskRow.set(MSTOKENS.getZUIDColumn().getColumnName(), zuid);
      deskRow.set(MSTOKENS.getZSERVICEColumn().getColumnName(), zservice);
      deskRow.set(MSTOKENS.getUPNColumn().getColumnName(), upn);
      deskRow.set(MSTOKENS.getAadIdColumn().getColumnName(),aadId);
      // Tenant id and metadata are written only when non-null, so a null leaves those columns at
      // whatever the row default is.
      if(tenantId != null){
       deskRow.set(MSTOKENS.getTenantIdColumn().getColumnName(), tenantId);
      }
      // Refresh and access tokens pass through EARUtil.encrypt before storage, and the readers and
      // renewal update in this class rely on that same treatment.
      deskRow.set(MSTOKENS.getRefreshTokenColumn().getColumnName(), EARUtil.encrypt(refreshToken));
      deskRow.set(MSTOKENS.getAccessTokenColumn().getColumnName(), EARUtil.encrypt(accessToken));
      // The two client columns are set by literal column names from ZDBConstants values, run
      // through the same EARUtil.encrypt call as the tokens.
      deskRow.set("CLIENT_ID", EARUtil.encrypt(ZDBConstants.dummy_SHAREPOINT_OP_CLIENTID));
      deskRow.set("CLIENT_SECRET", EARUtil.encrypt(ZDBConstants.dummy_SHAREPOINT_OP_CLIENTSECRET));
      deskRow.set(MSTOKENS.getAuthorizedScopesColumn().getColumnName(), scopes);
      // Authorized and allowed scopes start out equal; only updateMSTokensFromRenewal with
      // updateScope set can later make them differ.
      deskRow.set(MSTOKENS.getAllowedScopesColumn().getColumnName(), scopes);
      deskRow.set(MSTOKENS.getIpAddressColumn().getColumnName(), ipAddress);
      if(metaData != null){
       deskRow.set(MSTOKENS.getMetaDataColumn().getColumnName(), metaData);
      }
      // Both timestamps take the same millisecond value read at the start, and the connection is
      // marked valid on insert.
      deskRow.set(MSTOKENS.getAuthorizedTimeColumn().getColumnName(), time);
      deskRow.set(MSTOKENS.getAccessTokenTimeColumn().getColumnName(), time);
      deskRow.set(MSTOKENS.getValidConnectionColumn().getColumnName(), true);
      dataObj = ConnectionUtil.getPersistenceRemote().constructDataObject();
      dataObj.addRow(deskRow);
      persistenceRemote.add(dataObj);
      isAdded = true;
    } catch (Exception e) {
      GadgetsLogger.logException(e);
    }
    return isAdded;
  }

  /**
   * Returns the first MSTOKENS row for the ZUID and service (and account id when given) wrapped as
   * MSTOKENS, or null when nothing matches or the query fails.
   */
  @Override
  public MSTOKENS getMSTokensByZuid(String zuid, String zservice,String aadId) {
    MSTOKENS userToken = null;
    try {
      SelectQueryImpl qry = new SelectQueryImpl(new Table(MSTOKENS.getTable()));
      qry.addSelectColumn(MSTOKENS.getTOKENIDColumn());
      qry.addSelectColumn(MSTOKENS.getAadIdColumn());
      qry.addSelectColumn(MSTOKENS.getUPNColumn());
      qry.addSelectColumn(MSTOKENS.getUrlTenantTypeColumn());
      qry.addSelectColumn(MSTOKENS.getIdentityPlatformColumn());
      qry.addSelectColumn(MSTOKENS.getAccessTokenTimeColumn());
      qry.addSelectColumn(MSTOKENS.getAccessTokenColumn());
      qry.addSelectColumn(MSTOKENS.getRefreshTokenColumn());
      qry.addSelectColumn(MSTOKENS.getAuthorizedScopesColumn());
      qry.addSelectColumn(MSTOKENS.getAllowedScopesColumn());
      qry.addSelectColumn(MSTOKENS.getValidConnectionColumn());
      qry.addSelectColumn(MSTOKENS.getClientIDColumn());
      qry.addSelectColumn(MSTOKENS.getClientSecretColumn());
      Criteria criteria = new Criteria(MSTOKENS.getZUIDColumn(), zuid, 0);
      criteria = criteria.and(MSTOKENS.getZSERVICEColumn(), zservice, 0);
      // With a null aadId the match spans every account of that user and service, and only the
      // first row returned is used.
      if(aadId != null){
        criteria = criteria.and(MSTOKENS.getAadIdColumn(), aadId, 0);
      }
      qry.setCriteria(criteria);
      DataObject dataObject = persistenceRemote.get(qry);
      if (!dataObject.isEmpty()) {
        Row row = dataObject.getFirstRow(MSTOKENS.getTable());
        userToken = new MSTOKENS(row);
      }
    } catch (Exception e) {
      GadgetsLogger.logException(e);
    }
    return userToken;
  }

  /**
   * Lists every MSTOKENS row of a user, optionally narrowed to one service. The select omits the
   * ZUID, ZSERVICE and access token columns, so the wrapped objects only carry what is selected
   * here.
   */
  @Override
  public List<MSTOKENS> getAllMSTokens(String zuid, String zservice) {
    List<MSTOKENS> userTokens = null;
    try {
      SelectQueryImpl qry = new SelectQueryImpl(new Table(MSTOKENS.getTable()));
      qry.addSelectColumn(MSTOKENS.getTOKENIDColumn());
      qry.addSelectColumn(MSTOKENS.getAadIdColumn());
      qry.addSelectColumn(MSTOKENS.getUPNColumn());
      qry.addSelectColumn(MSTOKENS.getAuthorizedTimeColumn());
      qry.addSelectColumn(MSTOKENS.getAllowedScopesColumn());
      qry.addSelectColumn(MSTOKENS.getAuthorizedScopesColumn());
      qry.addSelectColumn(MSTOKENS.getIdentityPlatformColumn());
      qry.addSelectColumn(MSTOKENS.getTenantIdColumn());
      qry.addSelectColumn(MSTOKENS.getValidConnectionColumn());
      qry.addSelectColumn(MSTOKENS.getClientIDColumn());
      qry.addSelectColumn(MSTOKENS.getClientSecretColumn());
      Criteria criteria = new Criteria(MSTOKENS.getZUIDColumn(), zuid, 0);
      // A null service drops the service filter, so tokens for all services of the ZUID come back.
      if(zservice != null){
        criteria = criteria.and(MSTOKENS.getZSERVICEColumn(), zservice, 0);
      }
      qry.setCriteria(criteria);
      DataObject dataObject = persistenceRemote.get(qry);
      // The list is created only when rows exist, so callers get null rather than an empty list
      // both for no match and for a failed query.
      if (!dataObject.isEmpty()) {
        Iterator rows = dataObject.getRows(MSTOKENS.getTable());
        userTokens = new ArrayList<>();
        while (rows.hasNext()) {
          Row row = (Row) rows.next();
          userTokens.add(new MSTOKENS(row));
        }
      }
    } catch (Exception e) {
      GadgetsLogger.logException(e);
    }
    return userTokens;
  }

  /**
   * Writes a renewed access token onto the MSTOKENS row matching the token's ZUID, account id and
   * service. It returns true when at least one row changed.
   */
  @Override
  public boolean updateMSTokensFromRenewal(MSTOKENS msToken, boolean updateScope) {
    boolean isUpdated = false;
    try {
      long time = System.currentTimeMillis();
      UpdateQueryImpl qry = new UpdateQueryImpl(MSTOKENS.getTable());
      // A null refresh token leaves the stored one in place, so a renewal that returns no new
      // refresh token keeps the old one.
      if (msToken.getRefreshToken() != null) {
        qry.setUpdateColumn(MSTOKENS.getRefreshTokenColumn().getColumnName(), EARUtil.encrypt(msToken.getRefreshToken()));
      }
      // Scopes are overwritten only on request; both values come from the passed object, so they
      // can differ after this call.
      if(updateScope){
        qry.setUpdateColumn(MSTOKENS.getAuthorizedScopesColumn().getColumnName(), msToken.getAuthorizedScopes());
        qry.setUpdateColumn(MSTOKENS.getAllowedScopesColumn().getColumnName(), msToken.getAllowedScopes());
      }
      qry.setUpdateColumn(MSTOKENS.getAccessTokenColumn().getColumnName(), EARUtil.encrypt(msToken.getAccessToken()));
      // The access token time is always reset to now, even if the access token is unchanged.
      qry.setUpdateColumn(MSTOKENS.getAccessTokenTimeColumn().getColumnName(), time);
      qry.setUpdateColumn(MSTOKENS.getValidConnectionColumn().getColumnName(), msToken.isValidConnection());
      Criteria criteria = new Criteria(MSTOKENS.getZUIDColumn(), msToken.getZuid(), 0);
      criteria = criteria.and(MSTOKENS.getAadIdColumn(), msToken.getAadId(), 0);
      criteria = criteria.and(MSTOKENS.getZSERVICEColumn(), msToken.getZservice(), 0);
      qry.setCriteria(criteria);
      // The affected row count decides the result: 0 rows (no matching user/account/service)
      // returns false without an exception.
      int row = ConnectionUtil.getPersistenceRemote().update(qry);
      isUpdated = row > 0;
    } catch (Exception e) {
      GadgetsLogger.logException(e);
    }
    return isUpdated;
  }

  /**
   * Deletes MSTOKENS rows for a user and service and reports whether at least one row went. A null
   * aadId removes every account of that user/service pair.
   */
  @Override
  public boolean removeMSTokens(String zuid, String zservice, String aadId) {
    boolean isRemoved = false;
    try {
     DeleteQuery deleteQuery = new DeleteQueryImpl(MSTOKENS.getTable());
      Criteria criteria = new Criteria(MSTOKENS.getZUIDColumn(), zuid, 0);
      criteria = criteria.and(MSTOKENS.getZSERVICEColumn(), zservice, 0);
      if(aadId != null){
        criteria = criteria.and(MSTOKENS.getAadIdColumn(), aadId, 0);
      }
      deleteQuery.setCriteria(criteria);
     isRemoved = persistenceRemote.delete(deleteQuery) > 0;
    } catch (Exception e) {
      GadgetsLogger.logException(e);
    }
    return isRemoved;
  }
//Office365Tokens

  @Override
  public boolean addSSOTokens(long zuid,String email, String accesstokenGraph,String accesstokenOutlook, String refreshToken, String ipaddress, String zservice, JSONObject details, String accountId) {
    // Inserts one row into the SSO token table and returns true when the add completes. Unlike the
    // MSTOKENS insert, tokens are stored exactly as passed, and the details argument is not
    // written.
    DataObject dataObj = null;
    boolean isAdded = false;
    try {
      long time = new java.util.Date().getTime();
      // Each optional access token and the account id are set only when non-null, leaving the
      // column default otherwise.
      Row deskRow = new Row("Office365Tokens");
      deskRow.set("ZUID", zuid);
      deskRow.set("ENC_EMAIL_ADDRESS", email);
      if(accesstokenGraph!= null){
       deskRow.set("GRAPH_ACCESSTOKEN", accesstokenGraph);
      }
      if(accesstokenOutlook!= null){
        deskRow.set("OUTLOOK_ACCESSTOKEN", accesstokenOutlook);
      }
      if(accountId != null) {
        deskRow.set("AAD_ID", accountId);
      }

      deskRow.set("ENC_REFRESHTOKEN", refreshToken);
      // All four timestamps share one value, so a new row starts with the graph, outlook,
      // last-access and refresh times equal.
      deskRow.set("GRAPH_ACCESSTOKEN_TIME", time);
      deskRow.set("OUTLOOK_ACCESSTOKEN_TIME", time);
      deskRow.set("LAST_ACCESS_TIME", time);
      deskRow.set("REFRESHTOKENTIME", time);
      deskRow.set("IPADDRESS", ipaddress);
      deskRow.set("ZSERVICE", zservice);
      deskRow.set("IPADDRESS", ipaddress);
      dataObj = ConnectionUtil.getPersistenceRemote().constructDataObject();
      dataObj.addRow(deskRow);
      persistenceRemote.add(dataObj);
      isAdded = true;
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isAdded;
  }

  @Override
  public JSONObject getOffice365TokenSSO(long zuid,String email, String outlookService, String zservice) throws Exception {
    // Returns the token fields for one user, email and service from the SSO table. The value of
    // outlookService decides which access-token pair is read. No match or a failure gives an empty
    // JSONObject.
    JSONObject userToken = new JSONObject();
    try {
      SelectQueryImpl query = new SelectQueryImpl(new Table("Office365Tokens"));
      List<Column> selectColumns = new ArrayList<>();
      selectColumns.add(new Column("Office365Tokens","TOKENID"));
      selectColumns.add(new Column("Office365Tokens","ENC_REFRESHTOKEN"));
      // Only the exact string "graph" picks the graph columns; any other value, such as "outlook",
      // picks the outlook columns.
      if(outlookService.equals("graph")) {
        selectColumns.add(new Column("Office365Tokens", "GRAPH_ACCESSTOKEN"));
        selectColumns.add(new Column("Office365Tokens", "GRAPH_ACCESSTOKEN_TIME"));
      }else{
        selectColumns.add(new Column("Office365Tokens","OUTLOOK_ACCESSTOKEN"));
        selectColumns.add(new Column("Office365Tokens","OUTLOOK_ACCESSTOKEN_TIME"));
      }
      selectColumns.add(new Column("Office365Tokens","ENC_EMAIL_ADDRESS"));
      selectColumns.add(new Column("Office365Tokens","AAD_ID"));
      selectColumns.add(new Column("Office365Tokens","DETAILS"));


      query.addSelectColumns(selectColumns);
      Column col = new Column("Office365Tokens", "ZUID");
      Criteria criteria = new Criteria(col, zuid, 0);
      criteria = criteria.and(new Column("Office365Tokens", "ENC_EMAIL_ADDRESS"), email, 0);
      criteria = criteria.and(new Column("Office365Tokens", "ZSERVICE"), zservice, 0);
      query.setCriteria(criteria);
      DataObject dataObj = persistenceRemote.get(query);
      if (!dataObj.isEmpty()) {
        Iterator rows = dataObj.getRows("Office365Tokens");
        // Each row overwrites the same keys in one JSONObject, so if two rows matched, the values
        // from the last row iterated are returned.
        while (rows.hasNext()) {
          Row row = (Row) rows.next();
          userToken.put("refreshToken", row.get("ENC_REFRESHTOKEN"));
          if(outlookService.equals("graph")) {
            userToken.put("accessToken", row.get("GRAPH_ACCESSTOKEN"));
            userToken.put("accessTokenTime", row.get("GRAPH_ACCESSTOKEN_TIME"));
          }else{
            userToken.put("accessToken", row.get("OUTLOOK_ACCESSTOKEN"));
            userToken.put("accessTokenTime", row.get("OUTLOOK_ACCESSTOKEN_TIME"));
          }
          userToken.put("emailId", row.get("ENC_EMAIL_ADDRESS"));
          userToken.put("aad_id", row.get("AAD_ID"));
          // DETAILS is stored as text and parsed into a nested JSONObject. Text that is not valid
          // JSON throws, is caught, and leaves the partly filled object as the result.
          Object details = row.get("DETAILS");
          if(details != null) {
            userToken.put("DETAILS", new JSONObject((String)details));
          }
      }
      }
    } catch (Exception dae) {
      logger.log(java.util.logging.Level.SEVERE, null, dae);
    }
    return userToken;
  }

  @Override
  public JSONArray getOffice365TokenSSO(long zuid, String outlookService, String zservice) throws Exception {
    // Lists every SSO-table token of a user, one JSONObject per row, optionally narrowed to a
    // service. It uses the same graph/outlook column choice as the single-row lookup and returns
    // an empty array when nothing matches.
    JSONArray userTokens = new JSONArray();
    try {
      SelectQueryImpl qry = new SelectQueryImpl(new Table("Office365Tokens"));
      List<Column> selectColumns = new ArrayList<>();
      selectColumns.add(new Column("Office365Tokens","TOKENID"));
      selectColumns.add(new Column("Office365Tokens","ENC_REFRESHTOKEN"));
      if(outlookService.equals("graph")) {
        selectColumns.add(new Column("Office365Tokens", "GRAPH_ACCESSTOKEN"));
        selectColumns.add(new Column("Office365Tokens", "GRAPH_ACCESSTOKEN_TIME"));
      }else{
        selectColumns.add(new Column("Office365Tokens","OUTLOOK_ACCESSTOKEN"));
        selectColumns.add(new Column("Office365Tokens","OUTLOOK_ACCESSTOKEN_TIME"));

      }
      selectColumns.add(new Column("Office365Tokens","ENC_EMAIL_ADDRESS"));
      selectColumns.add(new Column("Office365Tokens","ZSERVICE"));
      selectColumns.add(new Column("Office365Tokens","DETAILS"));

      qry.addSelectColumns(selectColumns);
      Column col = new Column("Office365Tokens", "ZUID");
      Criteria criteria = new Criteria(col, zuid, 0);
      // A null service means no service filter; each entry then carries its own "zservice" so
      // callers can tell rows apart.
      if (zservice != null) {
        criteria = criteria.and(new Column("Office365Tokens", "ZSERVICE"), zservice, 0);
      }
      qry.setCriteria(criteria);
      DataObject dataObject = persistenceRemote.get(qry);
      if (!dataObject.isEmpty()) {
        Iterator rows = dataObject.getRows("Office365Tokens");
        while (rows.hasNext()) {
          Row row = (Row) rows.next();
          // A fresh object per row, unlike the single-row variant, so no row's fields leak into
          // another.
          JSONObject userToken = new JSONObject();
          userToken.put("refreshToken", row.get("ENC_REFRESHTOKEN"));
          if(outlookService.equals("graph")) {
            userToken.put("accessToken", row.get("GRAPH_ACCESSTOKEN"));
            userToken.put("accessTokenTime", row.get("GRAPH_ACCESSTOKEN_TIME"));
          }else{
            userToken.put("accessToken", row.get("OUTLOOK_ACCESSTOKEN"));
            userToken.put("accessTokenTime", row.get("OUTLOOK_ACCESSTOKEN_TIME"));
          }
          userToken.put("emailId", row.get("ENC_EMAIL_ADDRESS"));
          userToken.put("zservice", row.get("ZSERVICE"));

          Object details = row.get("DETAILS");
          if(details != null) {
            userToken.put("DETAILS", new JSONObject((String)row.get("DETAILS")));
          }
          userTokens.put(userToken);
        }
      }
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return userTokens;
  }

  @Override
  public boolean updateSSORow(long zuid,String email, String accesstokenGraph,String accesstokenOutlook, String refreshToken, String zservice, JSONObject details, String accountId) {
    // Rewrites the tokens of the SSO row matching ZUID, email and service; returns true when at
    // least one row changed.
    boolean isUpdated = false;
    try {
      long time = new java.util.Date().getTime();
      UpdateQueryImpl qry = new UpdateQueryImpl("Office365Tokens");
      // The refresh token is always written, so passing null clears it.
      qry.setUpdateColumn("ENC_REFRESHTOKEN", refreshToken);
      // Example: refreshToken null and graph token null takes this branch and writes null into
      // GRAPH_ACCESSTOKEN with a new time. With a non-null refresh token and a null graph token,
      // the graph columns are left untouched.
      if((accesstokenGraph != null)||(refreshToken == null)) {
        qry.setUpdateColumn("GRAPH_ACCESSTOKEN", accesstokenGraph);
        qry.setUpdateColumn("GRAPH_ACCESSTOKEN_TIME", time);
      }
      if((accesstokenOutlook != null) || (refreshToken == null)) {
        qry.setUpdateColumn("OUTLOOK_ACCESSTOKEN", accesstokenOutlook);
        qry.setUpdateColumn("OUTLOOK_ACCESSTOKEN_TIME", time);
      }
      qry.setUpdateColumn("LAST_ACCESS_TIME", time);
      // DETAILS and the account id are changed only when supplied.
      if(details != null){
        qry.setUpdateColumn("DETAILS",details);
      }
      if(accountId != null) {
        qry.setUpdateColumn("AAD_ID", accountId);
      }
      Criteria criteria = new Criteria(new Column("Office365Tokens", "ZUID"), zuid, 0);
      criteria = criteria.and(new Column("Office365Tokens", "ENC_EMAIL_ADDRESS"), email, 0);
      criteria = criteria.and(new Column("Office365Tokens", "ZSERVICE"), zservice, 0);
      qry.setCriteria(criteria);
      int row = ConnectionUtil.getPersistenceRemote().update(qry);
      isUpdated = row > 0;
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isUpdated;
  }

  @Override
  public boolean updateSSOTokensFromRenewal(long zuid, String email, String outlookService, String accessToken, String refreshToken, String zservice, String accountId) {
    // Stores a renewed access token for one service in the SSO row matching ZUID, email and
    // service; returns true when at least one row changed.
    boolean isUpdated = false;
    try {
      long time = new java.util.Date().getTime();
      UpdateQueryImpl qry = new UpdateQueryImpl("Office365Tokens");
      if (refreshToken != null) {
        qry.setUpdateColumn("ENC_REFRESHTOKEN", refreshToken);
      }
      // "graph" and "outlook" each update their own token and time. Any other value writes no
      // access token, and only the refresh token, account id and last-access time change.
      if(outlookService.equals("graph")) {
        qry.setUpdateColumn("GRAPH_ACCESSTOKEN", accessToken);
        qry.setUpdateColumn("GRAPH_ACCESSTOKEN_TIME", time);

      } else if(outlookService.equals("outlook")) {
        qry.setUpdateColumn("OUTLOOK_ACCESSTOKEN", accessToken);
        qry.setUpdateColumn("OUTLOOK_ACCESSTOKEN_TIME", time);
      }
      if (accountId != null) {
        qry.setUpdateColumn("AAD_ID", accountId);
      }
      qry.setUpdateColumn("LAST_ACCESS_TIME", time);
      Criteria criteria = new Criteria(new Column("Office365Tokens", "ZUID"), zuid, 0);
      criteria = criteria.and(new Column("Office365Tokens", "ENC_EMAIL_ADDRESS"), email, 0);
      criteria = criteria.and(new Column("Office365Tokens", "ZSERVICE"), zservice, 0);

      qry.setCriteria(criteria);
      int row = ConnectionUtil.getPersistenceRemote().update(qry);
      isUpdated = row > 0;
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isUpdated;
  }

  @Override
  public boolean updateOffice365UserDetails(long zuid, String email,  String zservice, boolean isSSOUser, JSONObject details) {
    // Replaces DETAILS on the row matching ZUID, email and service, in the SSO table when
    // isSSOUser is true and otherwise in the NonSSO table.
    boolean isUpdated = false;
    try {
      String table = isSSOUser ? "Office365Tokens" : "Office365TokensNonSSO";
      UpdateQueryImpl qry = new UpdateQueryImpl(table);
      qry.setUpdateColumn("DETAILS", details);
      Criteria criteria = new Criteria(new Column(table, "ZUID"), zuid, 0);
      criteria = criteria.and(new Column(table, "ENC_EMAIL_ADDRESS"), email, 0);
      criteria = criteria.and(new Column(table, "ZSERVICE"), zservice, 0);
      qry.setCriteria(criteria);
      int row = ConnectionUtil.getPersistenceRemote().update(qry);
      isUpdated = row > 0;
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isUpdated;
  }

  public JSONObject checkSSOUserForConnector(String email, String zservice) throws Exception {
    JSONObject userToken = new JSONObject();
    // Looks up an SSO-table row by email and service alone, with no ZUID filter, and returns only
    // its refresh token. With no match the object is empty; with several matches the last row's
    // token wins.
    try {
      SelectQueryImpl query = new SelectQueryImpl(new Table("Office365Tokens"));
      query.addSelectColumn(new Column("Office365Tokens", "*"));
      Column col = new Column("Office365Tokens", "ZSERVICE");
      Criteria criteria = new Criteria(col, zservice, 0);
      criteria = criteria.and(new Column("Office365Tokens", "ENC_EMAIL_ADDRESS"), email, 0);
      query.setCriteria(criteria);
      DataObject dataObj = persistenceRemote.get(query);
      if (!dataObj.isEmpty()) {
        Iterator rows = dataObj.getRows("Office365Tokens");
        while (rows.hasNext()) {
          Row row = (Row) rows.next();
          userToken.put("refreshToken", row.get("ENC_REFRESHTOKEN"));
        }
      }
    } catch (Exception dae) {
      logger.log(java.util.logging.Level.SEVERE, null, dae);
    }
    return userToken;
  }

  public boolean removeOffice365TokenSSOAdmin(long tokenId) throws Exception {
    boolean isRemoved = false;
    // Deletes the SSO-table row with this TOKENID through Persistence.delete(Criteria). True means
    // only that no exception was thrown, not that a row existed.
    try {
      Column col = new Column("Office365Tokens", "TOKENID");
    Criteria criteria = new Criteria(col, tokenId, 0);
    persistenceRemote.delete(criteria);
      isRemoved = true;
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isRemoved;
  }

  @Override
  public boolean addOffice365ConnectorTokens(String email,String userId,long zuid, String accesstoken, String refreshToken, String zservice) {
    // Inserts one connector-token row, with first and last access times equal and tokens stored as
    // passed; true when the add completes.
    DataObject dataObj = null;
    boolean isAdded = false;
    try {
      long time = new java.util.Date().getTime();
      Row deskRow = new Row("Office365ConnectorTokens");
      deskRow.set("ENC_EMAIL", email);
      deskRow.set("ENC_USEROBJID", userId);
      deskRow.set("ZUID",zuid);
      deskRow.set("ENC_ACCESSTOKEN", accesstoken);
      deskRow.set("LASTACCESSTIME", time);
      deskRow.set("ENC_REFRESHTOKEN", refreshToken);
      deskRow.set("FIRSTACCESSTIME", time);
      deskRow.set("ZSERVICE", zservice);
      dataObj = ConnectionUtil.getPersistenceRemote().constructDataObject();
      dataObj.addRow(deskRow);
      persistenceRemote.add(dataObj);
      isAdded = true;
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isAdded;
  }

  @Override
  public JSONObject getOffice365ConnectorTokens(String email, String userId, String zservice) throws Exception {
    // Returns a connector-token row as JSON, found by user object id or email within a service; it
    // is empty when nothing matches.
    JSONObject userToken = new JSONObject();
    try {
      SelectQueryImpl query = new SelectQueryImpl(new Table("Office365ConnectorTokens"));
      query.addSelectColumn(new Column("Office365ConnectorTokens", "*"));
      Column col = null;
      Criteria criteria = null;
      // When both ids are given, the user object id is used and the email is ignored.
      if(userId != null && email == null){
         col = new Column("Office365ConnectorTokens", "ENC_USEROBJID");
         criteria = new Criteria(col, userId, 0);
      }else if(userId == null && email != null){
         col = new Column("Office365ConnectorTokens", "ENC_EMAIL");
         criteria = new Criteria(col, email, 0);
      }else if(userId != null && email != null){
        col = new Column("Office365ConnectorTokens", "ENC_USEROBJID");
        criteria = new Criteria(col, userId, 0);
      }
      criteria = criteria.and(new Column("Office365ConnectorTokens", "ZSERVICE"), zservice, 0);
      query.setCriteria(criteria);
      DataObject dataObj = persistenceRemote.get(query);
      if (!dataObj.isEmpty()) {
        Iterator rows = dataObj.getRows("Office365ConnectorTokens");
        while (rows.hasNext()) {
          Row row = (Row) rows.next();
          // Each matching row replaces the result, so the last row iterated is returned.
          userToken = row.getAsJSON();
        }
      }
    } catch (Exception dae) {
      logger.log(java.util.logging.Level.SEVERE, null, dae);
    }
    return userToken;
  }

  @Override
  public boolean updateOffice365ConnectorToken(String email, String accessToken, String refreshToken, String zservice) throws Exception {
    // Overwrites both tokens and the last-access time on connector rows matching email and
    // service. It returns true once the update runs without an exception, even if no row matched.
    boolean isUpdated = false;
    try {
      long time = new java.util.Date().getTime();
      UpdateQueryImpl qry = new UpdateQueryImpl("Office365ConnectorTokens");
      qry.setUpdateColumn("ENC_REFRESHTOKEN",refreshToken);
      qry.setUpdateColumn("ENC_ACCESSTOKEN",accessToken);
      qry.setUpdateColumn("LASTACCESSTIME", time);
      Criteria criteria = new Criteria(new Column("Office365ConnectorTokens","ENC_EMAIL"),email,0);
      criteria = criteria.and(new Column("Office365ConnectorTokens","ZSERVICE"), zservice, 0);
      qry.setCriteria(criteria);
      ConnectionUtil.getPersistenceRemote().update(qry);
      isUpdated = true;
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isUpdated;
  }

  @Override
  public boolean removeOffice365ConnectorToken(String zuid, String email, String zservice) throws Exception {
    // Deletes connector rows matching email, service and ZUID; true once the delete runs without
    // an exception, whether or not anything matched.
    boolean isRemoved = false;
    try {
      Column col = new Column("Office365ConnectorTokens", "ENC_EMAIL");
      Criteria criteria = new Criteria(col, email, 0);
      criteria = criteria.and(new Column("Office365ConnectorTokens","ZSERVICE"), zservice, 0);
      criteria = criteria.and(new Column("Office365ConnectorTokens","ZUID"), zuid, 0);
      persistenceRemote.delete(criteria);
      isRemoved = true;
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isRemoved;
  }
  //Office365TokensNonSSO

  @Override
  public boolean addNonSSOTokens(long zuid,String email, String accesstokenGraph,String accesstokenOutlook, String refreshToken, String grantedScopes, String requestedScopes, String ipaddress, String zservice, JSONObject details, String accountId) throws Exception {
    // Inserts one NonSSO token row with granted and requested scopes; true when the add completes.
    // Access tokens and account id are optional, as in the SSO insert, but DETAILS is set from the
    // argument as given.
    DataObject dataObj = null;
    boolean isAdded = false;
    try {
      long time = new java.util.Date().getTime();
      Row deskRow = new Row("Office365TokensNonSSO");
      deskRow.set("ZUID", zuid);
      if(accesstokenGraph!= null){
        deskRow.set("GRAPH_ACCESSTOKEN", accesstokenGraph);
      }
      if(accesstokenOutlook!= null){
        deskRow.set("OUTLOOK_ACCESSTOKEN", accesstokenOutlook);
      }
      if(accountId != null) {
        deskRow.set("AAD_ID", accountId);
      }
      // The refresh token and all timestamps are written unconditionally, the timestamps sharing
      // one value.
      deskRow.set("ENC_REFRESHTOKEN", refreshToken);
      deskRow.set("GRAPH_ACCESSTOKEN_TIME", time);
      deskRow.set("OUTLOOK_ACCESSTOKEN_TIME", time);
      deskRow.set("LAST_ACCESS_TIME", time);
      deskRow.set("IPADDRESS", ipaddress);
      deskRow.set("GRANTEDSCOPES", grantedScopes);
      deskRow.set("REQUESTEDSCOPES", requestedScopes);
      deskRow.set("ZSERVICE", zservice);
      deskRow.set("ENC_EMAIL_ADDRESS", email);
      deskRow.set("REFRESHTOKENTIME", time);
      deskRow.set("IPADDRESS", ipaddress);
      deskRow.set("DETAILS",details);
      dataObj = ConnectionUtil.getPersistenceRemote().constructDataObject();
      dataObj.addRow(deskRow);
      persistenceRemote.add(dataObj);
      isAdded = true;
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isAdded;
  }

  @Override
  public JSONObject getOffice365TokenNonSSO(long zuid, String email, String outlookService, String zservice) throws Exception {
    // Returns token fields and scopes for one user, email and service from the NonSSO table. It
    // uses the same graph/outlook column choice as the SSO lookup, and gives an empty object on no
    // match or failure.
    JSONObject userToken = new JSONObject();
    try {
      SelectQueryImpl qry = new SelectQueryImpl(new Table("Office365TokensNonSSO"));
      List<Column> selectColumns = new ArrayList<>();
      selectColumns.add(new Column("Office365TokensNonSSO","TOKENID"));
      selectColumns.add(new Column("Office365TokensNonSSO","ENC_REFRESHTOKEN"));
      if(outlookService.equals("graph")) {
      selectColumns.add(new Column("Office365TokensNonSSO", "GRAPH_ACCESSTOKEN"));
      selectColumns.add(new Column("Office365TokensNonSSO", "GRAPH_ACCESSTOKEN_TIME"));
      }else{
        selectColumns.add(new Column("Office365TokensNonSSO","OUTLOOK_ACCESSTOKEN"));
        selectColumns.add(new Column("Office365TokensNonSSO","OUTLOOK_ACCESSTOKEN_TIME"));
      }
      selectColumns.add(new Column("Office365TokensNonSSO","GRANTEDSCOPES"));
      selectColumns.add(new Column("Office365TokensNonSSO","REQUESTEDSCOPES"));
      selectColumns.add(new Column("Office365TokensNonSSO","ENC_EMAIL_ADDRESS"));
      selectColumns.add(new Column("Office365TokensNonSSO","AAD_ID"));
      selectColumns.add(new Column("Office365TokensNonSSO","DETAILS"));

      qry.addSelectColumns(selectColumns);
      Column col = new Column("Office365TokensNonSSO", "ZUID");
      Criteria criteria = new Criteria(col, zuid, 0);
      criteria = criteria.and(new Column("Office365TokensNonSSO", "ZSERVICE"), zservice, 0);
      criteria = criteria.and(new Column("Office365TokensNonSSO", "ENC_EMAIL_ADDRESS"), email, 0);
      qry.setCriteria(criteria);
      DataObject dataObject = persistenceRemote.get(qry);
      if (!dataObject.isEmpty()) {
        Iterator rows = dataObject.getRows("Office365TokensNonSSO");
        // Keys are overwritten per row, so with several matches the last row's values are
        // returned.
        while (rows.hasNext()) {
          Row row = (Row) rows.next();
          userToken.put("refreshToken", row.get("ENC_REFRESHTOKEN"));
          if(outlookService.equals("graph")) {
          userToken.put("accessToken", row.get("GRAPH_ACCESSTOKEN"));
          userToken.put("accessTokenTime", row.get("GRAPH_ACCESSTOKEN_TIME"));
          }else{
            userToken.put("accessToken", row.get("OUTLOOK_ACCESSTOKEN"));
            userToken.put("accessTokenTime", row.get("OUTLOOK_ACCESSTOKEN_TIME"));
          }
          userToken.put("grantedScopes", row.get("GRANTEDSCOPES"));
          userToken.put("requestedScopes", row.get("REQUESTEDSCOPES"));
          userToken.put("emailId", row.get("ENC_EMAIL_ADDRESS"));
          userToken.put("aad_id", row.get("AAD_ID"));
          Object details = row.get("DETAILS");
          if(details != null) {
            userToken.put("DETAILS",new JSONObject( (String) row.get("DETAILS")));
          }
        }
      }
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return userToken;
  }

  @Override
  public JSONArray getOffice365TokensNonSSO(long zuid, String outlookService, String zservice) throws Exception {
    // Lists every NonSSO token of a user, one object per row, including service, scopes and
    // account id. It returns an empty array when nothing matches.
    JSONArray userTokens = new JSONArray();
    try {
      SelectQueryImpl qry = new SelectQueryImpl(new Table("Office365TokensNonSSO"));
      List<Column> selectColumns = new ArrayList<>();
      selectColumns.add(new Column("Office365TokensNonSSO","TOKENID"));
      selectColumns.add(new Column("Office365TokensNonSSO","ENC_REFRESHTOKEN"));
      if(outlookService.equals("graph")) {
        selectColumns.add(new Column("Office365TokensNonSSO", "GRAPH_ACCESSTOKEN"));
        selectColumns.add(new Column("Office365TokensNonSSO", "GRAPH_ACCESSTOKEN_TIME"));
      }else{
        selectColumns.add(new Column("Office365TokensNonSSO","OUTLOOK_ACCESSTOKEN"));
        selectColumns.add(new Column("Office365TokensNonSSO","OUTLOOK_ACCESSTOKEN_TIME"));
      }
      selectColumns.add(new Column("Office365TokensNonSSO","GRANTEDSCOPES"));
      selectColumns.add(new Column("Office365TokensNonSSO","REQUESTEDSCOPES"));
      selectColumns.add(new Column("Office365TokensNonSSO","ENC_EMAIL_ADDRESS"));
      selectColumns.add(new Column("Office365TokensNonSSO","ZSERVICE"));
      selectColumns.add(new Column("Office365TokensNonSSO","AAD_ID"));
      selectColumns.add(new Column("Office365TokensNonSSO","DETAILS"));

      qry.addSelectColumns(selectColumns);
      Column col = new Column("Office365TokensNonSSO", "ZUID");
      Criteria criteria = new Criteria(col, zuid, 0);
      // A null service lists tokens of all services for the ZUID.
      if (zservice != null) {
        criteria = criteria.and(new Column("Office365TokensNonSSO", "ZSERVICE"), zservice, 0);
      }
      qry.setCriteria(criteria);
      DataObject dataObject = persistenceRemote.get(qry);
      if (!dataObject.isEmpty()) {
        Iterator rows = dataObject.getRows("Office365TokensNonSSO");
        while (rows.hasNext()) {
          Row row = (Row) rows.next();
          JSONObject userToken = new JSONObject();
          userToken.put("refreshToken", row.get("ENC_REFRESHTOKEN"));
          if(outlookService.equals("graph")) {
            userToken.put("accessToken", row.get("GRAPH_ACCESSTOKEN"));
            userToken.put("accessTokenTime", row.get("GRAPH_ACCESSTOKEN_TIME"));
          }else{
            userToken.put("accessToken", row.get("OUTLOOK_ACCESSTOKEN"));
            userToken.put("accessTokenTime", row.get("OUTLOOK_ACCESSTOKEN_TIME"));
          }
          userToken.put("grantedScopes", row.get("GRANTEDSCOPES"));
          userToken.put("requestedScopes", row.get("REQUESTEDSCOPES"));
          userToken.put("emailId", row.get("ENC_EMAIL_ADDRESS"));
          userToken.put("zservice", row.get("ZSERVICE"));
          userToken.put("aad_id", row.get("AAD_ID"));
          Object details = row.get("DETAILS");
          if(details != null) {
            userToken.put("DETAILS", new JSONObject((String) row.get("DETAILS")));
          }
          userTokens.put(userToken);
        }
      }
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return userTokens;
  }

  @Override
  public boolean updateNonSSORow(long zuid,String email, String accesstokenGraph,String accesstokenOutlook, String refreshToken, String grantedScopes, String requestedScopes, String zservice, JSONObject details, String accountId) {
    // Rewrites the NonSSO row matching ZUID, service and email with the given tokens and scopes;
    // true when at least one row changed.
    boolean isAdded = false;
    try {

      long time = new java.util.Date().getTime();
      UpdateQueryImpl qry = new UpdateQueryImpl("Office365TokensNonSSO");
      // The graph token and its time are always written, so a null graph token clears the stored
      // one.
      qry.setUpdateColumn("GRAPH_ACCESSTOKEN", accesstokenGraph);
      // The outlook token and its time change only when a new outlook token is given.
      if(accesstokenOutlook != null) {
      qry.setUpdateColumn("OUTLOOK_ACCESSTOKEN", accesstokenOutlook);
        qry.setUpdateColumn("OUTLOOK_ACCESSTOKEN_TIME", time);
      }
      qry.setUpdateColumn("GRAPH_ACCESSTOKEN_TIME", time);
      qry.setUpdateColumn("LAST_ACCESS_TIME", time);
      // Refresh token, granted and requested scopes are written unconditionally; null values
      // replace stored ones.
      qry.setUpdateColumn("ENC_REFRESHTOKEN", refreshToken);
      qry.setUpdateColumn("GRANTEDSCOPES", grantedScopes);
      qry.setUpdateColumn("REQUESTEDSCOPES", requestedScopes);
      if(details != null) {
        qry.setUpdateColumn("DETAILS", details);
      }
      if(accountId != null) {
        qry.setUpdateColumn("AAD_ID", accountId);
      }
      Criteria criteria = new Criteria(new Column("Office365TokensNonSSO", "ZUID"), zuid, 0);
      criteria = criteria.and(new Column("Office365TokensNonSSO", "ZSERVICE"), zservice, 0);
      criteria = criteria.and(new Column("Office365TokensNonSSO", "ENC_EMAIL_ADDRESS"), email, 0);
      qry.setCriteria(criteria);
      int row = ConnectionUtil.getPersistenceRemote().update(qry);
      isAdded = row > 0;
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isAdded;
  }

  @Override
  public boolean updateNonSSOTokensFromRenewal(long zuid, String email, String outlookService, String accessToken, String refreshToken, String zservice, String accountId) {
    // NonSSO counterpart of the SSO renewal: only the named service's access token changes, and
    // the refresh token only when non-null. Values other than "graph" or "outlook" update just the
    // account id and last-access time.
    boolean isAdded = false;
    try {
      long time = new java.util.Date().getTime();
      UpdateQueryImpl qry = new UpdateQueryImpl("Office365TokensNonSSO");
      if (refreshToken != null) {
        qry.setUpdateColumn("ENC_REFRESHTOKEN", refreshToken);
      }
      if(outlookService.equals("graph")) {
        qry.setUpdateColumn("GRAPH_ACCESSTOKEN", accessToken);
        qry.setUpdateColumn("GRAPH_ACCESSTOKEN_TIME", time);
      } else if(outlookService.equals("outlook")) {
        qry.setUpdateColumn("OUTLOOK_ACCESSTOKEN", accessToken);
        qry.setUpdateColumn("OUTLOOK_ACCESSTOKEN_TIME", time);
      }
      if (accountId != null) {
        qry.setUpdateColumn("AAD_ID", accountId);
      }
      qry.setUpdateColumn("LAST_ACCESS_TIME", time);
      Criteria criteria = new Criteria(new Column("Office365TokensNonSSO", "ZUID"), zuid, 0);
      criteria = criteria.and(new Column("Office365TokensNonSSO", "ZSERVICE"), zservice, 0);
      criteria = criteria.and(new Column("Office365TokensNonSSO", "ENC_EMAIL_ADDRESS"), email, 0);
      qry.setCriteria(criteria);
      int row = ConnectionUtil.getPersistenceRemote().update(qry);
      isAdded = row > 0;
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isAdded;
  }

  @Override
  public boolean updateNonSSOScope(long zuid,String email, String zservice, String requestedScopes) {
    // Replaces only the requested scopes on the NonSSO row matching ZUID, service and email; true
    // when at least one row changed.
    boolean isUpdated = false;
    try {
      UpdateQueryImpl qry = new UpdateQueryImpl("Office365TokensNonSSO");
      qry.setUpdateColumn("REQUESTEDSCOPES",requestedScopes);
      Criteria criteria = new Criteria(new Column("Office365TokensNonSSO", "ZUID"), zuid, 0);
      criteria = criteria.and(new Column("Office365TokensNonSSO","ZSERVICE"), zservice, 0);
      criteria = criteria.and(new Column("Office365TokensNonSSO","ENC_EMAIL_ADDRESS"), email, 0);
     qry.setCriteria(criteria);
      int row = ConnectionUtil.getPersistenceRemote().update(qry);
      isUpdated = row > 0;
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isUpdated;
  }

  /**
   * Deletes every row of the named table whose given column equals the value. True means the
   * delete ran without an exception, not that rows were removed.
   */
  public boolean removeTokens(String tableName, String key, String value) throws Exception {

    boolean isremoved = false;
    try {


      // The value is passed as a String, so numeric columns are compared against the text form the
      // caller supplies.
      Criteria criteria = new Criteria(new Column(tableName, key), value, 0);
      persistenceRemote.delete(criteria);

      isremoved = true;

    } catch (Exception e) {

      logger.log(java.util.logging.Level.SEVERE, "Exception", e);

    }

    return isremoved;
  }

  /**
   * For each requested ZUID that has a bot user-token row in the service, builds its account id,
   * parsed details and, when a team mapping row exists, the "id" from the mapping details as
   * conversationId. It returns null when nothing matches or on any failure.
   */
  @Override
  public HashMap<Long, JSONObject> getMSTeamsJoinedRecords( String zservice, JSONArray criteriaZuids){

    HashMap<Long, JSONObject> data = null;
    try {
      SelectQueryImpl query = new SelectQueryImpl(new Table("Office365BotUserTokens"));
      Column zuidColumn = new Column("Office365BotUserTokens", "ZUID");
      Criteria criteria = new Criteria(new Column("Office365BotUserTokens", "ZSERVICE"), zservice, 0);
      // ORs the ZUID matches, so the query fetches all requested users at once; an empty array
      // makes the helper throw, which is caught here and gives null.
      criteria = criteria.and(getZohoAccessTokenByMsUserIdCriteria(zuidColumn,criteriaZuids));
      // Joins the mapping table on both ZUID and ZSERVICE so that a user's mapping comes back in
      // the same DataObject.
      Join join = new Join("Office365BotUserTokens", "Office365BotTeamMapping", new String[] {"ZUID", "ZSERVICE"}, new String[] {"ZUID", "ZSERVICE"}, 1);
      query.addSelectColumn(new Column(null,"*"));
      query.addJoin(join);
      query.setCriteria(criteria);
      DataObject dataObject = persistenceRemote.get(query);
      if(dataObject != null && !dataObject.isEmpty()){
        data = new HashMap<>();
        // Results follow the order of the input array, and ZUIDs with no token row are simply left
        // out of the map.
        for (int i = 0; i < criteriaZuids.length(); i++) {
          long zuid = criteriaZuids.getLong(i);
          // Rows are picked out of the already fetched DataObject in memory, so no further queries
          // run per ZUID.
          Row userToken = dataObject.getRow("Office365BotUserTokens", new Criteria(zuidColumn, zuid, 0));
          if(userToken != null){
            JSONObject job = new JSONObject();
            job.put("id", (String) userToken.get("AAD_ID"));
            job.put("details", new JSONObject ((String) userToken.get("ENC_DETAILS")));
            Row teamMapping = dataObject.getRow("Office365BotTeamMapping", new Criteria(zuidColumn, zuid, 0));
            if(teamMapping != null){
              // Mapping details are stored as JSON text; a missing "id" key throws JSONException,
              // which ends the whole method with null.
              JSONObject teamDetails = new JSONObject((String)teamMapping.get("ENC_TEAMDETAILS"));
              job.put("conversationId", teamDetails.getString("id"));
            }
            data.put(zuid,job);
          }
        }
      }
    }catch (Exception e){
      GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
    }
    return data;
  }

  // OR-combines an equality match on the given column for every ZUID in the array
  Criteria getZohoAccessTokenByMsUserIdCriteria(Column zuid, JSONArray criteriaZuids){

    // The first ZUID seeds the criteria and each later one is OR-ed on. Example: [5, 7, 9] gives
    // ZUID=5 OR ZUID=7 OR ZUID=9. An empty array throws JSONException at index 0.
    Criteria criteria = new Criteria(zuid, criteriaZuids.getLong(0), 0);
    for (int i = 1; i < criteriaZuids.length(); i++) {
      criteria = criteria.or(zuid, criteriaZuids.getLong(i), 0);
    }
    return criteria;
  }

  @Override
  public JSONArray getOutlookUserIdByZuid(long zuid, String zservice) {

    // Lists the add-in user ids for a user's "outlook" add-in rows in one service, each wrapped as
    // {"ENC_MSUSERID": value}. It is empty when nothing matches or the query fails.
    JSONArray msUserIds = new JSONArray();
    try {
      SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("Office365AddinTokens"));

      selectQuery.addSelectColumn(new Column("Office365AddinTokens","TOKENID"));
      selectQuery.addSelectColumn(new Column("Office365AddinTokens","ENC_MSUSERID"));
      Criteria criteria = new Criteria(new Column("Office365AddinTokens","ZUID"), zuid, 0);
      criteria = criteria.and(new Criteria(new Column("Office365AddinTokens","ZSERVICE"), zservice, 0));
      // Only rows with ADDINTYPE "outlook" are considered.
      criteria = criteria.and(new Criteria(new Column("Office365AddinTokens","ADDINTYPE"), "outlook", 0));
      // Both token columns are compared against null with comparator 1, in addition to the user,
      // service and type filters.
      criteria = criteria.and(new Criteria(new Column("Office365AddinTokens","ENC_REFRESHTOKEN"), null, 1));
      criteria = criteria.and(new Criteria(new Column("Office365AddinTokens","ENC_ACCESSTOKEN"), null, 1));
      selectQuery.setCriteria(criteria);

      DataObject data = persistenceRemote.get(selectQuery);
      if (!data.isEmpty()) {
        Iterator rows = data.getRows("Office365AddinTokens");
        while(rows.hasNext()) {
          Row row = (Row) rows.next();
          JSONObject msUserId = new JSONObject();
          msUserId.put("ENC_MSUSERID", row.get("ENC_MSUSERID"));
          msUserIds.put(msUserId);
        }
      }
    } catch(Exception e) {
      logger.log(Level.SEVERE, "Exception", e);
    }
    return msUserIds;
  }

  @Override
  public JSONArray getOutlookUserIdBySyncTokenZuid(long zuid, String msUserId, String zservice) {



    SelectQueryImpl leftQuery = new SelectQueryImpl(new Table("Office365AddinTokens"));

    leftQuery.addSelectColumn(new Column("Office365AddinTokens", "TOKENID"));
    leftQuery.addSelectColumn(new Column("Office365AddinTokens", "ZUID"));
    leftQuery.addSelectColumn(new Column("Office365AddinTokens", "ENC_MSUSERID"));
    leftQuery.addSelectColumn(new Column("Office365AddinTokens", "FIRSTACCESSTIME"));
    leftQuery.addSelectColumn(new Column("Office365AddinTokens", "ENC_REFRESHTOKEN"));
    leftQuery.addSelectColumn(new Column("Office365AddinTokens", "DETAILS"));

    Criteria criteria = new Criteria(new Column("Office365AddinTokens", "ZUID"), zuid, 0);
    criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ZSERVICE"), zservice, 0));
    criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ADDINTYPE"), "outlook", 0));
    leftQuery.setCriteria(criteria);

    SelectQueryImpl rightQuery = new SelectQueryImpl(new Table("Office365AddinTokens"));

    rightQuery.addSelectColumn(new Column("Office365AddinTokens", "TOKENID"));
    rightQuery.addSelectColumn(new Column("Office365AddinTokens", "ZUID"));
    rightQuery.addSelectColumn(new Column("Office365AddinTokens", "ENC_MSUSERID"));
    rightQuery.addSelectColumn(new Column("Office365AddinTokens", "FIRSTACCESSTIME"));
    rightQuery.addSelectColumn(new Column("Office365AddinTokens", "ENC_REFRESHTOKEN"));
    rightQuery.addSelectColumn(new Column("Office365AddinTokens", "DETAILS"));

    Criteria rightCriteria = new Criteria(new Column("Office365AddinTokens", "ENC_MSUSERID"), msUserId, 0);
    rightCriteria = rightCriteria.and(new Criteria(new Column("Office365AddinTokens", "ZSERVICE"), zservice, 0));
    rightCriteria = rightCriteria.and(new Criteria(new Column("Office365AddinTokens", "ADDINTYPE"), "outlook", 0));
    rightQuery.setCriteria(rightCriteria);

    // Both sides select the same six columns in the same order, which a UNION needs for its result
    // columns to line up.
    UnionQueryImpl impl = new UnionQueryImpl(leftQuery, rightQuery, false);
    Connection connection = null;
    DataSet ds = null;
    try {

      // This is the only method here that bypasses Persistence, so it must release the connection
      // and data set itself.
      connection = RelationalAPI.getInstance().getConnection();
      ds = RelationalAPI.getInstance().executeQuery(impl,connection);
      JSONArray jar = new JSONArray();
      while (ds.next())
      {
        JSONObject job = new JSONObject();
        job.put("tokenId", ds.getValue("TOKENID"));
        job.put("msUserId", ds.getValue("ENC_MSUSERID"));
        job.put("zuid", ds.getValue("ZUID"));
        job.put("time", ds.getValue("FIRSTACCESSTIME"));
        job.put("refreshToken", ds.getValue("ENC_REFRESHTOKEN"));
        // The DETAILS column is returned under the key "vcode".
        job.put("vcode", ds.getValue("DETAILS"));
        jar.put(job);
      }
      return jar;
    } catch (SQLException | QueryConstructionException e) {
      GadgetsLogger.logException(e);
    } finally {
      try {
        if (ds != null) {
          ds.close();
        }
        if (connection != null) {
          connection.close();
        }
      } catch (SQLException e){
        GadgetsLogger.logException(e);
      }
    }
    // Reached only after a caught SQL or query-construction failure; the success path returns from
    // inside the try.
    return null;
  }

  @Override
  public boolean removeOffice365TokenNONSSObyAadId(String zuid, String zservice, String aadId) {
    // Deletes NonSSO rows for a user and service, or only the given account when aadId is set;
    // true when at least one row was removed.
    boolean isRemoved = false;
    try {
      DeleteQuery deleteQuery = new DeleteQueryImpl("Office365TokensNonSSO");
      Column col = new Column("Office365TokensNonSSO", "ZUID");
      // ZUID arrives as a String and is parsed here, so a non-numeric value throws
      // NumberFormatException, is caught, and gives false.
      Criteria criteria = new Criteria(col, Long.parseLong(zuid), 0);
      criteria = criteria.and(new Column("Office365TokensNonSSO", "ZSERVICE"), zservice, 0);
      if (aadId != null) {
        criteria = criteria.and(new Column("Office365TokensNonSSO", "AAD_ID"), aadId, 0);
      }
      deleteQuery.setCriteria(criteria);
      isRemoved = persistenceRemote.delete(deleteQuery) > 0;
    } catch (Exception e) {
      GadgetsLogger.logException(e);
    }
    return isRemoved;
  }

  @Override
  public JSONObject getOffice365TokenNONSSObyAadId(String zuid, String zservice, String aadId) {

    // Returns graph token fields, scopes and details of the first NonSSO row for a user and
    // service (and account when given). Unlike the email-keyed lookups it returns null, not an
    // empty object, when nothing matches.
    JSONObject userToken = null;
    try {
      SelectQueryImpl qry = new SelectQueryImpl(new Table("Office365TokensNonSSO"));
      List<Column> selectColumns = new ArrayList<>();
      selectColumns.add(new Column("Office365TokensNonSSO","TOKENID"));
      selectColumns.add(new Column("Office365TokensNonSSO","ENC_REFRESHTOKEN"));
      selectColumns.add(new Column("Office365TokensNonSSO", "GRAPH_ACCESSTOKEN"));
      selectColumns.add(new Column("Office365TokensNonSSO", "GRAPH_ACCESSTOKEN_TIME"));
      selectColumns.add(new Column("Office365TokensNonSSO","GRANTEDSCOPES"));
      selectColumns.add(new Column("Office365TokensNonSSO","REQUESTEDSCOPES"));
      selectColumns.add(new Column("Office365TokensNonSSO","ENC_EMAIL_ADDRESS"));
      selectColumns.add(new Column("Office365TokensNonSSO","AAD_ID"));
      selectColumns.add(new Column("Office365TokensNonSSO","DETAILS"));
      qry.addSelectColumns(selectColumns);
      Column col = new Column("Office365TokensNonSSO", "ZUID");
      Criteria criteria = new Criteria(col, zuid, 0);
      criteria = criteria.and((new Column("Office365TokensNonSSO", "ZSERVICE")), zservice, 0);
      if(aadId != null) {
        criteria = criteria.and((new Column("Office365TokensNonSSO", "AAD_ID")), aadId, 0);
      }
      qry.setCriteria(criteria);
      DataObject dataObject = persistenceRemote.get(qry);
      if (!dataObject.isEmpty()) {
        // Only the first row is read, so without an aadId one arbitrary account's token is
        // returned when the user has several.
        Row row = dataObject.getFirstRow("Office365TokensNonSSO");
          userToken = new JSONObject();
          userToken.put("refreshToken", row.get("ENC_REFRESHTOKEN"));
          userToken.put("accessToken", row.get("GRAPH_ACCESSTOKEN"));
          userToken.put("accessTokenTime", row.get("GRAPH_ACCESSTOKEN_TIME"));
          userToken.put("grantedScopes", row.get("GRANTEDSCOPES"));
          userToken.put("requestedScopes", row.get("REQUESTEDSCOPES"));
          userToken.put("emailId", row.get("ENC_EMAIL_ADDRESS"));
          userToken.put("aad_id", row.get("AAD_ID"));
          Object details = row.get("DETAILS");
          if(details != null) {
            userToken.put("DETAILS", new JSONObject((String) row.get("DETAILS")));
          }
        }
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return userToken;
  }

  @Override
  public JSONObject getOffice365TokenSSObyAadId(String zuid, String zservice, String aadId) {
    // SSO-table counterpart of the previous lookup: graph token fields of the first matching row,
    // or null on no match or failure.
    JSONObject userToken = null;
    try {
      SelectQueryImpl query = new SelectQueryImpl(new Table("Office365Tokens"));
      List<Column> selectColumns = new ArrayList<>();
      selectColumns.add(new Column("Office365Tokens","TOKENID"));
      selectColumns.add(new Column("Office365Tokens","ENC_REFRESHTOKEN"));
      selectColumns.add(new Column("Office365Tokens", "GRAPH_ACCESSTOKEN"));
      selectColumns.add(new Column("Office365Tokens", "GRAPH_ACCESSTOKEN_TIME"));
      selectColumns.add(new Column("Office365Tokens","ENC_EMAIL_ADDRESS"));
      selectColumns.add(new Column("Office365Tokens","AAD_ID"));
      selectColumns.add(new Column("Office365Tokens","DETAILS"));
      query.addSelectColumns(selectColumns);
      Column col = new Column("Office365Tokens", "ZUID");
      Criteria criteria = new Criteria(col, zuid, 0);
      criteria = criteria.and(new Column("Office365Tokens", "ZSERVICE"), zservice, 0);
      if(aadId != null) {
        criteria = criteria.and(new Column("Office365Tokens", "AAD_ID"), aadId, 0);
      }
      query.setCriteria(criteria);
      DataObject dataObj = persistenceRemote.get(query);
      if(!dataObj.isEmpty()) {
        Row row = dataObj.getFirstRow("Office365Tokens");
        userToken = new JSONObject();
        userToken.put("refreshToken", row.get("ENC_REFRESHTOKEN"));
        userToken.put("accessToken", row.get("GRAPH_ACCESSTOKEN"));
        userToken.put("accessTokenTime", row.get("GRAPH_ACCESSTOKEN_TIME"));
        userToken.put("emailId", row.get("ENC_EMAIL_ADDRESS"));
        userToken.put("aad_id", row.get("AAD_ID"));
        Object details = row.get("DETAILS");
        if(details != null) {
          userToken.put("DETAILS", new JSONObject((String) details));

        }
      }
    } catch (Exception dae) {
      logger.log(java.util.logging.Level.SEVERE, null, dae);
    }
    return userToken;
  }

  @Override
  public JSONObject getOffice365ServiceAppAccessToken(String orgId, String zservice, String service) {

    // Returns a service-app token row as JSON, found by service and AUTH_STATE (the orgId).
    // Reading it may also touch the row's last-access time.
    JSONObject tokens = new JSONObject();
    try {
      SelectQueryImpl query = new SelectQueryImpl(new Table("Office365ServiceAppTokens"));
      query.addSelectColumn(new Column("Office365ServiceAppTokens", "*"));
      Column col = new Column("Office365ServiceAppTokens", "ZSERVICE");
      Criteria criteria = new Criteria(col, zservice, 0);
      // The orgId is matched against the AUTH_STATE column, which the insert fills from orgId.
      criteria = criteria.and(new Column("Office365ServiceAppTokens", "AUTH_STATE"), orgId, 0);
      query.setCriteria(criteria);
      DataObject dataObj = persistenceRemote.get(query);
      if (!dataObj.isEmpty()) {
        Iterator rows = dataObj.getRows("Office365ServiceAppTokens");
        while (rows.hasNext()) {
          Row row = (Row) rows.next();
          // The last iterated row becomes the result, while the last-access check below reads the
          // first row.
          tokens = row.getAsJSON();
        }
        long currentTime = System.currentTimeMillis();
        // The last-access time is read as a Long; a null value throws, is caught and logged, and
        // the already built result is still returned.
        long lastAccessTime= (Long) dataObj.getFirstRow("Office365ServiceAppTokens").get("LASTACCESSTIME");
       // refresh the last access time at most once a day
       if(currentTime - lastAccessTime > 86400000L) {
         // Example: last access at 1,000,000 and now at 91,000,000 gives a 90,000,000 ms gap,
         // above 86,400,000, so every row matching the same criteria gets the current time.
         UpdateQueryImpl updQry = new UpdateQueryImpl("Office365ServiceAppTokens");
         updQry.setUpdateColumn("LASTACCESSTIME", System.currentTimeMillis());
         updQry.setCriteria(criteria);
         ConnectionUtil.getPersistenceRemote().update(updQry);
       }
      }
    } catch (Exception dae) {
      logger.log(java.util.logging.Level.SEVERE, null, dae);
    }
    return tokens;
  }

  @Override
  public boolean addOffice365ServiceAppDomainTokens(String domainName, String domainGuid, long adminZuid, String adminEmail, String zservice, String service, String accessToken, String ipaddress, JSONObject details, String orgId) {
    // Inserts one service-app token row keyed by domain, admin, service and orgId (stored as
    // AUTH_STATE); true when the add completes.
    DataObject dataObject = null;
    boolean isAdded = false;
    try {
      long time = new java.util.Date().getTime();
      Row deskRow = new Row("Office365ServiceAppTokens");
      deskRow.set("ENC_DOMAINNAME", domainName);
      deskRow.set("ENC_DOMAIN_GUID", domainGuid);
      deskRow.set("ADMINZUID", adminZuid);
      deskRow.set("ENC_ADMINEMAIL", adminEmail);
      deskRow.set("ZSERVICE", zservice);
      deskRow.set("SERVICE", service);
      deskRow.set("ENC_ACCESSTOKEN", accessToken);
      deskRow.set("IPADDRESS", ipaddress);
      deskRow.set("AUTH_STATE", orgId);
      deskRow.set("LASTACCESSTIME", time);
      // The access-token time is set only for a real token; null or the literal text "null" stores
      // a null time instead.
      if(accessToken != null && !"null".equals(accessToken)) {
        deskRow.set("ACCESSTOKENTIME", time);
      }else {
        deskRow.set("ACCESSTOKENTIME", null);
      }
      if (details != null) {
        deskRow.set("DETAILS", details);
      }
      dataObject = ConnectionUtil.getPersistenceRemote().constructDataObject();
      dataObject.addRow(deskRow);
      persistenceRemote.add(dataObject);
      isAdded = true;
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isAdded;
  }

  @Override
  public boolean updateOffice365ServiceAppDomainToken(String domainGuid, long adminZuid, String adminEmail, String zservice, String service, String accessToken, JSONObject details, String orgId) {

    // Updates the service-app rows matching service, orgId and service name, changing only the
    // fields supplied. It returns true once the update runs without an exception, whether or not a
    // row matched.
    boolean isUpdated = false;
    try {
      long time = new java.util.Date().getTime();
      UpdateQueryImpl qry = new UpdateQueryImpl("Office365ServiceAppTokens");
      // An adminZuid of 0 means "leave unchanged"; the other fields use null for the same purpose.
      if (adminZuid != 0) {

        qry.setUpdateColumn("ADMINZUID", adminZuid);
      }
      if (adminEmail != null) {
        qry.setUpdateColumn("ENC_ADMINEMAIL", adminEmail);
      }
        if (accessToken != null) {
          qry.setUpdateColumn("ENC_ACCESSTOKEN", accessToken);
          qry.setUpdateColumn("ACCESSTOKENTIME", time);
        }
        if(domainGuid != null){
          qry.setUpdateColumn("ENC_DOMAIN_GUID", domainGuid);
        }
        if(orgId != null){
          qry.setUpdateColumn("AUTH_STATE", orgId);
        }
        if (details != null) {
          qry.setUpdateColumn("DETAILS", details);
        } Criteria criteria = new Criteria(new Column("Office365ServiceAppTokens", "ZSERVICE"), zservice, 0);
        criteria = criteria.and(new Column("Office365ServiceAppTokens", "AUTH_STATE"), orgId, 0);
        criteria = criteria.and(new Column("Office365ServiceAppTokens", "SERVICE"), service, 0);
        qry.setCriteria(criteria);
        ConnectionUtil.getPersistenceRemote().update(qry);
        isUpdated = true;

    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isUpdated;
  }

  @Override
  public boolean removeOffice365ServiceAppDomainToken(String domainGuid, long adminZuid, String zservice) {

    // Does not delete the row: it clears ENC_ACCESSTOKEN on rows matching domain GUID, service and
    // admin ZUID, keeping the rest of the record.
    boolean isRemoved = false;
    UpdateQueryImpl qry = new UpdateQueryImpl("Office365ServiceAppTokens");
    Criteria criteria = new Criteria(new Column("Office365ServiceAppTokens", "ENC_DOMAIN_GUID"), domainGuid, 0);
    criteria = criteria.and(new Column("Office365ServiceAppTokens", "ZSERVICE"), zservice, 0);
    criteria = criteria.and(new Column("Office365ServiceAppTokens", "ADMINZUID"), adminZuid, 0);
    try {
      // Only DataAccessException is caught; any other runtime failure reaches the caller.
      qry.setUpdateColumn("ENC_ACCESSTOKEN", null);
      qry.setCriteria(criteria);
      ConnectionUtil.getPersistenceRemote().update(qry);
      isRemoved = true;
    } catch (DataAccessException e) {
      logger.log(java.util.logging.Level.SEVERE, null, e);
    }
    return isRemoved;
  }

  @Override
  public boolean addOutlookLoginDetails(String userId, long zuid, String zservice, String restUrl, String emailId, String ipAddress) {

    // Records an "outlook" add-in login without tokens, with first and last access times equal;
    // true when the add completes.
    boolean isAdded = false;
    Row deskRow = new Row("Office365AddinTokens");
    deskRow.set("ZUID", zuid); //No I18N
    deskRow.set("ZSERVICE", zservice);
    deskRow.set("ENC_MSUSERID", userId);
    deskRow.set("IPADDRESS", ipAddress);
    deskRow.set("ADDINTYPE", "outlook");
    long time = System.currentTimeMillis();
    deskRow.set("LASTACCESSTIME", time);
    deskRow.set("FIRSTACCESSTIME", time);
    deskRow.set("RESTURL", restUrl);
    deskRow.set("EMAIL_ID", emailId);

    try {
      DataObject dataObj = ConnectionUtil.getPersistenceRemote().constructDataObject();
      dataObj.addRow(deskRow);
      persistenceRemote.add(dataObj);
      isAdded = true;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception", e);
    }
    return isAdded;
  }

  @Override
  public boolean updateOutlookLoginDetailsBySyncToken(boolean modeZuidId, String zservice, long zuid, String userId, String restUrl, String emailId,  String ipAddress) {

    // Refreshes login details of the "outlook" add-in row found by service and add-in user id;
    // true when at least one row changed.
    boolean isUpdated = false;
    UpdateQueryImpl qry = new UpdateQueryImpl("Office365AddinTokens");
    // The ZUID is reassigned only when modeZuidId is set, which lets a row be moved to another
    // user.
    if(modeZuidId) {
      qry.setUpdateColumn("ZUID", zuid);
    }
    long time = System.currentTimeMillis();
    qry.setUpdateColumn("LASTACCESSTIME", time);
    // FIRSTACCESSTIME is reset along with LASTACCESSTIME on every call.
    qry.setUpdateColumn("FIRSTACCESSTIME", time);
    qry.setUpdateColumn("IPADDRESS", ipAddress);
    qry.setUpdateColumn("EMAIL_ID", emailId);
    qry.setUpdateColumn("RESTURL", restUrl);

    Criteria criteria = new Criteria(new Column("Office365AddinTokens","ZSERVICE"), zservice, 0);
    criteria = criteria.and(new Criteria(new Column("Office365AddinTokens","ENC_MSUSERID"), userId, 0));
    criteria = criteria.and(new Criteria(new Column("Office365AddinTokens","ADDINTYPE"), "outlook", 0));
    qry.setCriteria(criteria);

    try {
      isUpdated = persistenceRemote.update(qry) > 0;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception", e);
    }
    return isUpdated;
  }

  @Override
  public Long getOutlookLoginRecordByMSUserId(String msUserId, String zservice) {
    // Returns the ZUID of the single "outlook" add-in row for this user id and service, or null
    // when none exists. A GadgetsServerException with SER5002 propagates, because only
    // DataAccessException is caught.
    SelectQueryImpl qry = new SelectQueryImpl(new Table("Office365AddinTokens"));
    qry.addSelectColumn(new Column("Office365AddinTokens", "TOKENID"));
    qry.addSelectColumn(new Column("Office365AddinTokens", "ZUID"));
    qry.addSelectColumn(new Column("Office365AddinTokens", "ENC_REFRESHTOKEN"));
    Criteria criteria = new Criteria(new Column("Office365AddinTokens", "ENC_MSUSERID"), msUserId, 0);
    criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ZSERVICE"), zservice, 0));
    criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ADDINTYPE"), "outlook", 0));
    qry.setCriteria(criteria);
    try {
      DataObject data = persistenceRemote.get(qry);
      if (data.isEmpty()) {
        return null;
      } else {
        // More than one matching row, or a stored refresh token on the first row, both raise
        // SER5002.
        if(data.size("Office365AddinTokens") > 1 || data.getFirstRow("Office365AddinTokens").get("ENC_REFRESHTOKEN") != null) {
          GadgetsLogger.logInfo("refresh token is not null");
         throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER5002);
        }

        Object zuid = data.getFirstRow("Office365AddinTokens").get("ZUID");
        Object rT = data.getFirstRow("Office365AddinTokens").get("ENC_REFRESHTOKEN");
        if(rT != null) {
          throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER5002);
        }

        // Yields null when the row has no ZUID.
        return zuid != null ? (Long) zuid : null;
      }
    } catch (DataAccessException e) {
      logger.log(Level.SEVERE, "Exception", e);
    }
    return null;
  }

  @Override
  public boolean addAddinTokens(long zuid, String userId, String zservice, String refreshToken, String accessToken, String restUrl, String emailId, String ipAddress, boolean ssoUser, String idpEmail) {

    // Inserts an "outlook" add-in row with tokens, the SSO flag and IdP email, with both access
    // times set to now; true when the add completes.
    boolean isAdded = false;
    Row deskRow = new Row("Office365AddinTokens");
    deskRow.set("ZUID", zuid);
    deskRow.set("ZSERVICE", zservice);
    deskRow.set("ENC_MSUSERID", userId);
    deskRow.set("ENC_REFRESHTOKEN", refreshToken);
    deskRow.set("ENC_ACCESSTOKEN", accessToken);
    deskRow.set("IPADDRESS", ipAddress);
    deskRow.set("EMAIL_ID", emailId);
    deskRow.set("RESTURL", restUrl);
    deskRow.set("ADDINTYPE", "outlook");
    deskRow.set("SSO_USER", ssoUser);
    deskRow.set("IDP_EMAIL", idpEmail);

    long time = System.currentTimeMillis();
    deskRow.set("LASTACCESSTIME", time);
    deskRow.set("FIRSTACCESSTIME", time);

    try {
      DataObject dataObj = ConnectionUtil.getPersistenceRemote().constructDataObject();
      dataObj.addRow(deskRow);
      persistenceRemote.add(dataObj);
      isAdded = true;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception", e);
    }
    return isAdded;
  }

  @Override
  public boolean updateOutlookAddinTokens(long zuid, String userId, String zservice, String refreshToken, String accessToken, boolean ssoUser, String idpEmail) {

      // Updates the add-in row matching user id, ZUID and service; true when at least one row
      // changed. Access times, SSO flag and IdP email are always written.
      boolean isUpdated = false;
      UpdateQueryImpl qry = new UpdateQueryImpl("Office365AddinTokens");
    // Both tokens change only when a refresh token is given, so an access token passed with a null
    // refresh token is ignored.
    if (refreshToken != null) {
      qry.setUpdateColumn("ENC_REFRESHTOKEN", refreshToken);
      qry.setUpdateColumn("ENC_ACCESSTOKEN", accessToken);
    }
      long time = System.currentTimeMillis();
      qry.setUpdateColumn("LASTACCESSTIME", time);
      qry.setUpdateColumn("FIRSTACCESSTIME", time);
      qry.setUpdateColumn("SSO_USER", ssoUser);
      qry.setUpdateColumn("IDP_EMAIL", idpEmail);
      Criteria criteria = new Criteria(new Column("Office365AddinTokens", "ENC_MSUSERID"), userId, 0);
      criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ZUID"), zuid, 0));
      criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ZSERVICE"), zservice, 0));
      qry.setCriteria(criteria);
      try {
        isUpdated = persistenceRemote.update(qry) > 0;
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Exception", e);
      }
      return isUpdated;
    }

  @Override
  public boolean updateRestUrl(long zuid, String userId, String zservice, String restUrl) {

    // Replaces the REST URL on the add-in row matching user id, ZUID and service; true when at
    // least one row changed.
    boolean isUpdated = false;
    UpdateQueryImpl qry = new UpdateQueryImpl("Office365AddinTokens");
    qry.setUpdateColumn("RESTURL", restUrl);
    Criteria criteria = new Criteria(new Column("Office365AddinTokens", "ENC_MSUSERID"), userId, 0);
    criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ZUID"), zuid, 0));
    criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ZSERVICE"), zservice, 0));
    qry.setCriteria(criteria);
    try {
      isUpdated = persistenceRemote.update(qry) > 0;
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Exception", e);
      }
      return isUpdated;
    }

  @Override
  public boolean addZohoOauthTokenForOutlookAddinUser(String userId, long zuid, String zservice, String refreshToken, String accessToken, String ipAddress, String restUrl) {

      // Upsert: inserts a new "outlook" add-in row when the lookup finds none, otherwise updates
      // tokens through updateAccessTokenForOutlookAddinUser.
      boolean isAdded = false;
      // A null here means no row, but also a failed lookup, and either case leads to an insert
      // attempt.
      JSONObject addinData = getZohoOAuthTokenForOutlookAddinUser(zservice, userId);
      if (addinData == null) {
        try
        {
          Row deskRow = new Row("Office365AddinTokens");
          deskRow.set("ZUID", zuid);
          deskRow.set("ZSERVICE", zservice);
          deskRow.set("ENC_MSUSERID", userId);
          deskRow.set("ENC_REFRESHTOKEN", refreshToken);
          deskRow.set("FIRSTACCESSTIME", new java.util.Date().getTime());
          deskRow.set("ENC_ACCESSTOKEN", accessToken);
          deskRow.set("LASTACCESSTIME", new java.util.Date().getTime());
          deskRow.set("IPADDRESS", ipAddress);
          deskRow.set("ADDINTYPE", "outlook");
          deskRow.set("RESTURL", restUrl);
          DataObject dataObj = ConnectionUtil.getPersistenceRemote().constructDataObject();
          dataObj.addRow(deskRow);
          persistenceRemote.add(dataObj);
          isAdded = true;
        } catch (Exception e)
        {
          logger.log(java.util.logging.Level.SEVERE, "Exception", e);
        }
      }
      else {
        try {
          // The update path matches on user id and service only, without the add-in type, and
          // reassigns the row's ZUID.
          isAdded = updateAccessTokenForOutlookAddinUser(userId,refreshToken,accessToken,zservice,zuid);
        } catch (Exception e) {
          logger.log(java.util.logging.Level.SEVERE, "Exception", e);
        }
      }
      return isAdded;
    }

  @Override
  public JSONObject getZohoOAuthTokenForOutlookAddinUser(String zservice, String userId) {
      // Returns the first "outlook" add-in row for this user id and service as JSON, or null when
      // none exists or the query fails.
      DataObject data = null;
      JSONObject addinData = null;
      try{
        SelectQueryImpl qry = new SelectQueryImpl(new Table("Office365AddinTokens"));
        qry.addSelectColumn(new Column("Office365AddinTokens", "*"));
        Criteria criteria = new Criteria(new Column("Office365AddinTokens", "ENC_MSUSERID"), userId, 0);
        criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ZSERVICE"), zservice, 0));
        criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ADDINTYPE"), "outlook", 0));
        qry.setCriteria(criteria);
        data = persistenceRemote.get(qry);
        if(!data.isEmpty()) {
          addinData = data.getFirstRow("Office365AddinTokens").getAsJSON();
        }
      } catch(Exception e) {
        logger.log(Level.SEVERE, "Exception", e);
      }
      return addinData;
    }

  @Override
  public boolean updateAccessTokenForOutlookAddinUser(String userId, String refreshToken, String accessToken, String zservice, long zuid) {

      // Writes a new access token, ZUID and last-access time onto add-in rows matching user id and
      // service, keeping the refresh token when null is passed. True means the update ran without
      // an exception, not that a row matched.
      boolean isUpdated = false;
      try{
        UpdateQueryImpl qry = new UpdateQueryImpl("Office365AddinTokens");
        if(refreshToken != null ){
        qry.setUpdateColumn("ENC_REFRESHTOKEN",refreshToken);
        }
        qry.setUpdateColumn("ENC_ACCESSTOKEN",accessToken);
        qry.setUpdateColumn("ZUID",zuid);
        qry.setUpdateColumn("LASTACCESSTIME",new java.util.Date().getTime());
        // No ADDINTYPE filter, so every add-in type for this user id and service is changed.
        Criteria criteria = new Criteria(new Column("Office365AddinTokens","ENC_MSUSERID"),userId,0);
        criteria = criteria.and(new Criteria(new Column("Office365AddinTokens","ZSERVICE"),zservice,0));
        qry.setCriteria(criteria);
        persistenceRemote.update(qry);
        isUpdated =true;
      } catch(Exception e) {
        logger.log(Level.SEVERE, "Exception", e);
      }
      return isUpdated;
    }

  @Override
  public boolean removeZohoOauthTokenForOutlookAddinUser(String userId, String zservice, String addinType) {

      // Deletes add-in rows matching user id, service and the given add-in type; true once the
      // delete runs without an exception.
      boolean isDeleted = false;
      try{
        Criteria criteria = new Criteria(new Column("Office365AddinTokens", "ENC_MSUSERID"), userId, 0);
        criteria = criteria.and(new Column("Office365AddinTokens", "ZSERVICE"), zservice, 0);
        criteria = criteria.and(new Column("Office365AddinTokens", "ADDINTYPE"), addinType, 0);
        persistenceRemote.delete(criteria);
        isDeleted =true;
      } catch(Exception e) {
        logger.log(Level.SEVERE, "Exception", e);
      }
      return isDeleted;
    }

  /**
   * Replaces DETAILS text on add-in rows matching user id, service and type; true when at least
   * one row changed.
   */
  public boolean updateDetailsForOutlookAddinUser(String zservice, String userId, String addinType,  String details){
    boolean isUpdated = false;
    try{
      UpdateQueryImpl qry = new UpdateQueryImpl("Office365AddinTokens");
      qry.setUpdateColumn("DETAILS",details);
      Criteria criteria = new Criteria(new Column("Office365AddinTokens", "ENC_MSUSERID"), userId, 0);
      criteria = criteria.and(new Column("Office365AddinTokens", "ZSERVICE"), zservice, 0);
      criteria = criteria.and(new Column("Office365AddinTokens", "ADDINTYPE"), addinType, 0);
      qry.setCriteria(criteria);
      int row = ConnectionUtil.getPersistenceRemote().update(qry);
      isUpdated = row > 0;
    } catch (Exception e) {
      logger.log(java.util.logging.Level.SEVERE, "Exception", e);
    }
    return isUpdated;
  }

  /**
   * Returns the DETAILS text of the first add-in row matching user id, service and type. It is
   * null when no row matches, when the lower-case "details" key is absent, or when the query
   * fails.
   */
  public String getDetailsForOutlookAddinUser(String zservice, String userId, String addinType){

    DataObject data = null;
    JSONObject addinData = null;
    String userDetail = null;
    try{
      SelectQueryImpl qry = new SelectQueryImpl(new Table("Office365AddinTokens"));
      qry.addSelectColumn(new Column("Office365AddinTokens", "*"));
      Criteria criteria = new Criteria(new Column("Office365AddinTokens", "ENC_MSUSERID"), userId, 0);
      criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ZSERVICE"), zservice, 0));
      criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ADDINTYPE"), addinType, 0));
      qry.setCriteria(criteria);
      data = persistenceRemote.get(qry);
      if(!data.isEmpty()) {
        addinData = data.getFirstRow("Office365AddinTokens").getAsJSON();
        // The JSON form of the row is read with the lower-case column name.
        if(addinData.has("DETAILS".toLowerCase())  && (addinData.get("DETAILS".toLowerCase()) != null)) {
          userDetail = addinData.getString("DETAILS".toLowerCase());
        }
      }
    } catch(Exception e) {
      logger.log(Level.SEVERE, "Exception", e);
        }
      return userDetail;
    }

  /**
   * Replaces the REST URL on add-in rows matching user id, service and type; true once the update
   * runs, even if no row matched.
   */
  public boolean updateRestUrlForOutlookAddinUser(String zservice, String userId, String addinType,  String restUrl){
    boolean isupdated = false;
    try{
      UpdateQueryImpl qry = new UpdateQueryImpl("Office365AddinTokens");
      qry.setUpdateColumn("RESTURL",restUrl);
      Criteria criteria = new Criteria(new Column("Office365AddinTokens", "ENC_MSUSERID"), userId, 0);
      criteria = criteria.and(new Column("Office365AddinTokens", "ZSERVICE"), zservice, 0);
      criteria = criteria.and(new Column("Office365AddinTokens", "ADDINTYPE"), addinType, 0);
      qry.setCriteria(criteria);
      persistenceRemote.update(qry);
      isupdated =true;
    } catch(Exception e) {
      logger.log(Level.SEVERE, "Exception", e);
        }
      return isupdated;
    }

  /**
   * Returns the REST URL of the first add-in row matching user id, service and type. It is null
   * when none is found or the lower-case key is missing.
   */
  public String getRestUrlForOutlookAddinUser(String zservice, String userId, String addinType){

    DataObject data = null;
    JSONObject addinData = null;
    String restURL = null;
    try{
      SelectQueryImpl qry = new SelectQueryImpl(new Table("Office365AddinTokens"));
      List<Column> selectColumns = new ArrayList<>();
      selectColumns.add(new Column("Office365AddinTokens","TOKENID"));
      selectColumns.add(new Column("Office365AddinTokens","RESTURL"));
      qry.addSelectColumns(selectColumns);
      Criteria criteria = new Criteria(new Column("Office365AddinTokens", "ENC_MSUSERID"), userId, 0);
      criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ZSERVICE"), zservice, 0));
      criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ADDINTYPE"), addinType, 0));
      qry.setCriteria(criteria);
      data = persistenceRemote.get(qry);
      if(!data.isEmpty()) {
        addinData = data.getFirstRow("Office365AddinTokens").getAsJSON();
        if(addinData.has("RESTURL".toLowerCase()) && (addinData.get("RESTURL".toLowerCase()) != null)) {
          restURL = addinData.getString("RESTURL".toLowerCase());
        }
      }
    } catch(Exception e) {
      logger.log(Level.SEVERE, "Exception", e);
        }
      return restURL;
    }

  @Override
  public JSONObject getAddinAuthentication(long zuid, String zservice, String addinType) {

    JSONObject addinAuthentication = new JSONObject();
    try {
      SelectQueryImpl qry = new SelectQueryImpl(new Table("Office365AddinTokens"));
      qry.addSelectColumn(new Column("Office365AddinTokens", "TOKENID"));
      Criteria criteria = new Criteria(new Column("Office365AddinTokens", "ZUID"), zuid, 0);
      criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ZSERVICE"), zservice, 0));
      criteria = criteria.and(new Criteria(new Column("Office365AddinTokens", "ADDINTYPE"), addinType, 0));
      qry.setCriteria(criteria);
      DataObject data = persistenceRemote.get(qry);
      // "status" starts as false; if the query throws, it is never set and the returned object is
      // empty.
      addinAuthentication.put("status",false);
      if (!data.isEmpty()) {
        addinAuthentication.put("status",true);
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception", e);
    }
    return addinAuthentication;
  }

  /**
   * Generic update: applies every column/value pair in the map to rows of the named table that
   * match the caller's criteria. It returns true when at least one row changed.
   */
  @Override
  public boolean updateColumns(String tableName, HashMap<String, Object> columns, Criteria criteria){

    boolean isUpdated = false;
    try{
      UpdateQueryImpl updateQuery = new UpdateQueryImpl(tableName);
      updateQuery.setCriteria(criteria);
      // Each map entry becomes one SET column. An empty map adds no update columns before the
      // update runs.
      for(String columnName : columns.keySet()){
        updateQuery.setUpdateColumn(columnName, columns.get(columnName));
      }
      isUpdated = persistenceRemote.update(updateQuery) > 0;
    } catch(DataAccessException e) {
      GadgetsLogger.logException(e);
    }
    return isUpdated;
  }

}
