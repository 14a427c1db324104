/*
 * Reads and writes per-organization key/value properties. Reads go through the organization object
 * returned by ZROrganizationProvider. Writes go through named SQL queries, and then the cached
 * ZROrganization for that org is dropped when the surrounding transaction commits. Because of that
 * ordering, readers inside the same transaction may still see the old value, and a rolled-back
 * write leaves the cache untouched.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.reports.cache.ZRCacheProvider;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.metadata.organization.ZROrganization;
import com.zoho.reports.metadata.organization.ZROrganizationProvider;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROrgProps {
	private static final Logger LOGGER = Logger.getLogger(ZROrgProps.class.getName());
	
	public static Map<String,String> getAllOrgProps(Long zsoId) throws Exception {
		ZROrganization zrOrgConfig = ZROrganizationProvider.getOrganization(zsoId);
		return zrOrgConfig.getOrgProps();
	}
	
	public static String getOrgProp(String propName, Long orgId) throws Exception{
		return getOrgProp(propName, orgId, null);
	}
	
	/**
	 * The default replaces only a null value. An empty string stored for the property is returned
	 * as is.
	 */
	public static String getOrgProp(String propName, Long orgId, String defaultValue) throws Exception{
		ZROrganization zrOrgConfig = ZROrganizationProvider.getOrganization(orgId);
		String propVal = zrOrgConfig.getOrgPropValue(propName);
		if(propVal == null && defaultValue != null){
			return defaultValue;
		}
		return propVal;
	}
	
    public static void updateOrgProp(String propName, String propValue, Long orgId) throws Exception {
		updateOrgProp(propName, propValue, orgId, null);
	}

	/** Through the given adapter; a null adapter is the organization's own. */
    public static void updateOrgProp(String propName, String propValue, Long orgId, Adapter adapter) throws Exception {
		LOGGER.log(Level.INFO, "ZROrgProps.updateOrgProp called: propName: {0}, orgId : {1}", new Object[]{propName, orgId});
		// With no adapter given, a RptSQLAdapter for the org's own id is used.
		SQLQueryAPI.executeUpdate("ZDBUpdateZROrgProp", new Object[][]{{"PROPNAME", propName},{"PROPVALUE", propValue}, {"ORGID", orgId}},adapter != null ? adapter : new RptSQLAdapter(orgId.toString()),true);
		// Clear cache once the transaction commits
        ZDBPackageAccessUtil.addTransactionEndListener((committed, callBackData) -> {
        if(committed) {
                ZRCacheProvider.dropCache(orgId, ZROrganization.class);
            }
        }, null);
    }

    /**
     * Always uses the org's own adapter. The cache is cleared on commit, in the same way as
     * updateOrgProp.
     */
    public static void deleteZROrgProp(String propName, Long orgId) throws Exception{
		LOGGER.log(Level.INFO, "ZROrgProps.deleteZROrgProp called: propName: {0}, orgId : {1}", new Object[]{propName, orgId});
		SQLQueryAPI.executeUpdate("ZDBDeleteZROrgProps", new Object[][]{{"PROPNAME", propName}, {"ORGID", orgId}},new RptSQLAdapter(orgId.toString()));
		// Clear cache once the transaction commits
        ZDBPackageAccessUtil.addTransactionEndListener((committed, callBackData) -> {
            if(committed) {
                ZRCacheProvider.dropCache(orgId, ZROrganization.class);
            }
        }, null);
    }
}
