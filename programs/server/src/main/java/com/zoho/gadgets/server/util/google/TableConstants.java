/*
 * Holds one public String constant per product key, each set to one of eight uppercase group
 * values: GOOGLECRM, GOOGLEMANAGEMENT, GOOGLEBUSINESS, GOOGLEFINANCE, GOOGLESALES,
 * GOOGLECOLLABORATION, GOOGLEIT and GOOGLEEVENT. Many keys share a value, so the fields work as a
 * many-to-one lookup from product key to group, not as distinct ids. Each field is static final
 * and set from a literal, which makes it a compile-time constant that Java copies into every class
 * reading it, so a changed value reaches only code recompiled afterwards.
 */
package com.zoho.gadgets.server.util.google;

/**
 * Has no methods and only the implicit constructor; callers read the static fields directly.
 */
public class TableConstants {

    /**
     * GTABLE_ZCRM is the only key with the value GOOGLECRM, so that group holds a single product.
     */
    public static final String GTABLE_ZCRM = "GOOGLECRM";

    /**
     * Five keys share GOOGLEMANAGEMENT; equal literals are interned, so these fields even compare
     * equal with ==, and a group value alone cannot tell which key produced it.
     */
    public static final String GTABLE_ZPROJECTS = "GOOGLEMANAGEMENT";

    public static final String GTABLE_ZCAMPAIGNS = "GOOGLEMANAGEMENT";

    public static final String GTABLE_ZCAMPAIGNSIGN = "GOOGLEMANAGEMENT";

    public static final String GTABLE_ZOHOMARKETINGHUB = "GOOGLEMANAGEMENT";

    public static final String GTABLE_ZOHOSPRINTS = "GOOGLEMANAGEMENT";

    /**
     * Eight keys, through GTABLE_CWCONSOLE, share GOOGLEBUSINESS.
     */
    public static final String GTABLE_ZREPORTS = "GOOGLEBUSINESS";

    public static final String GTABLE_ZCREATOR = "GOOGLEBUSINESS";

    public static final String GTABLE_ZOHOBOOKINGS = "GOOGLEBUSINESS";

    public static final String GTABLE_ZOHOPAGESENSE = "GOOGLEBUSINESS";

    public static final String GTABLE_ZOHODATAPREP = "GOOGLEBUSINESS";

    public static final String GTABLE_ZOHOSTORE = "GOOGLEBUSINESS";

    public static final String GTABLE_ZOHOINK = "GOOGLEBUSINESS";

    public static final String GTABLE_CWCONSOLE = "GOOGLEBUSINESS";

    /**
     * Six keys, through GTABLE_ZOHORECEIPTS, share GOOGLEFINANCE.
     */
    public static final String GTABLE_ZOHOBOOKS = "GOOGLEFINANCE";

    public static final String GTABLE_ZOHOINVOICE = "GOOGLEFINANCE";

    public static final String GTABLE_ZOHOEXPENSE = "GOOGLEFINANCE";

    public static final String GTABLE_ZOHOINVENTORY = "GOOGLEFINANCE";

    public static final String GTABLE_ZOHOSUBSCRIPTIONS = "GOOGLEFINANCE";

    public static final String GTABLE_ZOHORECEIPTS = "GOOGLEFINANCE";

    /**
     * Seven keys, through GTABLE_LANDINGPAGE, share GOOGLESALES.
     */
    public static final String GTABLE_ZSURVEY = "GOOGLESALES";

    public static final String GTABLE_ZFORMS = "GOOGLESALES";

    public static final String GTABLE_ZCMANAGER = "GOOGLESALES";

    public static final String GTABLE_SALESINBOX = "GOOGLESALES";

    public static final String GTABLE_ZSITES = "GOOGLESALES";

    public static final String GTABLE_ZSALESIQ = "GOOGLESALES";

    public static final String GTABLE_LANDINGPAGE = "GOOGLESALES";

    /**
     * Thirteen keys, through GTABLE_NOTEBOOK, share GOOGLECOLLABORATION, the largest group here.
     */
    public static final String GTABLE_ZPEOPLE = "GOOGLECOLLABORATION";

    public static final String GTABLE_ZPULSE = "GOOGLECOLLABORATION";

    public static final String GTABLE_ZMEETING = "GOOGLECOLLABORATION";

    public static final String GTABLE_ZMAIL = "GOOGLECOLLABORATION";

    public static final String GTABLE_ZMINTEGRATION = "GOOGLECOLLABORATION";

    public static final String GTABLE_ZDISCUSSIONS = "GOOGLECOLLABORATION";

    public static final String GTABLE_ZOHODOCS = "GOOGLECOLLABORATION";

    public static final String GTABLE_ZOHOCONTACTS = "GOOGLECOLLABORATION";

    public static final String GTABLE_ZOHOASSIST = "GOOGLECOLLABORATION";

    public static final String GTABLE_TEAMDRIVE = "GOOGLECOLLABORATION";

    public static final String GTABLE_ZOHOBIGIN = "GOOGLECOLLABORATION";

    public static final String GTABLE_ZOHOSEARCH = "GOOGLECOLLABORATION";

    public static final String GTABLE_NOTEBOOK = "GOOGLECOLLABORATION";

    /**
     * Seven keys, through GTABLE_LIVEDESK, share GOOGLEIT.
     */
    public static final String GTABLE_ZRECRUIT = "GOOGLEIT";

    public static final String GTABLE_ZOHOWORKERLY = "GOOGLEIT";

    public static final String GTABLE_SDP = "GOOGLEIT";

    public static final String GTABLE_ZOHOSUPPORT = "GOOGLEIT";

    public static final String GTABLE_ZVAULT = "GOOGLEIT";

    public static final String GTABLE_ZWIKI = "GOOGLEIT";

    public static final String GTABLE_LIVEDESK = "GOOGLEIT";

    /**
     * The last twelve keys all share GOOGLEEVENT.
     */
    public static final String GTABLE_ZCALENDAR = "GOOGLEEVENT";

    public static final String GTABLE_ZEVENTZ = "GOOGLEEVENT";

    public static final String GTABLE_ZOHOSTART = "GOOGLEEVENT";

    /**
     * GTABLE_ZCRMPLATFORM maps to GOOGLEEVENT, not GOOGLECRM as GTABLE_ZCRM does, so keys with
     * similar names can land in different groups.
     */
    public static final String GTABLE_ZCRMPLATFORM =  "GOOGLEEVENT";

    public static final String GTABLE_ZSHEET = "GOOGLEEVENT";

    /**
     * GTABLE_ZSHEET and GTABLE_SHEET hold the same value, so either key gives identical results.
     */
    public static final String GTABLE_SHEET = "GOOGLEEVENT";

    public static final String GTABLE_WRITER = "GOOGLEEVENT";

    public static final String GTABLE_SHOW = "GOOGLEEVENT";

    public static final String GTABLE_SHEETAPP = "GOOGLEEVENT";

    public static final String GTABLE_ZOHOACCOUNTS = "GOOGLEEVENT";

    public static final String GTABLE_ZCHELPDESK = "GOOGLEEVENT";

    public static final String GTABLE_ZOHOOFFICE = "GOOGLEEVENT";
}
