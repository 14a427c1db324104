/*
 * Streams a file from a user's space after an ownership and read check. It finds the file row by
 * id in the share-info namespace. If the requester is not the file's user, the file's user must
 * own the given object or database and the requester must be able to read it. It then sets the
 * headers and streams the bytes, reading directly from DFS on SAS builds and by DFS id on other
 * builds.
 */
package com.adventnet.zoho.db.dfs;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZDBDFSUserFileServlet extends HttpServlet implements ZDBCommonErrorCodes,DFSConstants
{
    @Override
    public void service(HttpServletRequest req,HttpServletResponse resp)throws ServletException,IOException
    {
        try
        {
            ZDBRequestHttpImpl zd=new ZDBRequestHttpImpl(req);
            Long dbid=zd.getOptionalLongParam("DBID");
            Long objid=zd.getOptionalLongParam("OBJID");
            Long pkid=zd.getRequiredLongParam("ZDBFILEID");
            // The result row is read through the USR_* positions in DFSConstants, so the query's
            // column order must match them.
            String sql=SQLQueryAPI.getSQLString("ZDBGetDFSByUser",new Object[][]{{"FILEID",pkid}});
            ArrayList<Object[]> data=SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            // An empty result gives DFS_USR_NOSUCH_FILE with the file id, before any permission
            // work.
            if(data.size() == 0)
            {
                 // file does not exist or file was removed from user space.
                throw new ZDBException(DFS_USR_NOSUCH_FILE,new Object[]{pkid},null);
            }
            // Only the first matching row is used.
            Object[] fileData=data.get(0);
            // check for permission
            Long userZUID=(Long)fileData[USR_USERZUID];
            // zuid in request != than user_zuid, perform query to find out whether he is the owner of the object/db
            if(zd.getZUID() != userZUID.longValue())
            {
                String queryName=null;
                Object[] idData=null;
                // When both OBJID and DBID are sent, OBJID wins. If neither is sent, the DBID
                // query runs with a null id.
                if(objid != null)
                {
                    queryName="ZDBDFSOwnerByOBJID";
                    idData=new Object[]{"OBJID",objid};
                }
                else
                {
                    queryName="ZDBDFSOwnerByDBID";
                    idData=new Object[]{"DBID",dbid};
                }
                // For example, with requester 20, file user 10 and OBJID 5, the owner query must
                // return 10 and the requester must hold CANREAD on 5. Otherwise the request fails
                // with DFS_USR_NOPERMISSION.
                sql=SQLQueryAPI.getSQLString(queryName,new Object[][]{{"USER_ZUID",userZUID},idData});
                Object val=SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
                // The object or db must be the file user's, and the requester must be able to read it.
                if(val==null || ((Long)val).longValue() != userZUID.longValue()
                        || !(objid != null ? ZDBSecurityAPI.isOperationAllowed(objid, zd, "CANREAD") : ZDBSecurityAPI.isDBOwnerOrAnyViewsShared(dbid, zd)) )
                {
                    throw new ZDBException(DFS_USR_NOPERMISSION,new Object[]{pkid},null);
                }
            }
            String filepath=(String)fileData[USR_FILEPATH] ;
            String blockid=(String)fileData[USR_BLOCK_ID];
            Long ownerzuid=(Long)fileData[USR_OWNER_ZUID];
            // The MIME type comes from the file path's extension, not from a config row as in
            // ZDBDFSFileServlet.
            String mime=DFSUtil.getFileType(filepath);
            String contentType=null;
            // These two flags tell the SAS read path how the stored bytes were encrypted. The
            // other build path does not read them.
            Boolean isEncrypted = (Boolean)fileData[USR_ISENCRYPTED];
            Boolean isFileIdEncryption = (Boolean)fileData[USR_ISFILEIDENCRYPTION];
            if(mime != null)
            {
                contentType=DFSUtil.MIME_MAP.get(mime);
            }
            if(contentType == null)
            {
            	throw new ZDBException(ZDBCommonErrorCodes.DFS_MIME_TYPE_ERROR,null,null);
            }
            resp.setHeader("Content-Type",contentType);
            SimpleDateFormat sdf = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            resp.setHeader("Last-Modified",sdf.format(new Date(System.currentTimeMillis())));
            // SAS builds read by owner zuid, path and block id. Other builds resolve the stream
            // from the file id alone.
            if(ZDBUtil.IS_SAS_BUILD)
            {
                DFSUtil.readFromDFS(resp.getOutputStream(),ownerzuid,filepath,blockid,isEncrypted, isFileIdEncryption);
            }
            else
            {
                DFSUtil.writeIpInOut(resp.getOutputStream(), DFSUtil.getInputStreamByDFSId(pkid));
            }
        }
        catch(ServletException se)
        {
            throw se;
        }
        catch(RuntimeException re)
        {
            throw re;
        }
        catch(Exception ex)
        {
            throw new ServletException(ex);
        }
    }
}
