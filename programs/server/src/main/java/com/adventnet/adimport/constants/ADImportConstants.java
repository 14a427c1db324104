/*
 * Collects the constants the directory import code shares: request action names, status and result
 * texts, positions used to index lists and arrays, the paths of two key files, and numeric error
 * codes tied to messages. Fields declared in an interface are implicitly public, static and final,
 * so any class can read them as ADImportConstants.NAME or by implementing the interface.
 */
package com.adventnet.adimport.constants;

import java.io.File;

public interface ADImportConstants {
	/**
	 * Action identifiers. Any comparison sees the string value, not the field name, so editing a
	 * value changes every match against it even when the name stays the same.
	 */
	public static final String SAVE_DOMAININFO = "saveADInfo";
	public static final String LIST_DOMAININFO = "listDomainInfo";
	public static final String DELETE_DOMAININFO = "deleteDomainInfo";
	public static final String LOAD_OUSTREE = "loadOUsTree";
	public static final String LOAD_OUS_USERS = "loadOUsUsers";
	public static final String FETCH_ADUSER_INFO = "getADUserInfo";
	public static final String CHECK_AD_REACHABLE = "checkADReachable";
	public static final String GET_AD_COUNT = "getADCount";
	public static final String IMPORTNOW = "ImportNow";
	public static final String IMPORTADUSERS = "ImportADUsers";
	public static final String IMPORTTYPE = "AD";
	public static final String AUTHENTICATE_ADUSER = "AuthenticateADUser"; 
	public static final String VALIDATE_USER = "validateUser"; 
	public static final String MOVETOORG = "moveUserToOrg"; 
	public static final String LOCAL_AUTHENTICATION= "Local Authentication";
	public static final String ADDADSSO= "addADSSO";
	public static final String UPDATEADSSO= "updateADSSO";
	public static final String DELETEADSSO= "deleteADSSO";
	public static final String LISTADSSO= "listADSSO";
	public static final String ORGIDFORPROPS = "orgId";
	public static final String LOGINURLFORPROPS = "loginUrl";
	public static final String LOGOUTURLFORPROPS = "logoutUrl";
	public static final String PUBLICKEYFORPROPS = "publicKey";
	public static final String CHANGEPASSWORDURLFORPROPS = "changePasswordURL";
	public static final String ALGORITHIMFORPROPS = "algorithm";
	public static final String ENABLESSO = "enablesso";
	public static final String DISABLESSO = "disablesso";
	public static final String ENABLED = "Enabled";
	public static final String DISABLED = "Disabled";
	
	public static final String NOT_CONFIGURED = "Not Configured"; //NO i18n
	
	
	/**
	 * Outcome texts for an import as a whole, kept as fixed English strings.
	 */
	public static final String SUCCESS_STATUS = "Success"; //NO i18n
	public static final String FAILURE_STATUS = "Failure"; //NO i18n
	public static final String PARTIALLY_SUCCESS_STATUS = "Partially Successful"; //NO i18n
	public static final String IMPORT_IN_PROGRESS_STATUS = "Import in Progress"; //NO i18n
	
	public static final String NOUSERS = "No Users"; //NO i18n
	
	public static final String ADMIN_USERNAME ="admin";
	
	/**
	 * The leading colon is part of the value, so it can be appended straight after a host name to
	 * give host plus ":443".
	 */
	public static final String DEFAULT_PORT = ":443"; //No i18n
	
	public static final String MEMBER = "member";
	
	/**
	 * Positions in the per-user list that ADHandler.addADUsers fills with add(index, value). They
	 * must stay 0, 1 and 2 in that order, because List.add at an index past the current size
	 * throws IndexOutOfBoundsException.
	 */
	public static final int ORG_ID = 0;
	public static final int LOGIN_NAME = 1;
	public static final int DISPLAY_NAME =2;
	
	/**
	 * Both prefixes end in a space so that a name can be appended directly.
	 */
	public static final String CONCAT_FOR_AD = "Active Directory- ";
	public static final String CONCAT_FOR_SAML = "SAML- ";
	
	public static final String LOAD_AD_DOMAIN_INFO = "loadADDomainInfo";
	
   
	/**
	 * Index of the public key (0) and the private key (1) in a two-slot key holder.
	 */
	public static final int PUBLIC_KEYIDX = 0;
 
	public static final int PRIVATEKEY_IDX = 1;
	
	public static final String ADPUBLIC_KEY = "encPublicKey";
	
	public static final String ADPRIVATE_KEY = "encPrivateKey";
	
	/**
	 * Both paths are computed once, when the interface is initialised, from the server.home system
	 * property, so later changes to that property are not seen. If the property is unset, string
	 * concatenation turns null into the text "null" at the start of the path.
	 */
	public static final String ENCRYPTED_PUBLICKEY = System.getProperty("server.home")+File.separator+"conf"+File.separator+"AD"+File.separator+"keys"+File.separator+"encPublicKey";
	public static final String ENCRYPTED_PRIVATEKEY = System.getProperty("server.home")+File.separator+"conf"+File.separator+"AD"+File.separator+"keys"+File.separator+"encPrivateKey";
	
	public static final String STATUS = "status";
	public static final String MESSAGE = "message";
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";
	public static final String WARNING = "warning";
	
	/**
	 * Positions 0 to 10 in a domain record. DOMAIN_ID shares the value 0 with ORG_ID, but the two
	 * index different structures.
	 */
	public static final int DOMAIN_ID = 0;
	public static final int DOMAIN_NAME = 1;
	public static final int SERVER_NAME = 2;
	public static final int DOMAIN_LOGIN_NAME = 3;
	public static final int DOMAIN_PWD = 4;
	public static final int IMPORTED_STATUS = 5;
	public static final int IMPORTED_TIME = 6;
	public static final int DOMAIN_ORG_ID = 7;
	public static final int DOMAIN_DESC = 8;
	public static final int SSO_ENABLED_STATUS = 9;
	public static final int LASTIMPORTSUMMARY = 10;
	
	/**
	 * Error codes are held as strings. Each one is used by exactly one AdCodeMessage constant.
	 */
	public static  final String ADNOTREACHABLE = "10001";
	public static  final String ADAUTHENTICATIONFALURE = "10002";
	public static  final String ADCANNOTIMPORT = "10003";
	public static  final String AD_CONFIG_DOMAINNAME_ALREADY_EXIST = "10004";
	public static  final String AD_CONFIG_SERVERNAME_ALREADY_EXIST = "10005";
	public static  final String AD_CONFIG_INVALID = "10006";
	/**
	 * A nested enum in an interface is implicitly static. Each constant pairs one of the codes
	 * above with its text or message key, which callers read back through getCode and getMessage.
	 */
	enum AdCodeMessage {
		  AD_MACHINE_NOT_REACHABLE(ADNOTREACHABLE, "zrpt.urmt.ad.machine.reachable"),
		  AD_AUTHENTICATION_FAILURE(ADAUTHENTICATIONFALURE, "zrpt.urmt.ad.password.wrong"),
		  AD_LICENSE_THROW_EXCEPTION(ADCANNOTIMPORT, "your license exceeded please use indivdual user option"), 
		  AD_DOMAINNAME_ALREADY_EXIST(AD_CONFIG_DOMAINNAME_ALREADY_EXIST, "zrop.urmt.ad.domainname.already.used"), 
		  AD_DOMAINSERVER_ALREADY_EXIST(AD_CONFIG_SERVERNAME_ALREADY_EXIST, "zrop.urmt.ad.server.already.exists"), 
		  AD_CONFIGURATION_INVALID(AD_CONFIG_INVALID, "zrop.urmt.ad.invalid.configuration");
		  
		  private final String code;
		  private final String message;

		  AdCodeMessage(String code, String message){
		    this.code = code;
		    this.message = message;
		  }

		  public String getCode() {
		    return code;
		  }

		  public String getMessage() {
		    return message;
		  }
		}
}
