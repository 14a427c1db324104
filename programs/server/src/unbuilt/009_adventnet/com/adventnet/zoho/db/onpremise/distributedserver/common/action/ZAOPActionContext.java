/*
 * Request context holding the ZDBRequest wrapper; any class may read it, but only this package may
 * set it.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.common.action;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.onprem.fw.action.RequestContext;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter(AccessLevel.PACKAGE)
public class ZAOPActionContext extends RequestContext {
	private ZDBRequest zdbRequest;
}
