/*
 * A ChartContext for dashboards whose parent view id is the table object id passed in, built from
 * either a raw servlet request or an existing ZDBRequest.
 */
package com.adventnet.zoho.za;

import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DashBoardContext extends ChartContext{
    Logger logger =  Logger.getLogger(ChartContext.class.getName());
    
    public DashBoardContext(HttpServletRequest request,DataObject config,Long tableObjId) throws Exception{
    	this(new ZDBRequestHttpImpl(request), config, tableObjId);	
    }
    
    public DashBoardContext(ZDBRequest req,DataObject config,Long tableObjId) throws Exception{
        super(req,config,false);  
        // The inherited parentViewId is assigned before initialize() runs, so it is already set
        // during initialization.
        parentViewId = tableObjId;
        initialize();
    }
    
    @Override
    public Long getParentViewId()
    {
        return parentViewId;	
    }
}
