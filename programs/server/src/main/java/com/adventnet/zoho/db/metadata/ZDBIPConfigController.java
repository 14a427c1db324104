/*
 * Loads the allowed-IP rows for the user's ZUID and the request's domain through the named query
 * ZDBAllowedIPDetails, and stores the list on the request as ZDBIPCONFIG for the view. Rows whose
 * fourth value is null get true in its place.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;

public class ZDBIPConfigController extends DefaultViewController {
	
	public void updateViewModel(ViewContext viewCtx) throws Exception{
		ZDBRequest req = new ZDBRequestHttpImpl(viewCtx.getRequest());
		Long zuid = req.getZUID();
		// The domain name is escaped for LIKE patterns before the domain map is looked up.
		String domainName = EscapeUtil.escSplCharsAsSQLForLike(req.getDomainName());
		ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(domainName);
		String domainId = dm.getDomainId().toString();
		String sql = SQLQueryAPI.getSQLString("ZDBAllowedIPDetails", new Object[][]{{"ZUID", zuid}, {"DOMAINID", domainId}, {"LIMITCLAUSE", ""}}, true);
		ArrayList<Object[]> al = SQLQueryAPI.getAsListOfArray(sql, null);
		for(int i=0; i < al.size(); i++){
			Object[] objArr = al.get(i);
			if(objArr[3] == null){
				objArr[3] = true;
			}
		}
		req.setAttribute("ZDBIPCONFIG",al);
	}
	
}
