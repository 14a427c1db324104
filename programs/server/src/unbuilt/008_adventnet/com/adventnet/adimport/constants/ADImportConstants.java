/*
 * Holds fixed values for directory import and single sign-on handling: operation-name strings,
 * property keys, status labels, list and column positions, and numeric error codes. AdCodeMessage
 * pairs each error code with its message text. ADHandler reads ORG_ID, LOGIN_NAME and DISPLAY_NAME
 * as positions in the per-user info list it passes on when adding a user.
 */
package com.adventnet.adimport.constants;

public interface ADImportConstants {
	
	String SAVE_DOMAININFO    		 		= "saveADInfo";
	String LIST_DOMAININFO 	    			= "listDomainInfo";
	String DELETE_DOMAININFO 	    		= "deleteDomainInfo";
	
	String LOAD_OUSTREE             		= "loadOUsTree";
	String LOAD_OUS_USERS           		= "loadOUsUsers";
	String FETCH_ADUSER_INFO        		= "getADUserInfo";
	String CHECK_AD_REACHABLE       		= "checkADReachable";
	
	String IMPORTNOW                		= "ImportNow";
	String IMPORTADUSERS            		= "ImportADUsers";
	String IMPORTTYPE               		= "AD";
	
	String AUTHENTICATE_ADUSER      		= "AuthenticateADUser";
	String VALIDATE_USER             		= "validateUser";
	
	String MOVETOORG                		= "moveUserToOrg";
	
	String LOCAL_AUTHENTICATION     	= "Local Authentication";
	
	String ADDADSSO 					= "addADSSO";	
	String UPDATEADSSO 					= "updateADSSO";	
	String DELETEADSSO					= "deleteADSSO";	
	String LISTADSSO					= "listADSSO";	
	
	String ORGIDFORPROPS 				= "orgId"; 
	String LOGINURLFORPROPS 			= "loginUrl"; 
	String LOGOUTURLFORPROPS			= "logoutUrl"; 
	String PUBLICKEYFORPROPS 			= "publicKey"; 
	String CHANGEPASSWORDURLFORPROPS 	= "changePasswordURL"; 
	String ALGORITHIMFORPROPS 			= "algorithm"; 

	String ENABLESSO					= "enablesso";
	String DISABLESSO					= "disablesso";
	
	 String ENABLED						= "Enabled";
	 String DISABLED					= "Disabled";
	 String NOT_CONFIGURED				= "Not Configured";
	 
	 /**
	  * Positions 0, 1 and 2 in a per-user info list. ADHandler.addADUsers first inserts with
	  * List.add(index, value) in this order, so each index must equal the list's size at that
	  * moment; any other numbering makes that add throw IndexOutOfBoundsException.
	  */
	 public static int ORG_ID 					= 0;
	 public static int LOGIN_NAME 				= 1;
	 public static int DISPLAY_NAME				= 2;
	 public static final String CONCAT_FOR_AD   = "Active Directory- ";
	 public static final String CONCAT_FOR_SAML = "SAML- ";
	 
	 public static final String LOAD_AD_DOMAIN_INFO = "loadADDomainInfo";
	 public static final String STATUS = "status";
	 public static final String MESSAGE = "message";
	 public static final String SUCCESS = "success";
	 public static final String ERROR = "error";
	 public static final String WARNING = "warning";
	 
	 /**
	  * Consecutive positions 0 to 10 for the fields of one domain-info row. Each value must stay
	  * unique so that two fields never share a slot.
	  */
	 public static int DOMAIN_ID 		= 0;
	 public static int DOMAIN_NAME		= 1;
	 public static int SERVER_NAME 		= 2;
	 public static int DOMAIN_LOGIN_NAME 	= 3;
	 public static int DOMAIN_PWD			= 4;
	 public static int IMPORTED_STATUS		= 5;
	 public static int IMPORTED_TIME		= 6;
	 public static int DOMAIN_ORG_ID		= 7;
	 
	 public static int DOMAIN_DESC			= 8;
	 public static int SSO_ENABLED_STATUS			= 9;
	 public static int LASTIMPORTSUMMARY   = 10;
	 
	/**
	 * Error codes are numeric strings. AdCodeMessage refers to these constants, so changing a
	 * value here changes what getCode returns for the matching enum constant.
	 */
	public static final String ADNOTREACHABLE = "10001";
	public static final String ADAUTHENTICATIONFALURE = "10002";
	public static final String ADCANNOTIMPORT = "10003";
	public static final String AD_CONFIG_DOMAINNAME_ALREADY_EXIST = "10004";
	public static final String AD_CONFIG_SERVERNAME_ALREADY_EXIST = "10005";
	
	/**
	 * Each constant carries a code and a message. Four messages are dotted keys, while
	 * AD_LICENSE_THROW_EXCEPTION carries a literal sentence.
	 */
	public enum AdCodeMessage {

		 AD_MACHINE_NOT_REACHABLE(ADImportConstants.ADNOTREACHABLE,"zrpt.urmt.ad.machine.reachable"),
		 AD_AUTHENTICATION_FAILURE(ADImportConstants.ADAUTHENTICATIONFALURE,"zrpt.urmt.ad.password.wrong"),
		 AD_LICENSE_THROW_EXCEPTION(ADCANNOTIMPORT,"your license exceeded please use indivdual user option"),
		 AD_DOMAINNAME_ALREADY_EXIST(AD_CONFIG_DOMAINNAME_ALREADY_EXIST,"zrop.urmt.ad.domainname.already.used"),
		 AD_DOMAINSERVER_ALREADY_EXIST(AD_CONFIG_SERVERNAME_ALREADY_EXIST,"zrop.urmt.ad.server.already.exists")
		 ;

			private final String code;
			private final String message;

			/**
			 * Both arguments are stored as given, and the getters return them unchanged.
			 */
			private AdCodeMessage(final String msgC, final String msg) {
				this.code = msgC;
				this.message = msg;
			}

			public String getCode() {
				return this.code;
			}

			public String getMessage() {
				return this.message;
			}
		}	
	 
}
