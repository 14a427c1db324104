package com.adventnet.zoho.db.platformai.core;

import com.adventnet.zoho.db.common.ZDBRequest;

public interface PlatformAIFactoryUtil {
    /** The stored GenAI token row of the request's organization; null when none is configured. */
    Object[] getTokenDetails(ZDBRequest req) throws Exception;

    boolean isGenAIEnabled(Long zsoId, ZDBRequest req) throws Exception;
}
