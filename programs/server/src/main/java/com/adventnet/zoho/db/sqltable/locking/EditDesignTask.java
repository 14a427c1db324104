package com.adventnet.zoho.db.sqltable.locking;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;

/** The re-save of a query table's design: its query converted again and its view made again. */
public class EditDesignTask {
    private final ZohoDBConversion conversion;
    private final Long objId;
    private final String userQuery;
    private final ZDBRequest request;

    public EditDesignTask(ZohoDBConversion conversion, Long objId, String userQuery, ZDBRequest request) {
        this.conversion = conversion;
        this.objId = objId;
        this.userQuery = userQuery;
        this.request = request;
    }

    public Long getObjId() {
        return objId;
    }

    public ZDBRequest getRequest() {
        return request;
    }

    public void execute() throws Exception {
        conversion.objId = objId;
        conversion.createView(userQuery, null, true);
    }
}
