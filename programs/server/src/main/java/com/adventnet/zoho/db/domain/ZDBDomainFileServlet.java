package com.adventnet.zoho.db.domain;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dfs.DFSUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * This servlet is used to fetch the file data from database or dfs by giving file pkey & domain it as parameter. 
 * The following parameters should be available in request for the servlet to function properly.
 * ZDBDMFILEID - The pkey of the file which needs to be fetched from database or dfs.
 * DMID - The domain id for which the file is uploaded. 
 *        Note: This parameter is not required for servlet if it is used in the domain context.
 */

public class ZDBDomainFileServlet extends HttpServlet
{
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
            long pkId = req.getRequiredLongParam("ZDBDMFILEID");
            ZDBDomainMap dm = req.getDomainMap();
            long dmId;
            if(dm.isCustomDomain())
            {
                dmId = dm.getDomainId();
            }
            else
            {
                String domainId = req.getParam("DMID");
                if(domainId == null)
                {
                    throw new ZDBException(CustomDomainErrorCodes.DM_FILE_ACCESS_EXCEPTION);
                }
                dmId = Long.parseLong(domainId);
            }
            DataObject data = DFSUtil.fetchDFSDOByDMId(pkId, dmId);
            Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
            String fileType = DFSUtil.getFileType(dfsRow);
            String mimeType = null;
            if(fileType != null)
            {
                mimeType = DFSUtil.MIME_MAP.get(fileType);
            }
            if(mimeType == null)
            {
                throw new ZDBException(ZDBCommonErrorCodes.DFS_MIME_TYPE_ERROR,null,null);
            }
            response.setHeader("Content-Type", mimeType);
            DFSUtil.readFromDFS(response.getOutputStream(), dfsRow);
        }
        catch (ServletException se)
        {
            throw se;
        }
        catch (RuntimeException re)
        {
            throw re;
        }
        catch (DataAccessException dae)
        {
            throw new ZDBException(CustomDomainErrorCodes.DM_DATA_ACCESS_EXCEPTION);
        }
        catch (Exception ex)
        {
            throw new ServletException(ex);
        }
    }
}
