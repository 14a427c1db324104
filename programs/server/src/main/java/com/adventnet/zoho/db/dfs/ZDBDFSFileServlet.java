/*
 * Streams a DFS file that belongs to a column. It loads the file's records by file id, either
 * through the user-space lookup or the plain one, and checks the operation against the row. It
 * then maps the file type to a MIME type, sets the headers and copies the bytes into the response.
 * Checked exceptions are wrapped in ServletException, while ServletException and runtime
 * exceptions pass through unchanged.
 */
package com.adventnet.zoho.db.dfs;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receive request to read file from DFS for a column<br>
 *
 */
public class ZDBDFSFileServlet extends HttpServlet implements ZDBCommonErrorCodes
{
    @Override
    public void service(HttpServletRequest req,HttpServletResponse resp)throws ServletException,IOException
    {
        try
        {
            ZDBRequestHttpImpl zd=new ZDBRequestHttpImpl(req);
            Long dbid=zd.getOptionalLongParam("DBID");
            Long objid=zd.getOptionalLongParam("OBJID");
            // ZDBFILEID is required. DBID and OBJID are optional and reach the lookups as null
            // when they are absent.
            Long pkid=zd.getRequiredLongParam("ZDBFILEID");
            Boolean isUserspace = zd.getBooleanParam("USERSPACE", false);
            DataObject dobj = null;
            // USERSPACE defaults to false. When it is true, the lookup also uses the database's
            // zso id from cached config, and the database-owner check runs first.
            if(isUserspace)
            {
                DBConfig dbc=ZDBCacheAPI.getDBConfig(dbid, zd);
                String userzsoid=dbc.getZsoId().toString();
                ZDBSecurityAPI.isDBOwner(dbid, zd);
                dobj=DFSUtil.fetchDFSDOById(pkid,dbid,objid,userzsoid);
            }
            else
            {
                dobj=DFSUtil.fetchDFSDOById(pkid, dbid, objid);
            }
            dobj.getFirstRow("ZDBDFSToDBObject");
            Row dfsrow=dobj.getFirstRow("ZDBDFSFileConfig");
            // The permission check runs before any header or byte is written, so a rejection
            // leaves the response untouched.
            DFSUtil.checkValidOperation(dfsrow,objid,dobj,zd);
            String mime=DFSUtil.getFileType(dfsrow);
            String contentType=null;
            if(mime != null)
            {
                contentType=DFSUtil.MIME_MAP.get(mime);
            }
            // A missing file type and a type absent from MIME_MAP both end in the same MIME error.
            if(contentType == null)
            {
            	throw new ZDBException(ZDBCommonErrorCodes.DFS_MIME_TYPE_ERROR,null,null);
            }
            resp.setHeader("Content-Type",contentType);
            // HTTP date format in GMT, with Locale.US so that day and month names are English.
            // Last-Modified is the time of this request, not the file's own time.
            SimpleDateFormat sdf = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            resp.setHeader("Last-Modified",sdf.format(new Date(System.currentTimeMillis())));
            DFSUtil.readFromDFS(resp.getOutputStream(),dfsrow);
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
