package com.adventnet.zoho.db.platformai.core;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public interface ZAPlatformAIErrorCodes {
    public static final ZDBErrorCode OPEN_AI_PORTAL_SETUP_ERROR = new ZDBErrorCode(2000, "OPEN_AI_PORTAL_SETUP_ERROR", "zrpt.javaerr.platformai.open_ai_portal_setup_error", 500);

    public static final ZDBErrorCode GENAI_NOT_SETUP = new ZDBErrorCode(2001, "GENAI_NOT_SETUP", "zrpt.javaerr.platformai.genai_not_setup", 400);

    public static final ZDBErrorCode OPENAI_API_ERROR = new ZDBErrorCode(2002, "OPENAI_API_ERROR", "zrpt.javaerr.platformai.openai_api_error", 500);

    public static final ZDBErrorCode OPENAI_INVALID_APIKEY = new ZDBErrorCode(2003, "OPENAI_INVALID_APIKEY", "zrpt.javaerr.platformai.openai_invalid_apikey", 400);

    public static final ZDBErrorCode OPENAI_TOKEN_LIMIT_EXCEEDED = new ZDBErrorCode(2004, "OPENAI_TOKEN_LIMIT_EXCEEDED", "zrpt.javaerr.platformai.openai_token_limit_exceeded", 400);
}
