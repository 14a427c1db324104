/*
 * Holds constants that security classes pick up by implementing this interface, as
 * ZDBSecurityConfigAPI does. They include access levels, permission flag names with their numeric
 * codes, fixed positions into result rows and config arrays, pseudo-user names with negative
 * ZUIDs, and property keys. Many String fields are read once from AppResources while the interface
 * is initialized. SUPPORT_ZUID and COLDB_GRID_ID are parsed with Long.parseLong and
 * Integer.parseInt, so a missing or non-numeric property throws during that initialization, and
 * every class using these constants fails with it.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.sas.container.AppResources;

import java.util.regex.Pattern;

public interface ZDBSecurityConstants {

    /**
     * These are boxed Integer values 0, 1 and 2, and they line up with the entries of
     * ACCESS_DISPNAMES. ORGPUBLIC has the same value as READWRITE, so the meaning of 2 depends on
     * which field it is read from.
     */
    public static final Integer      NONE             = 0, READONLY = 1, READWRITE = 2;
    /** A view's public permission level (PUBLICPERMLEVEL) when it is public to the owner's organization only. */
    public static final Integer      ORGPUBLIC        = 2;
    /**
     * Each flag name pairs with the _PERM code of the same stem (READ with READ_PERM, ADD with
     * ADD_PERM). Pair them by name, not by order: MODIFY is declared before ADD here, yet ADD_PERM
     * is 4 and MODIFY_PERM is 5, and UPDATEIMPORT_PERM (9) comes before TRUNCATEIMPORT_PERM (10).
     */
    public static final String       READ             = "CANREAD";
    public static final String       EXPORT           = "CANEXPORT";
    public static final String       VUD              = "CANVUD";
    public static final String       MODIFY           = "CANMODIFY";
    public static final String       ADD              = "CANADD";
    public static final String       DELETE           = "CANDELETE";
    public static final String       DELETEALL        = "CANDELETEALL";
    public static final String       APPENDADD        = "CANAPPENDIMPORT";
    public static final String       TRUNCATEADD      = "CANTRUNCATEIMPORT";
    public static final String       UPDATEADD        = "CANUPDATEIMPORT";
    public static final String       DELETEUPDATEADD  = "CANDELUPDATEADDIMPORT";
    public static final String       SHARE            = "CANSHARE";
    public static final String       VUD_SHOWSELCOLS  = "VUD_SHOWSELCOLS";
    public static final String       DRILLDOWN        = "CANDRILLDOWN";
    public static final String       DYNDRILL_INDEX   = "DYNDRILL_INDEX";
    public static final String       DISCUSSION       = "ALLOWDISCUSSION";
    
    
    /**
     * Codes 1 to 16 are permissions. Codes 17 to 25 continue the same run for user status,
     * shared-by and shared-to, filter criteria, permission id, ZAID and the group flag, so a new
     * code must not reuse any value from 1 to 25.
     */
    public static final int          READ_PERM        = 1;
    public static final int          EXPORT_PERM      = 2;
    public static final int          VUD_PERM         = 3;
    public static final int          ADD_PERM         = 4;
    public static final int          MODIFY_PERM      = 5;
    public static final int          DELETE_PERM      = 6;
    public static final int          DELETEALL_PERM   = 7;
    public static final int          APPENDIMPORT_PERM = 8;
    public static final int          UPDATEIMPORT_PERM = 9;
    public static final int          TRUNCATEIMPORT_PERM = 10;
    public static final int          DELUPDATEADDIMPORT_PERM = 11;
    public static final int          SHARE_PERM =                12;
    public static final int          VUD_SHOWSELCOLS_PERM = 13;
    public static final int          DRILLDOWN_PERM       = 14;
    public static final int          DISCUSSION_PERM      = 15;
    public static final int          DYNDRILL_INDEX_PERM =      16;
    public static final int          VIEW_USER_STATUS = 17;
    public static final int          SHAREDBY     = 18;
    public static final int          SHAREDTO     = 19;
    public static final int          FILTERCRITERIA = 20;
    public static final int          INHERITPARENTFILTERCRITERIA = 21;
    public static final int          PERMID = 22;
    public static final int          ZAID = 23;
    public static final int          SHAREDBY_ZAID = 24;
    public static final int          ISGROUP = 25;

    /**
     * These _GPOS positions form a separate layout from the _QPOS ones below. For example, a
     * filter criterion is at 19 here but at 23 in a _QPOS row, so mixing the two reads the wrong
     * column.
     */
    public static final int          OBJID     =                0;
    public static final int          VIEWNAME  =                17;
    public static final int          VIEWTYPE     =                18;
    public static final int          FILTERCRITERIA_GPOS = 19;
    public static final int          INHERITPARENTFILTERCRITERIA_GPOS = 20;
    public static final int          PERMID_GPOS = 21;
    public static final int          INVALIDFILTERCRITERION_GPOS = 23;

    /**
     * These zero-based indexes sit one below their _PERM codes: READ_PERM 1 maps to 0, EXPORT_PERM
     * 2 maps to 1 and VUD_PERM 3 maps to 2.
     */
    public static final int          READ_PERM_IDX    = 0;
    public static final int          EXPORT_PERM_IDX  = 1;
    public static final int          VUD_PERM_IDX     = 2;
    /**
     * The INTEG indexes run from 0 to 7, and INTEG_RSCONFIG_LENGTH (8) equals their count, so
     * adding an index means raising that length too.
     */
    public static final int          INTEG_TIME_IDX       = 0;
    public static final int          INTEG_OBJID_IDX      = 1;
    public static final int          INTEG_CRITERIA_IDX   = 2;
    public static final int          INTEG_VUD_IDX        = 3;
    public static final int          INTEG_EXP_IDX        = 4;
    public static final int          INTEG_DESIGN_IDX     = 5;  
    public static final int          INTEG_DRILLDOWN_IDX  = 6;
    public static final int          INTEG_SEL_VUD_COLS_IDX = 7;

    /**
     * A VUD config holds its time at 0 and its type at 1, with columns from 2 onward. Type 0 is
     * VUDCONFIG_TYPE_NAMEMODEL.
     */
    public static final int          VUDCONFIG_TIME_INDEX         = 0;
    public static final int          VUDCONFIG_TYPE_INDEX         = 1;
    public static final int          VUDCONFIG_TYPE_NAMEMODEL     = 0;
    public static final int          VUDCONFIG_COLUMNS_START_INDEX= 2;
    
    public static final int          INTEG_RSCONFIG_LENGTH = 8;
    /**
     * In a _QPOS row the email is at 0 and the fields at 17 to 29 run without gaps. USER_STATUS
     * (20) lacks the suffix but belongs to the same run, between VIEWTYPE_QPOS 19 and
     * SHAREDBY_QPOS 21.
     */
    public static final int          USER_EMAILID_QPOS         = 0;
    public static final int          OBJID_QPOS                = 17;
    public static final int          DISPNAME_QPOS             = 18;
    public static final int          VIEWTYPE_QPOS             = 19;
    public static final int          USER_STATUS               = 20;
    public static final int          SHAREDBY_QPOS             = 21;
    public static final int          SHAREDTO_QPOS             = 22;
    public static final int          FILTERCRITERIA_QPOS       = 23;
    public static final int          INHERITPARENTCRITERIA_QPOS= 24;
    public static final int          PERMID_QPOS               = 25;
    public static final int          SHAREDTOZAID_QPOS         = 26;
    public static final int          SHAREDBYZAID_QPOS         = 27;
    public static final int          INVALIDFILTERCRITERIA_QPOS = 28;
    public static final int          ISGROUP_QPOS              = 29;

    /**
     * These are positions 0 to 4 within one parameter entry.
     */
    public static final int          PARAMNAME        = 0;
    public static final int          PARAMVAL         = 1;
    public static final int          PARAMTYPE        = 2;
    public static final int          URLMETHOD        = 3;
    public static final int          DYNAMICTYPE      = 4;

    /**
     * The current and last-synced date, time and datetime kinds are numbered 1 to 6.
     */
    public static final int CURRENT_DATE = 1;
    public static final int CURRENT_TIME = 2;
    public static final int CURRENT_DATETIME = 3;
    public static final int LAST_SYNCED_DATE = 4;
    public static final int LAST_SYNCED_TIME = 5;
    public static final int LAST_SYNCED_DATETIME = 6;

    

    /**
     * This array is indexed by access level: NONE 0 gives "None" and READWRITE 2 gives
     * "Read/Write". Index 3 has no level constant declared here.
     */
    public static final String       ACCESS_DISPNAMES[] = {"None", "Read Only", "Read/Write", "Read/Write/Modify Design"};

    /**
     * Each pseudo-user pairs a display name with a negative ZUID: public -20, private link -30.
     */
    public static final String       PUBLIC_USER_NAME   = "Public Visitor";
    public static final String       PRIVATE_USER_NAME  = "Private Link";
    public static final long         PUBLIC_USER_ZUID   = -20L;
    public static final long         PRIVATE_USER_ZUID  = -30L;
    /**
     * SCHEDULE_USER_EMAILID holds the same address, so an email match alone does not tell the
     * public user from the schedule user.
     */
    public static final String       PUBLIC_USER_EMAILID = "publicuser@mail.example";  
    public static final String       COMMONNAMESPACE    = "COMMON_NAMESPACE";
    public static final String       PREBUILD           = "PREBUILD";
    /**
     * When build.type is not set, this falls back to "POSTBUILD"; PREBUILD gives the other value
     * to compare against.
     */
    public static final String       BUILDTYPE                = AppResources.getProperty("build.type", "POSTBUILD");
    public static final String       SHAREINFONAMESPACE       = AppResources.getProperty("SHAREINFONAMESPACE");
    public static final String       SHAREINFONAMESPACEZSOID  = AppResources.getProperty("SHAREINFONAMESPACEZSOID");
    public static final String       AUDITLOGNAMESPACE        = AppResources.getProperty("AUDITLOGNAMESPACE");
    public static final String       SHAREINFONAMESPACE_USERNAME = AppResources.getProperty("SHAREINFONAMESPACE_USERNAME");
    public static final String       ZRADMINTOOLSNAMESPACE       = AppResources.getProperty("ZRADMINTOOLSNAMESPACE");
    public static final String       ERRORNAMESPACE              = AppResources.getProperty("zdb.error.namespace");
    public static final String       ERRORNAMESPACEZSOID         = AppResources.getProperty("zdb.error.namespaceZSOID");
    public static final String       ERRORNAMESPACE_USERNAME     = AppResources.getProperty("zdb.error.namespace.username");
    /**
     * When ZDBUtil.IS_SAS_BUILD is true, the user name comes from its own property; otherwise it
     * is the SHAREINFONAMESPACE value. That field is declared above, which Java requires for this
     * simple-name reference in an initializer.
     */
    public static final String       CURRENT_GEODBUSER            = ZDBUtil.IS_SAS_BUILD ? AppResources.getProperty("GEODATANAMESPACE_CURRENT_USERNAME") :
                                                                    SHAREINFONAMESPACE;
    public static final String       SDP_TEMPLATE_USERNAME       = AppResources.getProperty("zdb.sdp.namespace.username");
    public static final String       SDP_MSP_TEMPLATE_USERNAME       = AppResources.getProperty("zdb.sdpmsp.namespace.username");
    public static final String       SCP_TEMPLATE_USERNAME       = AppResources.getProperty("zdb.scp.namespace.username");
    public static final String       SDP_TEMPLATE_SPACE            = AppResources.getProperty("zdb.sdp.namespace");
    public static final String       SCP_TEMPLATE_SPACE            = AppResources.getProperty("zdb.scp.namespace");
    public static final String       SDP_TEMPLATE_SPACEZSOID        = AppResources.getProperty("zdb.sdp.namespaceZSOID");
    public static final String       SDP_MSP_TEMPLATE_SPACEZSOID        = AppResources.getProperty("zdb.sdpmsp.namespaceZSOID");
    public static final String       SCP_TEMPLATE_SPACEZSOID        = AppResources.getProperty("zdb.scp.namespaceZSOID");
    public static final String       ZROP_SAMPLE_DATA_USERNAME   = AppResources.getProperty("zdb.zrop.sample.data.namespace.username");
    public static final String       MARKETINGNAMESPACE          = AppResources.getProperty("zdb.marketing.namespace");
    public static final String       STOREURL                    = AppResources.getProperty("store.org.pricing.migration");
    public static final String       SCHEDULE_USER_NAME = "System Schedule";
    public static final long         SCHEDULE_USER_ZUID = -2L;
    public static final String       SCHEDULE_USER_EMAILID = "publicuser@mail.example";  
    /**
     * A group entry uses the email placeholder "dbgroup" with ZUID -9.
     */
    public static final String       GROUP_EMAILID      = "dbgroup";
    public static final long         GROUP_ZUID         = -9L;
    /**
     * These sentinel ids are all negative and distinct from one another, and from the pseudo-user
     * ZUIDs above.
     */
    public static final long         CREATED_BY_SELF    = -1L;
    public static final long         NON_ZOHO_USER_ZUID = -10L;
    public static final long         UNSET_ZSOID        = -9753L;
    public static final long         DUMMY_ZUID         = -999L;
    public static final long         DUMMY_USERID       = -998L;
    public static final Long         ZRSUPPORTDEFAULTADMIN = -654321L;
    
    
    public static final String       DUMMY_EMAILID    = "DUMMY_EMAILID";
    /**
     * These two arrays run in parallel: index 0 is public, 1 is private link and 2 is group. The
     * third entry of NON_USERS is the group email placeholder rather than a display name, and both
     * arrays must change together.
     */
    public static final String      NON_USERS[] = {PUBLIC_USER_NAME, PRIVATE_USER_NAME, GROUP_EMAILID};
    public static final Long         NON_USER_ZUIDS[] = {PUBLIC_USER_ZUID, PRIVATE_USER_ZUID, GROUP_ZUID};

    /**
     * Falls back to the given address when zdb.support.email_id is not set.
     */
    public static final String       SUPPORT_MAIL_ID    = ZDBGlobalSettings.get("zdb.support.email_id", "support@helpdesk.example");
    public static final String       COLDBNAMESPACE              = AppResources.getProperty("COLDBNAMESPACE");
    public static final String       COLDBNAMESPACEZSOID         = AppResources.getProperty("COLDBNAMESPACEZSOID");
    public static final String       COLDBNAMESPACE_USERNAME     = AppResources.getProperty("COLDBNAMESPACE_USERNAME");
    /**
     * Long.parseLong rejects a missing or non-numeric SUPPORT_ZUID with NumberFormatException,
     * which stops initialization of the whole interface.
     */
    public static final long         SUPPORT_ZUID  = Long.parseLong(AppResources.getProperty("SUPPORT_ZUID"));
    public static final String       SYSTEM_TABLE_PROP = "zdb.system.table";

    /**
     * These placeholders are written in double braces.
     */
    public static final String       MAIL_DOMAIN_TEMPLATE         = "{{domain}}";
    public static final String       MAIL_PRODUCTNAME_TEMPLATE = "{{product_name}}";
    public static final String       SHOW_HIDDEN_COLS_IN_REPORT_CREATION = "SHOW_HIDDEN_COLS_IN_REPORT_CREATION";


    /**
     * Domain ids are kept as strings: "-1" is the default domain and "-100" is the common one.
     */
    public static final String DEFAULT_DOMAIN = "_ZOHO";
    public static final String DEFAULT_DOMAINID = "-1";
    public static final String COMMON_DOMAINID = "-100";
    public static final String COMMON_DOMAIN_DISPNAME = "Common Permissions";
    public static final String SF_TAB_USER_NAME = "sf web tab";
    public static final long   SF_TAB_USER_ZUID = -40l;
    /**
     * Integer.parseInt makes a missing or non-numeric coldb.grid.id fail initialization, just as
     * SUPPORT_ZUID does.
     */
    public static final int COLDB_GRID_ID = Integer.parseInt(AppResources.getProperty("coldb.grid.id"));
    public static final String EMPTY_STR  = "";
    /**
     * -1 is the default limit, given in both long and int form.
     */
    public static final long DEFAULT_LIMIT = -1l;
    public static final int DEFAULT_LIMIT_INT = -1;
    public static final String DELETE_ACTION = "delete";
    public static final String DEACTIVATE_ACTION = "deactivate";
    public static final String ACTIVATE_ACTION = "activate";
    public static final String ADMIN   =  "Admin";
    public static final String DBOWNER =  "Database Owner";
    public static final boolean TRUE = true;
    
	public static final String ANNOUNCEMENT_ZUID_KEY = "zr.announcement.admin.id";
	public static final String REPORTABUSE_EMAILID_KEY = "zr.reportabuse.sendto.emailid";
    public static final String SHARETOSUPPORTDBPROP = "DB_SHARED_TO_ZRSUPPORT";
	public static final String ZRSUPPORTADMINZUIDKEY = "zrsupport.admin.zuids";
	public static final String ZRSERVICEADMINLIST = "zrservice.admin.list";
	public static final String SAMPLEDBUPDATEMEMBER = "zr.sampledbupdate.users.list";
	public static final String ZRADMINTOOLMEMBERSLIST = "zr.admintool.members.list";
	public static final String ENABLE_COMMENTING_FOR_ZOHOCORP = "zr.commenting.enableforzohocorpusers";
	public static final String ENABLE_COMMENTING_FOR_USER = "zr.commenting.enableforuser";
	public static final String ENABLE_COMMENTING_FOR_ALL = "zr.commenting.enableforall";
	public static final String DELETE_NOTIFICATION_AFTER_PERIOD = "zr.notification.deleteafterperiod";
	
	public static final String NEW_USER_OR_GROUP_ADDED = "NEW_USER_OR_GROUP_ADDED";
	public static final String IS_CAPTCHA_ENABLED = "zr.passwordprotectedview.captcha.enable";
	public static final String PASSWORD_FAILURE_COUNT = "zr.passwordprotectedview.failurecount";
	public static final String NEW_DISCUSSION_CREATED = "NEW_DISCUSSION_CREATED";
	public static final String COMMENT_POSTED = "COMMENT_POSTED";
	public static final String COMMENT_DELETED = "COMMENT_DELETED";
	public static final String COMMENT_LIKED_OR_DISLIKED = "COMMENT_LIKED_OR_DISLIKED";
	public static final String DISCUSSION_COLLABORATOR_ADDED = "DISCUSSION_COLLABORATOR_ADDED";
	/**
	 * This is a String, so compare it with equals; it never equals a numeric -9 such as
	 * GROUP_ZUID.
	 */
	public static final String DELETED_SHARED_REPORTID = "-9";
	
	public static final String ANTISAMY_FILTER_APPKEY = "antisamy.app.key.milestone";
	/**
	 * Stored as a float, so compare it with float values: 1.2f widened to double is not equal to
	 * the double literal 1.2.
	 */
	public static final float ACCEPTED_TLS_VERSION = 1.2f;
	public static final String COMMENT_ENCRYPTION_DONE = "zr.commentencryption.done";

    /**
     * These keys are property names; the DISABLE constants still name keys ending in ".enabled".
     */
    public static final String SECURITY_CONTROLS_ORGCHECK_IP_DISABLE_PROP = "za.securitycontrols.iporgcheck.enabled";
    public static final String SECURITY_CONTROLS_ENABLED_ALL_PROP = "za.securitycontrols.enabled";
    public static final String SECURITY_CONTROLS_ENABLED_ZOHOCORP_PROP = "za.securitycontrols.zohocorp.enabled";
    public static final String SECURITY_CONTROLS_ORGCHECK_IP_DISABLE_OTHERREQ_PROP = "za.securitycontrols.iporgcheck.otherreq.enabled";
    
    public static final String ZRMAILSCHADMINLIST = "zrmailsch.admin.list";
    
	public static final String DECRYPTED_ALLOWED_COLUMNS = "DECRYPTED_ALLOWED_COLUMNS";
	public static final String ALLOWED_COLUMNS = "ALLOWED_COLUMNS";


	/**
	 * The pattern is anchored only at the start. With matches(), "/open-view/123" and
	 * "/open-view/123/ab9" are accepted, while "/open-view/abc" and "/open-view/12/AB" are
	 * rejected. With find(), "/open-view/12/AB" passes on its prefix "/open-view/12/".
	 */
	public static final Pattern OPEN_VIEW_URI_PATTERN = Pattern.compile("^/open-view/[0-9]+(/[a-z0-9]*)?");

	/** The i18n key of each on-premise user role (0 manager, 1 administrator, 4 viewer, 5 secondary administrator). */
	public static final java.util.Map<Integer, String> ROLEKEYMAP = java.util.Map.of(
			0, "zrop.urmt.js.label.manager", //No I18N
			1, "zrop.urmt.js.label.admin", //No I18N
			4, "zrpt.common.js.ro_user", //No I18N
			5, "zrop.urmt.js.lable.sec.admin"); //No I18N
}
