/*
 * Static helpers that read and change an organization's access restrictions: IP allow lists,
 * feature switches for private links, public views and email, and trusted domain lists. Each read
 * asks ZROrganizationProvider for the org's ZAOrgSecurityController and returns one of its values.
 * Each write runs a named SQL update and then registers a transaction end listener that drops the
 * cached controller for that org once the transaction commits. Later reads therefore load fresh
 * settings, while a rolled back write leaves the cache untouched. The string constants name the
 * properties that callers pass to the update methods.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.domain.CustomDomainErrorCodes;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.util.IPUtil;
import com.zoho.reports.cache.ZRCacheProvider;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.metadata.organization.ZAOrgSecurityController;
import com.zoho.reports.metadata.organization.ZROrganizationProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZAOrgAccessRestrictUtil {

	public static final String SHARING_TRUSTED_DOMAINS = "SHARING_TRUSTED_DOMAINS";
	public static final String PVTLINK_TRUSTED_DOMAINS = "PVTLINK_TRUSTED_DOMAINS";
	public static final String PUBLICVIEW_TRUSTED_DOMAINS = "PUBLICVIEW_TRUSTED_DOMAINS";
	public static final String EMAILVIEW_TRUSTED_DOMAINS = "EMAILVIEW_TRUSTED_DOMAINS";

	public static final String IPRESTRICT_ENABLE = "IPRESTRICT_ENABLE";
	public static final String IPRESTRICT_PUBLIC = "IPRESTRICT_PUBLIC";
	public static final String PUBLICSHARING_DISABLED = "PUBLICSHARING_DISABLED";
	public static final String PRIVATELINK_DISABLED = "PRIVATELINK_DISABLED";
	public static final String EMAILVIEW_DISABLED = "EMAILVIEW_DISABLED";

	public static final String SHARE_RESTRICTION = "SHARE_RESTRICTION";
	public static final String PRIVATELINK_RESTRICTION = "PRIVATELINK_RESTRICTION";
	public static final String PUBLICVIEW_RESTRICTION = "PUBLICVIEW_RESTRICTION";
	public static final String EMAIL_RESTRICTION = "EMAIL_RESTRICTION";

	/**
	 * Maps each trusted domain property to the table passed as the TABLE parameter; the
	 * double-brace form builds an anonymous HashMap subclass whose entries stay mutable.
	 */
	public static final HashMap<String, String> TYPE_VS_TABLE_NAMES = new HashMap<String, String>(){
		{
			put(SHARING_TRUSTED_DOMAINS, "ZAOrgShareTrustedDomains");
			put(PVTLINK_TRUSTED_DOMAINS, "ZAOrgPrivateLinkTrustedDomains");
			put(PUBLICVIEW_TRUSTED_DOMAINS, "ZAOrgPublicViewTrustedDomains");
			put(EMAILVIEW_TRUSTED_DOMAINS, "ZAOrgEmailTrustedDomains");
		}
	};

	private static final Logger LOGGER = Logger.getLogger(ZROrgProps.class.getName());


	/**
	 * Each getter fetches the controller again on every call, so two calls may read different
	 * states if the cache is dropped in between.
	 */
	public static ArrayList<Object[]> getAllowedIPsForOrg(long orgId) throws Exception {
		ZAOrgSecurityController zrRestrictConfig = ZROrganizationProvider.getOrgAccessRestrictions(orgId);
		return zrRestrictConfig.getAllowedIPs();
	}

	public static boolean isOrgLevelIPRestrictEnabled(long orgId) throws Exception{
		return ZROrganizationProvider.getOrgAccessRestrictions(orgId).isIPRestrictionEnabled();
	}

	public static boolean isIPRestrictAppliedForPublic(long orgId) throws Exception{
		return ZROrganizationProvider.getOrgAccessRestrictions(orgId).isIPRestrictionAppliedForPublic();
	}

	public static boolean isPrivateLinkFeatureDisabled(long orgId) throws Exception{
		return ZROrganizationProvider.getOrgAccessRestrictions(orgId).isPrivateLinkFeatureDisabled();
	}

	/**
	 * The public sharing name maps to the controller's public view methods; the same mapping holds
	 * for the public sharing domain methods below.
	 */
	public static boolean isPublicSharingFeatureDisabled(long orgId) throws Exception{
		return ZROrganizationProvider.getOrgAccessRestrictions(orgId).isPublicViewFeatureDisabled();
	}

	public static boolean isEmailFeatureDisabled(long orgId) throws Exception{
		return ZROrganizationProvider.getOrgAccessRestrictions(orgId).isEmailViewFeatureDisabled();
	}

	public static boolean isDomainRestrictEnabledForShare(long orgId) throws Exception{
		return ZROrganizationProvider.getOrgAccessRestrictions(orgId).isShareRestrictionEnabled();
	}

	public static ArrayList<String> getTrustedDomainsForShare(long orgId) throws Exception {
		return ZROrganizationProvider.getOrgAccessRestrictions(orgId).getTrustedDomainsForShare();
	}

	public static boolean isDomainRestrictEnabledForPvtLink(long orgId) throws Exception{
		return ZROrganizationProvider.getOrgAccessRestrictions(orgId).isPrivateLinkRestrictionEnabled();
	}

	public static ArrayList<String> getTrustedDomainsForPvtLink(long orgId) throws Exception {
		return ZROrganizationProvider.getOrgAccessRestrictions(orgId).getTrustedDomainsForPvtLink();
	}

	public static boolean isDomainRestrictEnabledForPublicSharing(long orgId) throws Exception{
		return ZROrganizationProvider.getOrgAccessRestrictions(orgId).isPublicViewRestrictionEnabled();
	}

	public static ArrayList<String> getTrustedDomainsForPublicSharing(long orgId) throws Exception {
		return ZROrganizationProvider.getOrgAccessRestrictions(orgId).getTrustedDomainsForPublicView();
	}

	public static boolean isDomainRestrictEnabledForEmail(long orgId) throws Exception{
		return ZROrganizationProvider.getOrgAccessRestrictions(orgId).isEmailRestrictionEnabled();
	}

	public static ArrayList<String> getTrustedDomainsForEmail(long orgId) throws Exception {
		return ZROrganizationProvider.getOrgAccessRestrictions(orgId).getTrustedDomainsForEmails();
	}

	/**
	 * Adds run before deletes, so a domain in both lists ends up removed. propName outside the
	 * four trusted domain keys gives a null table name. orgId is dereferenced only when a list is
	 * non-empty, yet the cache drop is registered in every case.
	 */
	public static void updateTrustedDomainsForProp(String propName, Object[][] addDomainsList, Object[] delDomainsList, Long orgId) throws Exception{
		String tableName = TYPE_VS_TABLE_NAMES.get(propName);
		if(addDomainsList != null && addDomainsList.length > 0) {
			LOGGER.log(Level.INFO, "ZAOrgAccessRestrictUtil.updateTrustedDomainsForProp called: propName: {0}, orgId : {1}", new Object[] {propName, orgId});
			// The update is routed through an adapter built from the org id string.
			SQLQueryAPI.executeUpdate("ZAAddTrustedDomains", new Object[][] { { "TABLE", tableName }, { "PROPNAME", propName }, 
				{ "DOMAINSLIST", addDomainsList }, { "ZSOID", orgId } }, new RptSQLAdapter(orgId.toString()),true);
		}

		if(delDomainsList != null && delDomainsList.length > 0) {
			LOGGER.log(Level.INFO, "ZAOrgAccessRestrictUtil.updateTrustedDomainsForProp called: propName: {0}, orgId : {1}", new Object[] {propName, orgId});
			SQLQueryAPI.executeUpdate("ZARemoveTrustedDomainsForShare", new Object[][]{{"TABLE", tableName},{"DOMAINSLIST", delDomainsList},
			{"ZSOID", orgId}}, new RptSQLAdapter(orgId.toString()), true);
		}

		// Dropping the cache only after commit keeps readers from caching values that might still
		// roll back.
		ZDBPackageAccessUtil.addTransactionEndListener((committed, callBackData) -> {
			if(committed) {
				ZRCacheProvider.dropCache(orgId, ZAOrgSecurityController.class);
			}
		}, null);
	}

	/**
	 * Translates the property name into the column to update and writes propVal to it as given,
	 * with no inversion.
	 */
	public static void  updateAccessPropForOrg(String propName, boolean propVal, long orgId) throws Exception{

		String colName = null;
		if(IPRESTRICT_ENABLE.equals(propName)) {
			colName = "IP_RESTRICTION";
		}
		else if(IPRESTRICT_PUBLIC.equals(propName)) {
			colName = "APPLYIPRESTRICT_PUBLIC";
		}
		else if(PUBLICSHARING_DISABLED.equals(propName)){
			colName = "PUBLICSHARING_ENABLED";
		}
		else if(PRIVATELINK_DISABLED.equals(propName)){
			colName = "PRIVATELINK_ENABLED";
		}
		else if(EMAILVIEW_DISABLED.equals(propName)){
			colName = "EMAILVIEW_ENABLED";
		}
		else if(SHARE_RESTRICTION.equals(propName)){
			colName = "SHARE_RESTRICTION";
		}
		else if(PRIVATELINK_RESTRICTION.equals(propName)){
			colName = "PRIVATELINK_RESTRICTION";
		}
		else if(PUBLICVIEW_RESTRICTION.equals(propName)){
			colName = "PUBLICVIEW_RESTRICTION";
		}
		else if(EMAIL_RESTRICTION.equals(propName)){
			colName = "EMAIL_RESTRICTION";
		}
		LOGGER.log(Level.INFO, "ZAOrgAccessRestrictUtil.updateAccessPropForOrg called: propName: {0}, orgId : {1}", new Object[] {propName, orgId});
		SQLQueryAPI.executeUpdate("ZAOrgAccessPropUpdate", new Object[][] { { "COLNAME", colName }, { "PROPVALUE", propVal }, 
		{ "ZSOID", orgId } }, new RptSQLAdapter(orgId + ""),true);

		ZDBPackageAccessUtil.addTransactionEndListener((committed, callBackData) -> {
			if(committed) {
				ZRCacheProvider.dropCache(orgId, ZAOrgSecurityController.class);
			}
		}, null);
	}

	/**
	 * Builds one [domain, zsoId] row per domain, e.g. ["a.com","b.com"] with 5 gives
	 * {{"a.com",5},{"b.com",5}}; an empty list gives an empty array.
	 */
	private static Object[][] constructDomainsForUpdate(ArrayList<String> domains, long zsoId) throws Exception{
		Object[][] domainsArray = new Object[domains.size()][2];

		for(int i=0; i<domains.size(); i++){

			domainsArray[i][0] = domains.get(i);
			domainsArray[i][1] = zsoId;
		}
		return domainsArray;
	}

	/**
	 * Each entry must be "start-end"; an entry without "-" makes range[1] throw
	 * ArrayIndexOutOfBoundsException. Nothing runs and no listener is registered for a null or
	 * empty array.
	 */
	public static void delIPRangesForOrg(String[] delIps, long orgId) throws Exception{
		if(delIps != null && delIps.length > 0){
			StringBuilder sb = new StringBuilder();

			// Builds one OR-joined condition, e.g. two entries give "( ZSOID=7 AND START_IP=a AND
			// END_IP=b ) OR ( ZSOID=7 AND START_IP=c AND END_IP=d )", with each IP converted by
			// IPUtil.IP_LONG; only exact start and end matches are deleted.
			for(int i=0; i<delIps.length; i++){
				String[] range = delIps[i].split("-");
				sb.append(" ( ZSOID=").append(orgId).append(" AND ").append("START_IP=")
				.append(IPUtil.IP_LONG(range[0])).append(" AND ").append("END_IP=").append(IPUtil.IP_LONG(range[1])).
				append(" ) ");

				if(i < delIps.length-1){
					sb.append(" OR ");
				}
			}
			SQLQueryAPI.executeUpdate("ZDBDeleteIPDetailsForOrg", new Object[][]{{"DELIPDETAILS",sb.toString()}}, null);

			ZDBPackageAccessUtil.addTransactionEndListener((committed, callBackData) -> {
				if(committed) {
					ZRCacheProvider.dropCache(orgId, ZAOrgSecurityController.class);
				}
			}, null);
		}
	}

	/**
	 * Every check runs before the insert, so one bad entry rejects the whole batch without writing
	 * anything. addIps must not be null.
	 */
	public static void addIPRangesForOrg(String[] addIps, long orgId) throws Exception{
		int rangeValsLen = addIps.length;

		for(int i = 0; i < rangeValsLen; i++){
			String fromToIp = addIps[i];
			for(int j = i + 1; j < rangeValsLen; j++){
				if(addIps[j].equals(fromToIp)){
					throw new ZDBException(CustomDomainErrorCodes.DM_IPADDRESS_DUPLICATE_RANGE);
				}
			}
		}
	    Object[][] ipDet = new Object[addIps.length][3];
        for(int i=0; i<addIps.length; i++){
            String[] range = addIps[i].split("-");

            // Address validity is checked before range order, so a malformed address reports the
            // invalid address error rather than the range error.
            boolean isIPAddressesValid = IPUtil.isIPAddressesValid(range);
            if(!isIPAddressesValid){
                throw new ZDBException(CustomDomainErrorCodes.DM_IPADDRESS_INVALID);
            }
			
			boolean isIPAddressRangeCorrect = IPUtil.isIPRangeValid(range[0], range[1]);
			if(!isIPAddressRangeCorrect){
				throw new ZDBException(CustomDomainErrorCodes.DM_IPADDRESS_RANGE_INVALID);
			}

            // Each row is [orgId, start as long, end as long], the form the insert query takes as
            // IPDETAILS.
            ipDet[i] = new Object[] {orgId, IPUtil.IP_LONG(range[0]), IPUtil.IP_LONG(range[1])};
        }
        
        try{
			SQLQueryAPI.executeUpdate("ZDBInsertIPDetailsForOrg", 
			new Object[][]{{"IPDETAILS",ipDet}}, null);
			
			ZDBPackageAccessUtil.addTransactionEndListener((committed, callBackData) -> {
				if(committed) {
					ZRCacheProvider.dropCache(orgId, ZAOrgSecurityController.class);
				}
			}, null);
		}
		catch(ZDBSQLException e){
			LOGGER.log(Level.SEVERE, "Exception while adding ip address" + orgId + e.getCause(), e);
			throw new ZDBException(CustomDomainErrorCodes.DM_IPADDRESS_DUPLICATE_RANGE);
		}
	}
}
