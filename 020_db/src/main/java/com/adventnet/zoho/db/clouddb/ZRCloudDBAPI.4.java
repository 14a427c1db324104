package com.adventnet.zoho.db.clouddb;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.DBConnection;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorUtil;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ZRCloudDBAPI implements LocalDatabaseErrorCodes, ZDBPaymentErrorCodes, CloudDBConstants,
        SQLQueryColConstants, ZDBReportAPIConstants, ConnectorErrorCodes, ZDBCommonErrorCodes {
    static final Logger LOGGER = Logger.getLogger(ZRCloudDBAPI.class.getName());


    public static DBConnection getConnection(Long connId, boolean isFromSchedule) throws Exception {
        Object[] connDetails = getCloudDBDataSourceDetails(connId);
        DBConnection conn = getConnection((int) connDetails[2]
                ,(int) connDetails[3]
                ,(String) connDetails[4]
                ,(String) connDetails[9]
                ,(String) connDetails[8]
                ,(String) connDetails[21]
                ,(String) connDetails[22]
                ,(String) connDetails[24]
                ,(String) connDetails[23]
                ,(int) connDetails[5]
                ,(String) connDetails[6]
                ,(String) connDetails[7]
                ,(String) connDetails[10]
                ,(Boolean) connDetails[11]
                ,isFromSchedule
            );
        return conn;
    }

    public static DBConnection getConnection(int serviceName, int dbtype, String hostName, String sid,String instanceName,String warehouseName, String s3OutputLocation,String refreshToken, String projectId, int port, String userName, String password, String cloudDBName, Boolean useSSL)
            throws Exception {
        return getConnection(serviceName, dbtype, hostName, sid, instanceName, warehouseName, s3OutputLocation,refreshToken, projectId, port, userName, password, cloudDBName, useSSL,false);
    }

    public static DBConnection getConnection(long connId) throws Exception {
        Object[] connDetails = getCloudDBDataSourceDetails(connId);
        DBConnection conn = getConnection((int) connDetails[2]
                ,(int) connDetails[3]
                ,(String) connDetails[4]
                ,(String) connDetails[9]
                ,(String) connDetails[8]
                ,(String) connDetails[21]
                ,(String) connDetails[22]
                ,(String) connDetails[24]
                ,(String) connDetails[23]
                ,(int) connDetails[5]
                ,(String) connDetails[6]
                ,(String) connDetails[7]
                ,(String) connDetails[10]
                ,(Boolean) connDetails[11]
                ,false
        );
        return conn;
    }


    private static DBConnection getConnection(int serviceName, int dbtype, String hostName, String sid,String instanceName,String warehouseName,String s3OutputLocation,String refreshToken, String projectId, int port, String userName, String password, String cloudDBName, Boolean useSSL, boolean isFromSchedule)
            throws Exception {
        DBConnection conn = null;
        try {
            boolean isPrivateIPAddress = false;
            if (dbtype == 9 && ZDBUtil.IS_ONPREMISE_BUILD) {//SQL SERVER windows credential
                String[] splitHostName = hostName.split("\\\\");
                try {
                    isPrivateIPAddress = isPrivateIPAddress(splitHostName[1]);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    throw new ZDBException(SQL_WINDOWS_HOSTNAME_ERROR);
                }
            } else {
                JSONObject dbObj = DbTypeUtil.getDBTypeObj(dbtype);
                if (serviceName == 8) {// this condition is only for Snowflake
                    if(!hostName.contains(".snowflakecomputing.com")) {
                        String snowflakeEndpoint = hostName +".snowflakecomputing.com";
                        isPrivateIPAddress = isPrivateIPAddress(snowflakeEndpoint);
                    } else {
                        isPrivateIPAddress = isPrivateIPAddress(hostName);
                    }
                } else if (dbObj.getString("HOSTNAME_REQUIRED").equals("TRUE")) {
                    if(serviceName != 10) {
                        isPrivateIPAddress = isPrivateIPAddress(hostName);
                    }
                }

                int servName;
                if (ZDBUtil.IS_ONPREMISE_BUILD) {
                    servName = 9;//onpremise build
                } else {
                    servName = 6;//production(or)staging
                }
                if (isPrivateIPAddress && serviceName != servName && Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.clouddb.localhost.check.enable", "true"))) {
                    throw new ZDBException(DBLOCALHOST_ERROR);
                }
            }
            LOGGER.log(Level.INFO, "Connecting to cloud db");
            conn = getDBConnection(serviceName, dbtype, hostName, sid, instanceName,warehouseName,s3OutputLocation,refreshToken, projectId, port, userName, password, cloudDBName, useSSL);
            conn.setNetworkTimeout(Integer.parseInt(ZDBGlobalSettings.get("import.clouddb.networktimeout", "60")) * 1000, dbtype);
            return conn;
        } catch (UnknownHostException uke) {
            if (serviceName == 8) {
                throw new ZDBException(UNKNOWN_ACCOUNTNAME_ERROR);
            }
            throw new ZDBException(UNKNOWN_DBHOST_ERROR);
        } catch (SQLException sqlEx) {
            LOGGER.log(Level.INFO, "Exception occured in connecting to cloud db::{0}", sqlEx.getMessage());
            String errMsg = sqlEx.getMessage();
            int errCode = sqlEx.getErrorCode();
            String zohoIPHelpDoc = ZDBGlobalSettings.get("zoho.publicip.doc");
            Throwable th = sqlEx.getCause();
            boolean isNetWorkError = canShowIPAddressesError(th, isFromSchedule);
            if (dbtype == 2 && !isNetWorkError) {
                switch (errCode) {
                    case 17002:
                        throw new ZDBException(DB_CONN_ERR_ORCL_IOEXP, new Object[]{sqlEx.getMessage(), zohoIPHelpDoc}, sqlEx);
                    default:
                        throw new ZDBException(CONNECTION_ESTABLISH_ERROR, new Object[]{sqlEx.getMessage()}, sqlEx);
                }
            } else if (((dbtype == 1) || (dbtype == 15) || (dbtype == 16)) && !isNetWorkError) {
                if (errCode == 18456 && isFromSchedule == false) {
                    throw new ZDBException(DB_CONN_ERR_LOGIN, new Object[]{userName}, sqlEx);
                } else if (errCode == 4060 && isFromSchedule == false) {
                    throw new ZDBException(DB_CONN_ERR_DB_NOT_PRESENT, new Object[]{cloudDBName}, sqlEx);
                } else {
                    throw new ZDBException(CONNECTION_ESTABLISH_ERROR, new Object[]{sqlEx.getMessage()}, sqlEx);
                }
            } else if (((dbtype == 3) || (dbtype == 20) || (dbtype == 18) || (dbtype == 21)) && !isNetWorkError) {
                throw new ZDBException(CONNECTION_ESTABLISH_ERROR, new Object[]{sqlEx.getMessage()}, sqlEx);
            } else if (dbtype == 13) {
                if (errCode == 100131) {//AWSREGION_NOTFOUND
                    throw new ZDBException(ATHENA_AWSREGION_NOTFOUND, new Object[]{hostName}, sqlEx);
                } else if(errCode == 100071) {
                    throw new ZDBException(ATHENA_DB_CONN_ERR_LOGIN, new Object[]{userName}, sqlEx);
                }
            } else if (dbtype == 14) {
                if(errCode == 100004) {
                    throw new ZDBException(BIGQUERY_PROJECT_NOTFOUND, new Object[]{projectId}, sqlEx);
                }
            } else if ((dbtype == 0) || (dbtype == 4) || (dbtype == 5) || (dbtype == 17)) {
                if (errCode == 1045 && isFromSchedule == false) {
                    errMsg = "Access denied for user " + userName + ". Login failed.";
                    throw new ZDBException(DB_CONN_ERR_LOGIN, new Object[]{userName}, sqlEx);
                } else if (errCode == 1049 && isFromSchedule == false) {
                    throw new ZDBException(DB_CONN_ERR_DB_NOT_PRESENT, new Object[]{cloudDBName}, sqlEx);
                }
            } else if(dbtype == 12) {
                if(errCode == 200002 && errMsg.contains("Error code: 390420")) {
                    throw new ZDBException(DB_CONN_ERR_CONNECT_ERROR, new Object[]{sqlEx.getMessage(), zohoIPHelpDoc}, sqlEx);
                } else if(errCode == 200002) {
                    throw new ZDBException(DB_CONN_ERR_LOGIN, new Object[]{userName}, sqlEx);
                }
            }
            while (th != null) {
                errMsg = th.getMessage();
                if (th instanceof UnknownHostException) {
                    if (serviceName == 10) {
                        throw new ZDBException(UNKNOWN_S3OUTPUTLOCATION_ERROR);
                    } else if (serviceName == 8) {
                        throw new ZDBException(UNKNOWN_ACCOUNTNAME_ERROR);
                    }
                    throw new ZDBException(UNKNOWN_DBHOST_ERROR);
                } else if (th instanceof ConnectException) {
                    if (errMsg.equalsIgnoreCase("Connection refused")) {
                        if ((dbtype != 3) && (dbtype != 20) && (dbtype != 18) && (dbtype != 21)) {
                            throw new ZDBException(DB_CONN_ERR_CONN_REFUSED, new Object[]{sqlEx.getMessage()}, sqlEx);
                        }
                    } else if (errMsg.equalsIgnoreCase("Connection timed out")) {
                        throw new ZDBException(DB_CONN_ERR_CONN_TIMEOUT, new Object[]{sqlEx.getMessage()}, sqlEx);
                    }
                } else if (th instanceof NoRouteToHostException) {
                    if (errMsg.equalsIgnoreCase("No route to host")) {
                        throw new ZDBException(DB_CONN_ERR_NOROUTETOHOST, new Object[]{sqlEx.getMessage()}, sqlEx);
                    }
                } else if ((th instanceof SocketTimeoutException) && (dbtype == 19)) {
                    throw new ZDBException(DB_CONN_ERR_ORCL_IOEXP, new Object[]{sqlEx.getMessage()}, sqlEx);
                } else if (th instanceof SocketTimeoutException && errMsg.equalsIgnoreCase("connect timed out")) {
                    throw new ZDBException(DB_CONN_ERR_SOCK_TIMEOUT, new Object[]{sqlEx.getMessage()}, sqlEx);
                } else if ((isNetWorkError)) {
                    throw new ZDBException(DB_CONN_ERR_SOCK_ERROR, new Object[]{sqlEx.getMessage(), zohoIPHelpDoc}, sqlEx);
                }
                th = th.getCause();
            }
            LOGGER.log(Level.INFO, "Error occured in connecting to cloud db" + sqlEx.getMessage());
            throw new ZDBException(CONNECTION_ESTABLISH_ERROR_GENERAL, new Object[]{sqlEx.getLocalizedMessage().length() > 200 ? sqlEx.getLocalizedMessage().substring(0, 100) + "..." : sqlEx.getLocalizedMessage()}, null);
        }
    }

    private static boolean canShowIPAddressesError(Throwable th, boolean isFromSchedule) {
        User user = IAMUtil.getCurrentUser();
        return (th instanceof SocketTimeoutException || th instanceof SocketException || th instanceof ConnectException) &&
                !(user != null && user.isClientPortalUser()) &&
                !isFromSchedule;
    }

    public static String getClassName(int serviceName, int dbType) {
        if(serviceName == 2 && dbType == 1) {
            String azure = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            return azure;
        }
        if(serviceName == 1 && dbType == 3) {
            String redshift = "com.amazon.redshift.jdbc42.Driver";
            return redshift;
        }
        try {
            JSONObject dbTypeObj = DbTypeUtil.getDBTypeObj(dbType);
            String driverClassName = dbTypeObj.getString("DRIVER_CLASS"); //No I18N
            if(ZDBUtil.IS_ONPREMISE_BUILD && dbTypeObj.has("OP_DRIVER_CLASS")) {//No I18N
                driverClassName = dbTypeObj.getString("OP_DRIVER_CLASS"); //No I18N
            }
            return driverClassName;
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE,"Error occurred while parsing dbtypes json", e);
            return null;
        }
    }

    public static String getConnectionURL(int serviceName, int dbType, String hostName, String sid, String instanceName ,int port, String dbName, Boolean useSSL)
            throws Exception {
        return getConnectionURL(serviceName,dbType,hostName,sid,instanceName,"","","",port,dbName,useSSL);
    }

    public static String getConnectionURL(int serviceName, int dbType, String hostName, String sid, String instanceName,String warehouseName,String refreshToken,String projectId, int port, String dbName, Boolean useSSL)
            throws Exception {
        if(serviceName == 2 && dbType == 1) {
            String azure = "jdbc:sqlserver://" + hostName + ":" + port + ";databaseName=" + dbName + ";ssl=require"; //No I18N
            return azure;
        }
        if(serviceName == 1 && dbType == 3) {
            String redshift = "jdbc:redshift://" + hostName + ":" + port + "/" + dbName;
            if(useSSL) {
                redshift += "?ssl=true";
            }
            return redshift;
        }
        if(serviceName == 5 && dbType == 3) {
            String heroku = "jdbc:postgresql://" + hostName + ":" + port + "/" + dbName + "?OpenSourceSubProtocolOverride=true&ssl=true";
            return heroku;
        }
        StringBuilder toReturn = new StringBuilder();
        JSONObject dbTypeObj = null;
        try {
            dbTypeObj = DbTypeUtil.getDBTypeObj(dbType);
            String jdbc = dbTypeObj.getString("JDBCURL");

            if (dbType == 9 && ZDBUtil.IS_ONPREMISE_BUILD) {//SQL SERVER windows credential
                String[] splitHostName = hostName.split("\\\\");
                jdbc = jdbc.replaceAll("<DOMAINNAME>", splitHostName[0]);
                hostName = splitHostName[1]; //keep only the host part after the domain
            }
            if (jdbc.contains("<HOSTNAME>")) {
                if(serviceName == 8) {
                    if(!hostName.contains(".snowflakecomputing.com")) {
                        hostName = hostName +".snowflakecomputing.com";
                    }
                }
                jdbc = jdbc.replaceAll("<HOSTNAME>", escapeRegexReplacementParam(hostName));
            }
            if (jdbc.contains("<PORT>")) {
                jdbc = jdbc.replaceAll("<PORT>", String.valueOf(port));
            }
            Boolean dbNameNeeded = "TRUE".equals(dbTypeObj.getString("DATABASENAME_REQUIRED"));
            if (dbNameNeeded && jdbc.contains("<DATABASENAME>")) {
                if(serviceName == 8) {
                    dbName = dbName.toUpperCase();
                }
                jdbc = jdbc.replaceAll("<DATABASENAME>", escapeRegexReplacementParam(dbName));
            }
            if (dbTypeObj.has("OPTIONAL_PARAMS")) {
                String[] optionalParams = String.valueOf(dbTypeObj.get("OPTIONAL_PARAMS")).split(",");
                for(String optParam : optionalParams) {
                    if("TRUE".equals(dbTypeObj.getJSONObject(optParam).getString("REQUIREMENT"))) {
                        if(optParam.equals("INSTANCENAME") && instanceName != null && !instanceName.isEmpty()) {
                            String optParamSyntax = dbTypeObj.getJSONObject(optParam).getString("SYNTAX");
                            optParamSyntax = optParamSyntax.replaceAll("<" + optParam + ">", escapeRegexReplacementParam(instanceName));

                            jdbc = jdbc.replaceAll("<" + optParam + "_" + "SYNTAX" + ">", escapeRegexReplacementParam(optParamSyntax));
                        } else if(optParam.equals("WAREHOUSENAME") && warehouseName != null && !warehouseName.isEmpty()) {
                            String optParamSyntax = dbTypeObj.getJSONObject(optParam).getString("SYNTAX");
                            optParamSyntax = optParamSyntax.replaceAll("<" + optParam + ">", escapeRegexReplacementParam(warehouseName.toUpperCase()));
                            jdbc = jdbc.replaceAll("<" + optParam + "_" + "SYNTAX" + ">", escapeRegexReplacementParam(optParamSyntax));
                        } else if (optParam.equals("SID") && sid != null && !sid.isEmpty()) {
                            String optParamSyntax = dbTypeObj.getJSONObject(optParam).getString("SYNTAX");
                            optParamSyntax = optParamSyntax.replaceAll("<" + optParam + ">", escapeRegexReplacementParam(sid));
                            jdbc = jdbc.replaceAll("<" + optParam + "_" + "SYNTAX" + ">", escapeRegexReplacementParam(optParamSyntax));
                        } else if (optParam.equals("PROJECTID") && projectId != null && !projectId.isEmpty()) {
                            String optParamSyntax = dbTypeObj.getJSONObject(optParam).getString("SYNTAX");
                            optParamSyntax = optParamSyntax.replaceAll("<" + optParam + ">", escapeRegexReplacementParam(projectId));
                            jdbc = jdbc.replaceAll("<" + optParam + "_" + "SYNTAX" + ">", escapeRegexReplacementParam(optParamSyntax));
                        } else if (optParam.equals("SSL") && useSSL) {
                            String optParamSyntax = dbTypeObj.getJSONObject(optParam).getString("SYNTAX");
                            jdbc = jdbc.replaceAll("<" + optParam + "_" + "SYNTAX" + ">", optParamSyntax);
                        } else if(optParam.equals("OAUTH") && refreshToken != null && !refreshToken.isEmpty()) {
                            Integer queryTimeout = Integer.parseInt(ZDBUserProps.getUserProp("clouddb.query.execute.timeout", null, ZDBSecurityAPI.getZUID(), ZDBGlobalSettings.get("clouddb.query.execute.timeout")));
                            String oauthParam = ";OAuthRefreshToken=" + refreshToken + ";OAuthClientId=" + ZRCloudDBAction.GBQ_OAUTH2PARAMS.get("CLIENTID") + ";OAuthClientSecret=" + ZRCloudDBAction.GBQ_OAUTH2PARAMS.get("CLIENTSECRET") + ";Timeout=" + queryTimeout;
                            jdbc = jdbc.replaceAll("<" + optParam + ">", oauthParam);
                        } else {
                            jdbc = jdbc.replaceAll("<" + optParam + "_" + "SYNTAX" + ">", "");
                        }
                    }
                }
            }
            toReturn.append(jdbc);
            if ("TRUE".equals(dbTypeObj.getString("SET_PROXY_IN_URL"))) {
                String proxyDetails = ";ProxyHost="+ ConnectorUtil.ProxySettings.getHost()+";ProxyPort="+ ConnectorUtil.ProxySettings.getPort()
                        +";ProxyUsername="+ ConnectorUtil.ProxySettings.getUsername()+";ProxyPassword="+ ConnectorUtil.ProxySettings.getPassword();
                toReturn.append(proxyDetails);
            }
            return toReturn.toString();
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE,"Error occurred while parsing dbtypes json", e);
            return null;
        }
    }

}
