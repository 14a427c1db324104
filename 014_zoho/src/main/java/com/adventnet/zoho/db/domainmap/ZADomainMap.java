package com.adventnet.zoho.db.domainmap;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

public class ZADomainMap {
    public Object holder;

    public Object getDomainId() {
        throw new UnsupportedOperationException("ZADomainMap.getDomainId not written yet");
    }

    public String getEMailSuffix(ZDBRequest request) {
        throw new UnsupportedOperationException("ZADomainMap.getEMailSuffix not written yet");
    }

    public Object getHeaderHme(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZADomainMap.getHeaderHme not written yet");
    }

    public String getHeaderOpt(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZADomainMap.getHeaderOpt not written yet");
    }

    public String getLogoLinkURL(ZDBRequest request) {
        throw new UnsupportedOperationException("ZADomainMap.getLogoLinkURL not written yet");
    }

    public String getProductName(ZDBRequest request) {
        throw new UnsupportedOperationException("ZADomainMap.getProductName not written yet");
    }

    public String getServerAliasURL(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZADomainMap.getServerAliasURL not written yet");
    }

    public Object getServerURL(ZDBRequest request) {
        throw new UnsupportedOperationException("ZADomainMap.getServerURL not written yet");
    }

    public Object getUserLogo(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZADomainMap.getUserLogo not written yet");
    }

    public Object getWhiteProductLogo(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZADomainMap.getWhiteProductLogo not written yet");
    }

    public String getZAID() {
        throw new UnsupportedOperationException("ZADomainMap.getZAID not written yet");
    }

    public boolean isAllowedIPsConfig() {
        throw new UnsupportedOperationException("ZADomainMap.isAllowedIPsConfig not written yet");
    }

    public boolean isCustomDomain() {
        throw new UnsupportedOperationException("ZADomainMap.isCustomDomain not written yet");
    }

    public boolean isDomainAvailable() {
        throw new UnsupportedOperationException("ZADomainMap.isDomainAvailable not written yet");
    }

    public boolean isEnableGDrive() {
        throw new UnsupportedOperationException("ZADomainMap.isEnableGDrive not written yet");
    }

    public Object isEnableHelpLink() {
        throw new UnsupportedOperationException("ZADomainMap.isEnableHelpLink not written yet");
    }

    public Object isEnableHmeLink() {
        throw new UnsupportedOperationException("ZADomainMap.isEnableHmeLink not written yet");
    }

    public Object isEnableSoutLink() {
        throw new UnsupportedOperationException("ZADomainMap.isEnableSoutLink not written yet");
    }

    public Object isEnableSubsLink(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZADomainMap.isEnableSubsLink not written yet");
    }

    public boolean isHomeDashboard() {
        throw new UnsupportedOperationException("ZADomainMap.isHomeDashboard not written yet");
    }

    public Object isLogoRebranded() {
        throw new UnsupportedOperationException("ZADomainMap.isLogoRebranded not written yet");
    }

    public Object isZoho() {
        throw new UnsupportedOperationException("ZADomainMap.isZoho not written yet");
    }

    public boolean isZohoAU() {
        throw new UnsupportedOperationException("ZADomainMap.isZohoAU not written yet");
    }
}
