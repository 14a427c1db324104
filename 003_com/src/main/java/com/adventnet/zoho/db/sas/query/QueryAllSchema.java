package com.adventnet.zoho.db.sas.query;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.io.PrintWriter;
import javax.servlet.http.HttpServletResponse;

public class QueryAllSchema {
    public QueryAllSchema(Object obj, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("QueryAllSchema constructor not written yet");
    }

    public QueryAllSchema(HttpServletResponse httpServletResponse, ZDBRequestHttpImpl request, ProcessResultAndAddColumnHandler processResultAndAddColumnHandler) {
        throw new UnsupportedOperationException("QueryAllSchema constructor not written yet");
    }

    public void doDropTmpTables(PrintWriter printWriter) {
        throw new UnsupportedOperationException("QueryAllSchema.doDropTmpTables not written yet");
    }

    public void findnonReplicatedIndexes(PrintWriter printWriter) {
        throw new UnsupportedOperationException("QueryAllSchema.findnonReplicatedIndexes not written yet");
    }

    public static void markCanDeleteStatusTrue() {
        throw new UnsupportedOperationException("QueryAllSchema.markCanDeleteStatusTrue not written yet");
    }

    public static void markClosedUserAndUserOldSchemas(HttpServletResponse httpServletResponse, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("QueryAllSchema.markClosedUserAndUserOldSchemas not written yet");
    }

    public static void updateUserTableSize(HttpServletResponse httpServletResponse, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("QueryAllSchema.updateUserTableSize not written yet");
    }

    public void updateZuidforInstanceIds(PrintWriter printWriter) {
        throw new UnsupportedOperationException("QueryAllSchema.updateZuidforInstanceIds not written yet");
    }
}
