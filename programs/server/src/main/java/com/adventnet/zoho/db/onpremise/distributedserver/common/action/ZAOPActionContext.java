/*
 * Request context that carries the ZDBRequest wrapper; its setter is package-private, so only
 * classes in this package can attach the request.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.common.action;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.onprem.fw.action.RequestContext;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
public class ZAOPActionContext extends RequestContext {
    @Getter
    @Setter(value = AccessLevel.PACKAGE)
    private ZDBRequest zdbRequest;

        /**
         * The cast is unchecked and the object is always a plain ZAOPActionContext, so callers
         * must bind RC to ZAOPActionContext itself.
         */
        public static <RC extends ZAOPActionContext> RC createDefaultContext()
    {
        return (RC) new ZAOPActionContext();
    }
}
