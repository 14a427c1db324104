package com.adventnet.zoho.db.domainmap;

import com.adventnet.zoho.db.common.ZDBRequest;

/**
 * A domain the service is reached under: the default one or a white-label (custom or plugin)
 * domain. The domain maps of com.adventnet.zoho.db.domain (ZDBDomainMap) are the ones; this type
 * names what callers use of them, and holder gives a domain's properties kept in Redis.
 */
public abstract class ZADomainMap {

    public DomainMapRedisHolder holder;

    public abstract Long getDomainId();

    public abstract String getZAID();

    public abstract String getEMailSuffix(ZDBRequest request);

    public abstract String getHeaderHme(ZDBRequest request);

    public abstract int getHeaderOpt(ZDBRequest request);

    public abstract String getLogoLinkURL(ZDBRequest request) throws Exception;

    public abstract String getProductName(ZDBRequest request);

    public abstract String getServerAliasURL(ZDBRequest request) throws Exception;

    public abstract String getServerURL(ZDBRequest request) throws Exception;

    public abstract String getUserLogo(ZDBRequest request) throws Exception;

    public abstract String getWhiteProductLogo(ZDBRequest request) throws Exception;

    public abstract String getSupportMailId(ZDBRequest request);

    public abstract String getAuditMailId();

    public abstract String getEmailIdForDataExport() throws Exception;

    public abstract boolean isAllowedIPsConfig();

    public abstract boolean isCustomDomain() throws Exception;

    public abstract boolean isDomainAvailable();

    public abstract boolean isEnableGDrive();

    public abstract boolean isEnableHelpLink();

    public abstract boolean isEnableHmeLink();

    public abstract boolean isEnableSoutLink();

    public abstract boolean isEnableSubsLink(ZDBRequest request);

    public abstract boolean isHomeDashboard();

    public abstract boolean isLogoRebranded();

    public abstract boolean isZoho();

    public abstract boolean isZohoAU();
}
