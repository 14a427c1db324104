// Stand-in for the maker's analytics back-end error codes. It stands among the server's sources, not in stubs/,
// because its codes are the server's own ZDBErrorCode, which the stand-ins (built before the server) cannot see.
package com.zoho.bi.cloud;

import com.adventnet.zoho.db.common.ZDBErrorCode;

public interface CloudErrorCodes
{
    ZDBErrorCode CLOUD_API_ERROR = new ZDBErrorCode(9500, "CLOUD_API_ERROR", "zrpt.javaerr.cloud.api_error", 502);
}
