package com.adventnet.zoho.db.domainmap;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

public class ZADomainAPI {
    public static String getContactNumber(ZDBRequest request) {
        throw new UnsupportedOperationException("ZADomainAPI.getContactNumber not written yet");
    }

    public static ZADomainMap getDefaultDomainMap() {
        throw new UnsupportedOperationException("ZADomainAPI.getDefaultDomainMap not written yet");
    }

    public static ZADomainMap getDefaultInst(ZDBRequest request) {
        throw new UnsupportedOperationException("ZADomainAPI.getDefaultInst not written yet");
    }

    public static ZADomainMap getDomainMap(ZDBRequest request) {
        throw new UnsupportedOperationException("ZADomainAPI.getDomainMap not written yet");
    }

    public static ZADomainMap getDomainMapFromZAID(String name) {
        throw new UnsupportedOperationException("ZADomainAPI.getDomainMapFromZAID not written yet");
    }

    public static String getLoginDescription() {
        throw new UnsupportedOperationException("ZADomainAPI.getLoginDescription not written yet");
    }

    public static String getProductName() {
        throw new UnsupportedOperationException("ZADomainAPI.getProductName not written yet");
    }

    public static String getProductName(ZDBRequest request) {
        throw new UnsupportedOperationException("ZADomainAPI.getProductName not written yet");
    }

    public static String getRealProductName() {
        throw new UnsupportedOperationException("ZADomainAPI.getRealProductName not written yet");
    }

    public static String getRebrandLoader() {
        throw new UnsupportedOperationException("ZADomainAPI.getRebrandLoader not written yet");
    }

    public static Object getSalesMailId() {
        throw new UnsupportedOperationException("ZADomainAPI.getSalesMailId not written yet");
    }

    public static String getServerAliasUrl() {
        throw new UnsupportedOperationException("ZADomainAPI.getServerAliasUrl not written yet");
    }

    public static String getServerAliasUrl(ZDBRequest request) {
        throw new UnsupportedOperationException("ZADomainAPI.getServerAliasUrl not written yet");
    }

    public static String getSupportMailId() {
        throw new UnsupportedOperationException("ZADomainAPI.getSupportMailId not written yet");
    }

    public static String getSupportMailId(ZDBRequest request) {
        throw new UnsupportedOperationException("ZADomainAPI.getSupportMailId not written yet");
    }

    public static boolean isClientPortalAdminForView(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZADomainAPI.isClientPortalAdminForView not written yet");
    }

    public static Object isDMAdmin(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZADomainAPI.isDMAdmin not written yet");
    }

    public static boolean isFaviconRebranded() {
        throw new UnsupportedOperationException("ZADomainAPI.isFaviconRebranded not written yet");
    }

    public static boolean isLoaderRebranded() {
        throw new UnsupportedOperationException("ZADomainAPI.isLoaderRebranded not written yet");
    }

    public static boolean isLogoRebranded() {
        throw new UnsupportedOperationException("ZADomainAPI.isLogoRebranded not written yet");
    }

    public static boolean isRebranded() {
        throw new UnsupportedOperationException("ZADomainAPI.isRebranded not written yet");
    }

    public static boolean isReservedDomain(String name) {
        throw new UnsupportedOperationException("ZADomainAPI.isReservedDomain not written yet");
    }
}
