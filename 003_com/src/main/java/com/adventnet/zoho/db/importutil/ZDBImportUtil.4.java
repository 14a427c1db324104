package com.adventnet.zoho.db.importutil;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.zoho.reports.columnardb.CstoreONPremiseIntegUtil;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.security.api.wrapper.URLWrapper;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.net.ftp.FTPClient;

public class ZDBImportUtil implements SQLQueryColConstants,ZDBCommonErrorCodes,ZDBImportErrorCodes,ZDBIntegErrorCodes,ZDBIntegConstants
{	    
    public static void updateAccessToken(ZDBRequest req, Long objectId, String newAccessToken, String newRefreshToken, Long newExpiry) throws Exception {

        String updateQuery = SQLQueryAPI.getSQLString("ZDBUpdateWebOAuthAccessToken", new Object[][] {

                { "OBJID", objectId }, 
                { "ENCRYPTED_ACCESSTOKEN", EARUtil.encrypt(newAccessToken) }, 
                { "ENCRYPTED_ACCESSTOKENSECRET", EARUtil.encrypt(newRefreshToken) }, 
                { "EXPIRYTIME", newExpiry } });

        SQLQueryAPI.executeUpdate(updateQuery, new RptSQLAdapter(objectId));
    }

    public static void updateAccessTokenByWorkBookId(ZDBRequest req, Long workbookid, String newAccessToken, String newRefreshToken, Long newExpiry)
            throws Exception {
        String updateQuery = SQLQueryAPI.getSQLString("ZDBUpdateWebOAuthAccessTokenByWorkBookId", new Object[][] {

                { "WORKBOOKID", workbookid }, 
                { "ENCRYPTED_ACCESSTOKEN", EARUtil.encrypt(newAccessToken) }, 
                { "ENCRYPTED_ACCESSTOKENSECRET", EARUtil.encrypt(newRefreshToken) }, 
                { "EXPIRYTIME", newExpiry } });

        SQLQueryAPI.executeUpdate(updateQuery, new RptSQLAdapter(workbookid));
    }

    public static void updateAccessTokenByAccessDBId(ZDBRequest req, Long accessDBId, String newAccessToken, String newRefreshToken, Long newExpiry)
            throws Exception {
        String updateQuery = SQLQueryAPI.getSQLString("ZDBUpdateWebOAuthAccessTokenByAccessDBId", new Object[][] {

                { "MSACCESSDBID", accessDBId }, 
                { "ENCRYPTED_ACCESSTOKEN", EARUtil.encrypt(newAccessToken) }, 
                { "ENCRYPTED_ACCESSTOKENSECRET", EARUtil.encrypt(newRefreshToken) }, 
                { "EXPIRYTIME", newExpiry } });

        SQLQueryAPI.executeUpdate(updateQuery, new RptSQLAdapter(accessDBId));
    }

    public static String storeFTPFileInServer(ZDBRequest req, boolean isPermanentStorage, Long uniqueId, String ftpProtocol, String purpose,
            boolean needToStoreFullFileName) throws Exception {
        HashMap ftpProperties = getProperties(req, needToStoreFullFileName);
        setProperties(req, ftpProperties);
        if (useFTPClient(ftpProperties)) {
            FTPClient ftpClient = getFTPClient(ftpProperties);
            return getFTPFile(req, isPermanentStorage, uniqueId, ftpProtocol, purpose, needToStoreFullFileName, ftpClient, ftpProperties);
        } else {
            return getSFTPFile(req, isPermanentStorage, uniqueId, ftpProtocol, purpose, needToStoreFullFileName, ftpProperties);
        }
    }

    public static URLConnection setParamInfo(ZDBRequest reqparam, String urlString, Boolean schedule, String authorizationHeader, boolean useWrapper)
            throws Exception
    {
        OutputStream iout= null;
        ArrayList<Object[]> header = new ArrayList<Object[]>();
        ArrayList<Object[]> additionalParams = new ArrayList<Object[]>();
        StringBuilder strbuf = new StringBuilder();
        int authType = 0;
        Boolean isOAuth=false;
        Boolean hasUserAgentHeader=false;
        Boolean hasAcceptHeader=false;
        Object objid = reqparam.getParameter("OBJID");
        if(!schedule)
        {	
            additionalParams = (ArrayList) getUrlParamList(reqparam);
            authType =  Integer.parseInt(reqparam.getParam("AUTHTYPE","0"));
        }
        else
        {
            additionalParams = reqparam.getAttribute("URLPARAMSINFO")!=null?(ArrayList) reqparam.getAttribute("URLPARAMSINFO"):additionalParams;
            authType =  Integer.parseInt(reqparam.getAttribute("AUTHTYPE")!=null?reqparam.getAttribute("AUTHTYPE").toString():"0");
        }
        isOAuth = authType == 2 || authType == 3;
        for (int i=0;i<additionalParams.size();i++)
        {
            Object[] info = additionalParams.get(i);
            int paramType = Integer.parseInt(info[4].toString());
            if(paramType == 1 || paramType == 2 || paramType == 3) {
                // dynamic value taken from the current time
                String customformat = info[1].toString();
                info[1] = customformat.equals("MILLI")? Long.valueOf(System.currentTimeMillis()):new SimpleDateFormat(customformat).format(new Date());
            } else if(paramType == 4 || paramType == 5 || paramType == 6) {
                // dynamic value taken from the last import time; dropped when there is no previous import
                Object[] lastImportDet = reqparam.getAttribute("LASTIMPORTDETAILS")==null?(objid==null?null:ZDBImportSchedule.getLastImportReport(Long.parseLong(objid.toString()))):(Object[]) reqparam.getAttribute("LASTIMPORTDETAILS");
                if (null==lastImportDet) { //No I18N 
                    additionalParams.remove(i);
                    i--;
                    continue;
                }
                String customformat = info[1].toString();
                Long lastImpTime=(Long)lastImportDet[1];
                info[1] = customformat.equals("MILLI")? lastImpTime:new SimpleDateFormat(customformat).format(lastImpTime); //No I18N
            }
            if(info[2].toString().equals("HEADER"))
            {
                header.add(info);
                if("User-Agent".equalsIgnoreCase(info[0].toString()))//No I18N
                {
                    hasUserAgentHeader=true;
                }
                if("Accept".equalsIgnoreCase(info[0].toString()))//No I18N
                {
                    hasAcceptHeader=true;
                }
                continue;
            }
            String paramValue=null;
            String paramName=null;
            try{
                paramValue = URLDecoder.decode(info[1].toString(),"UTF-8");
            }
            catch(Exception e){paramValue=info[1].toString();}
            try{
                paramName = URLDecoder.decode(info[0].toString(),"UTF-8");
            }
            catch(Exception e){paramName=info[0].toString();}
            paramValue = paramValue.equals(info[1].toString())?info[1].toString():paramValue;
            paramName = paramName.equals(info[0].toString())?info[0].toString():paramName;
            ZDBPaymentUtil.addNewParam(strbuf,paramName,paramValue);
            strbuf.append("&");
        }
        if(!hasUserAgentHeader)
        {
            header.add(new Object[]{"User-Agent","Zoho_Analytics"}); //No i18N
        }
        if(!hasAcceptHeader)
        {
            header.add(new Object[]{"Accept","*/*"}); //No i18N
        }
        String URLMethod = schedule?(additionalParams.size() > 0 ? additionalParams.get(0)[3].toString() : "GET"):reqparam.getParam("URLMETHOD", "GET");//No i18N
        if(isOAuth) {
            ZRWebOAuthUtil.setParamInfo(reqparam,urlString,header,strbuf,schedule);
            URLMethod = URLMethod==null && !strbuf.toString().isEmpty()?"GET":URLMethod;
        } else if(authType == 5) {
            ZAWebAuthenticationUtil.setHawkAuthHeader(reqparam,urlString,URLMethod,header,schedule);
        } else if(authType == 6) {
            ZAWebAuthenticationUtil.setAWSSignatureHeader(reqparam,urlString,URLMethod,header,null,schedule);
        }
        if(useWrapper) {
            int urltimeout = getConnectionTimeout(urlString,reqparam);
            return getURLConnectionFromWrapper(urlString, URLMethod, strbuf, header, authorizationHeader, urltimeout);
        }
        if(URLMethod!=null &&URLMethod.equals("POST")&& strbuf!=null && strbuf.length()!=0)
        {
            URLConnection conn = new URL(urlString).openConnection();
            strbuf.deleteCharAt(strbuf.lastIndexOf("&"));
            byte[] paramBytes = strbuf.toString().getBytes("UTF-8");
            ((HttpURLConnection)conn).setRequestMethod("POST");
            for (int i =0 ; i < header.size(); i++)
            {
                Object[] info = header.get(i);
                conn.setRequestProperty(info[0].toString(),info[1].toString());
            }
            if(authorizationHeader!=null)
            {
                conn.setRequestProperty("Authorization", authorizationHeader);
            }
            try {
                conn.setDoOutput(true);
                iout = conn.getOutputStream();
                iout.write(paramBytes);
                iout.flush();
            } finally {
                if(iout != null) {
                    try { iout.close(); } catch(Exception e) {}
                }
            }
            return conn;
        }
        else if(URLMethod!=null &&URLMethod.equals("GET")&& strbuf!=null && strbuf.length()!=0)
        {
            strbuf.deleteCharAt(strbuf.lastIndexOf("&"));
            urlString = urlString.contains("?")?urlString.concat("&"):urlString.concat("?");
            urlString=urlString.concat(strbuf.toString());
            URLConnection conn = new URL(urlString).openConnection();
            for (int i =0 ; i < header.size(); i++)
            {
                Object[] info = header.get(i);
                conn.setRequestProperty(info[0].toString(),info[1].toString());
            }
            if(authorizationHeader!=null)
            {
                conn.setRequestProperty("Authorization", authorizationHeader);
            }
            return conn;
        }
        URLConnection conn = new URL(urlString).openConnection();
        for (int i =0 ; i < header.size(); i++)
        {
            Object[] info = header.get(i);
            conn.setRequestProperty(info[0].toString(),info[1].toString());
        }
        if(authorizationHeader!=null)
        {
            conn.setRequestProperty("Authorization", authorizationHeader);
        }
        return conn;
    }
    private static URLConnection getURLConnectionFromWrapper(String urlString, String urlMethod, StringBuilder strbuf, ArrayList<Object[]> header,
                                                             String authorizationHeader, int urlTimeout) throws Exception
    {
        if("GET".equals(urlMethod) && strbuf != null && strbuf.length() != 0)
        {
            strbuf.deleteCharAt(strbuf.lastIndexOf("&"));
            urlString = urlString.contains("?")?urlString.concat("&"):urlString.concat("?");
            urlString=urlString.concat(strbuf.toString());
        }
        URLWrapper urlWrapper =new URLWrapper(urlString,true);
        if(urlMethod != null && urlMethod.length() > 0)
        {
            urlWrapper.setRequestMethod(urlMethod);
        }
        urlWrapper.setConnectTimeout(urlTimeout);
        urlWrapper.setReadTimeout(urlTimeout);
        for (int i =0 ; i < header.size(); i++)
        {
            Object[] info = header.get(i);
            urlWrapper.setRequestProperty(info[0].toString(),info[1].toString());
        }

        if(authorizationHeader != null)
        {
            urlWrapper.setRequestProperty("Authorization", authorizationHeader);
        }
        else if("POST".equals(urlMethod) && strbuf != null && strbuf.length() != 0)
        {
            strbuf.deleteCharAt(strbuf.lastIndexOf("&"));
            urlWrapper.setDoOutput(true);
            urlWrapper.setPostData(strbuf.toString());
        }
        return urlWrapper.openURLConnection(null);
    }

    public static List<Object[]> getUrlParamList(ZDBRequest req) throws Exception
    {
        String[] name = req.getParameterValues("URLPARAMNAME");
        String[] value = req.getParameterValues("URLPARAMVALUE");
        String[] type = req.getParameterValues("URLPARAMTYPE");
        String method = req.getParam("URLMETHOD");
        String[] dynamicType = req.getParameterValues("DYNAMICPARAMTYPE");
        String[] dynamicFormat = req.getParameterValues("DYNAMICPARAMFORMAT");
        List<Object[]> paramList = new ArrayList<Object[]>();
        Object[] paramDetails;
        if(name == null) 
            return paramList;
        for(int i=0; i<name.length; i++)
        {
            paramDetails = new Object[5];
            if(!name[i].trim().isEmpty())
            {
                paramDetails[0] = name[i];
                paramDetails[1] = dynamicType[i].equals("0")?value[i]:dynamicFormat[i]; // first param value second format
                paramDetails[2] = type[i];
                paramDetails[3] = method;
                paramDetails[4] = dynamicType[i];
                paramList.add(paramDetails);
            } 
        }
        return paramList;
    }

    public static void setConnectionTimeout(String urlString, URLConnection conn, ZDBRequest req) throws Exception
    {
        if(urlString.matches("(http|https)://"+ZDBGlobalSettings.get("zr.creator.host")) || urlString.matches("(http|https)://"+ZDBGlobalSettings.get("zr.creator.public.host")) || urlString.matches("(http|https)://"+ZDBGlobalSettings.get("zr.creator.export.host")))
        {
            int creatorUrlTimeOut = Integer.parseInt(ZDBGlobalSettings.get("creator.web.url.read.time"));
            conn.setReadTimeout(creatorUrlTimeOut);
            conn.setConnectTimeout(creatorUrlTimeOut);
        }
        else
        {
            int urlTimeOut;
            if(req.getAttribute("ZDB_VIEW_OWNER_ZU_ID") != null)
            {
                try
                {
                    Long zuid = (Long)req.getAttribute("ZDB_VIEW_OWNER_ZU_ID");
                    urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", req,ZDBGlobalSettings.get("web.url.read.time"),zuid));
                }
                catch(ClassCastException e)
                {
                    urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", req,ZDBGlobalSettings.get("web.url.read.time")));
                }
            }
            else
            {
                urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", req,ZDBGlobalSettings.get("web.url.read.time")));
            }

            conn.setReadTimeout(urlTimeOut);
            conn.setConnectTimeout(urlTimeOut);
        }
    }
    public static int getConnectionTimeout(String urlString, ZDBRequest req) throws Exception
    {
        if(urlString.matches("(http|https)://"+ZDBGlobalSettings.get("zr.creator.host")) || urlString.matches("(http|https)://"+ZDBGlobalSettings.get("zr.creator.public.host")) || urlString.matches("(http|https)://"+ZDBGlobalSettings.get("zr.creator.export.host")))
        {
            int creatorUrlTimeOut = Integer.parseInt(ZDBGlobalSettings.get("creator.web.url.read.time"));
            return creatorUrlTimeOut;
        }
        else
        {
            int urlTimeOut;
            if(req.getAttribute("ZDB_VIEW_OWNER_ZU_ID") != null)
            {
                try
                {
                    Long zuid = (Long)req.getAttribute("ZDB_VIEW_OWNER_ZU_ID");
                    urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", req,ZDBGlobalSettings.get("web.url.read.time"),zuid));
                }
                catch(ClassCastException e)
                {
                    urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", req,ZDBGlobalSettings.get("web.url.read.time")));
                }
            }
            else
            {
                urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", req,ZDBGlobalSettings.get("web.url.read.time")));
            }

            return urlTimeOut;
        }
    }
    public static Long getImportZuid(ZDBRequest req) throws Exception
    {
        Long ZuId = req.getZUID();
        if(ZuId.equals(-2L))
        {
            Long objectId = (Long)req.getAttribute("OBJID");
            ZuId = getCustomerZuId(objectId);
        }
        return ZuId;
    }
    public static int getImportMaxColCountForUser(ZDBRequest req, int defMaxColCount) throws Exception
    {
        Long ZuId = getImportZuid(req);
        return Integer.parseInt(ZDBUserProps.getUserProp("IMPORTCOLUMNCOUNT",req,ZuId,defMaxColCount+""));
    }
    public static boolean isNewImportImplmn(Long tableObjId,String importType,ZDBRequest req,boolean isInteg) throws Exception
    {
        boolean isTruncateAdd = ("TRUNCATEADD".equalsIgnoreCase(importType) && !isInteg) || "DELETEUPDATEADD".equalsIgnoreCase(importType);//No I18N
        if (isTruncateAdd)
        {
            return !ZDBMetaDataUtil.isRelationalTable(tableObjId,req);
        }
        return false;
    }
    public static void renameTableAndDropTable(String TempTableName,String selectedTable,Long objId,ZDBRequest req) throws Exception {

        String swapName = "SWAP__" + selectedTable + "_" + System.currentTimeMillis();
        if(ZDBGeneralUtil.isPGBuild())
        {
            String renameSql1 = SQLQueryAPI.getSQLString("ZDBRenameQry", new Object[][]{{"FROMTABLENAME", selectedTable}, {"TOTABLENAME", swapName}});
            String renameSql2 = SQLQueryAPI.getSQLString("ZDBRenameQry", new Object[][]{{"FROMTABLENAME", TempTableName}, {"TOTABLENAME", selectedTable}});
            SQLQueryAPI.executeUpdate(renameSql1, null);
            SQLQueryAPI.executeUpdate(renameSql2, null);
            SQLQueryAPI.executeUpdate("commit",null);
            CstoreONPremiseIntegUtil.copyTable(selectedTable, new RptSQLAdapter(null));
        }

        else
        {
            String sql = SQLQueryAPI.getSQLString("ZDBRenameQryTbl", new Object[][]{{"FROMTABLENAME",TempTableName},{"SWAPTABLENAME",swapName},{"TOTABLENAME",selectedTable}});
            SQLQueryAPI.executeUpdate(sql, null);
        }
        try
        {
            DDLApi.dropTable(swapName, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        }
        catch(SQLException se)
        {
            // 1217: drop blocked by a foreign key; drop without FK checks when deleted child tables exist
            if(se.getErrorCode() == 1217)
            {
                String sql = SQLQueryAPI.getSQLString("ZDBGetDeletedChildTables", new Object[][] {{"OBJID",objId}});
                Object obj = SQLQueryAPI.getFirstValue(sql, null);
                if (null != obj)
                {
                    RequestLogUtil.addToAddtnlLogParams(req, " SWAP_TABLE_DELETED_WITH_FK_DISABLED-OBJID-"+objId);
                    String query = "DROP TABLE "+ swapName;
                    SQLQueryAPI.executeUpdateWithoutFKCheck(query, null);
                }
                else
                {
                    throw se;
                }
            }
            else
            {
                throw se;
            }
        }
    }

    public static void createAndUpdateIndices(DataObject addmaps, String ColName) throws Exception
    {
        createAndUpdateIndices(addmaps, ColName, true);
    }
    public static void createAndUpdateIndices(DataObject addmaps, String ColName, boolean addTime) throws Exception {
        createAndUpdateIndices(addmaps, ColName, addTime, false);
    }


}
