/*
 * Wraps the identity service's user API for on-premise user management: it adds users to an
 * organization with a generated or predefined password, then sets their username and display name,
 * and it also resets passwords, deletes, activates and deactivates users and sends the matching
 * notification mails. The single instance is built through getInstance, whose constructor loads
 * the country, time zone and language lists once into static fields that the getters return. Org
 * listings collect the users of an org and of its partner orgs, drop excluded accounts and group
 * the rest by active status, and the count and filtered lists are built from that map. The nested
 * generator makes passwords whose length and character mix follow the configured password policy.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.PasswordValidator;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.gallery.wsmigration.ZAMigrationUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.securityconfig.IAMActions;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.qa.TestEngineServlet;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.JsonObject;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.CountryDetails;
import com.zoho.accounts.IAMGeoDetails;
import com.zoho.accounts.LanguageDetails;
import com.zoho.accounts.TimeZoneDetails;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.resource.ResourceException;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class to work with IAM and ZROP user managemnet module.
 */
public class ZROPIAMHandler {

    private static final Logger LOGGER = Logger.getLogger(ZROPIAMHandler.class.getName());
    /**
     * Created on the first getInstance call; the activate and deactivate methods call getIAMUser
     * through this field, so they expect getInstance to have run already.
     */
    private static ZROPIAMHandler zropiamHandler = null;
    /**
     * One user API handle, fetched when the class loads and shared by every instance method and
     * the static parser.
     */
    private static UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
    /**
     * Passed as the gender argument by saveProfileName, which only changes the name.
     */
    private static final int GENDER_UNSPEICFIED = 2;
    /**
     * Filled by initIAMConfig and JavaScript-encoded there; stays null if that method throws
     * before reaching it.
     */
    private static String countriesStr;
    private static String timezonesStr;
    /**
     * Kept unencoded, unlike the two fields above; getLanguagesStr encodes it on each call.
     */
    private static String languagesStr;
    /**
     * Resolved against the working directory, so a server started from /opt/app/bin reads
     * /opt/app/bin/../conf/predefinedPasswords.properties. Keys are email ids, or "*" as a
     * catch-all, and values are passwords; addUserInIAM reads the file on each call.
     */
    public static final String PREDEFINED_PWD_FILE = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "predefinedPasswords.properties";

    /**
     * The first call builds the instance, and with it the geo lists; later calls return the same
     * object.
     */
    public static ZROPIAMHandler getInstance() {
        if (zropiamHandler == null) {
            zropiamHandler = new ZROPIAMHandler();
        }
        return zropiamHandler;
    }

    private ZROPIAMHandler() {
        initIAMConfig();
    }

    /**
     * Builds three JSON arrays of one-key objects that map a code to a display name. Country and
     * time zone names are resolved in the supported language for the current locale. Any exception
     * is logged and not rethrown, and it stops the lists that remain, so those fields keep their
     * earlier values, which are null on the first run.
     */
    private void initIAMConfig() {
        try {
            String lang = I18NUtil.getAccountsI18NSupportedLanguage(I18NUtil.getLocale().toString());
            List<CountryDetails> countryDetails = IAMGeoDetails.getInstance(lang).getCountryDetails();
            JSONArray countryDetailsArr = new JSONArray();
            for(CountryDetails aCountryDetails:countryDetails) {
                JSONObject eachObject = new JSONObject();
                // Each entry maps the two-letter ISO code to its name, giving an array such as
                // [{"IN":"India"},{"FR":"France"}].
                eachObject.put(aCountryDetails.getISO2CountryCode(),aCountryDetails.getDisplayName());
                countryDetailsArr.put(eachObject);
            }
            countriesStr = IAMEncoder.encodeJavaScript(countryDetailsArr.toString());

            List<TimeZoneDetails> timeZoneDetails = IAMGeoDetails.getInstance(lang).getTimeZoneDetails();
            JSONArray timeZoneDetailsArr = new JSONArray();
            for(TimeZoneDetails aTimeZoneDetails:timeZoneDetails) {
                JSONObject eachObject = new JSONObject();
                // The label combines offset, name and id. If getGMTString returns "+05:30" for id
                // Asia/Kolkata, the entry is {"Asia/Kolkata":"(GMT +05:30) India Standard Time (
                // Asia/Kolkata )"}.
                eachObject.put(aTimeZoneDetails.getId(),"(GMT "+aTimeZoneDetails.getGMTString()+") "+aTimeZoneDetails.getDisplayName()+" ( "+aTimeZoneDetails.getId()+" )" );
                timeZoneDetailsArr.put(eachObject);
            }
            timezonesStr = IAMEncoder.encodeJavaScript(timeZoneDetailsArr.toString());

            // Unlike the two lists above, the language list is read through a static call that
            // takes no language argument.
            List<LanguageDetails> languageDetails = IAMGeoDetails.getLanguageDetails();
            JSONArray languageDetailsArr = new JSONArray();
            for(LanguageDetails aLanguageDetails:languageDetails) {
                JSONObject eachObject = new JSONObject();
                String defaultDispName = aLanguageDetails.getDefaultDisplayName();
                // Uses the default display name when present and otherwise falls back to
                // getDisplayName, so the value is null only if both are null.
                eachObject.put(aLanguageDetails.getLanguageCode(),defaultDispName != null ? defaultDispName : aLanguageDetails.getDisplayName());
                languageDetailsArr.put(eachObject);
            }
            languagesStr = languageDetailsArr.toString();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception during instantiation. Error: ", e);
        }
    }

    public String getCountriesStr() {
        return countriesStr;
    }

    public String getTimezonesStr() {
        return timezonesStr;
    }

    /**
     * Encodes the stored language list on each call; getLanguagesStrUnEncoded returns it as
     * stored.
     */
    public String getLanguagesStr() {
        return IAMEncoder.encodeJavaScript(languagesStr);
    }

    public String getLanguagesStrUnEncoded() {
        return languagesStr;
    }

    /**
     * To save the user profile name
     *
     * @param zuid
     * @param fName
     * @param req
     * @return true if the profile name was changed
     * @throws IAMException
     */
    public boolean saveProfileName(long zuid, String fName,ZDBRequest req) throws IAMException {
        // The antisamy filter is applied only when detectXSS flags the name; a clean name is
        // passed on unchanged.
        XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(req,"antisamyfilter");
        if (XSSUtil.detectXSS(fName)) {
            fName = xssUtil.filterXSS(fName);
        }
        // A name that is null, or that the filter reduced to an empty string, returns false
        // without calling the user API.
        if (fName == null || fName.equals("")) {
            return false;
        }
        // Only the display name is changed: the other profile fields are passed as null and gender
        // as the fixed unspecified value.
        return userAPI.changeProfile(zuid, fName, null, null, null, ZROPIAMHandler.GENDER_UNSPEICFIED);
    }

    /**
     * A null fName skips the profile change, and profileChanged keeps its initial true. The locale
     * is then set for the user, and when the current user is an org admin the same country,
     * language and time zone are also set for every org admin.
     */
    public boolean saveUserProfile(long zuid, String fName, int gender, String timezone, String country, String lang) throws IAMException {
        boolean profileChanged = true;
        boolean localeChanged = true;
        if (fName != null) {//Profile is updated only when a display name is given.
            profileChanged = userAPI.changeProfile(zuid, fName, null, null, null, gender);
        }

        // The list is read before the admin check, so it is fetched even when the current user is
        // not an org admin.
        Object[] orgAdminZuid = ZROPUtil.getOrgAdminUsersZuid();
        if (ZAAccountsUtil.getCurrentUser().isOrgAdmin() && orgAdminZuid != null) {
            for (Object orgZuid : orgAdminZuid) {
                //An org admin's locale change is applied to all org admins.
                localeChanged = userAPI.changeLocale(Long.parseLong(orgZuid.toString()), country, lang, timezone);
            }
        }
        // Assigned after the admin loop, so the return value depends only on the profile change
        // and this call for zuid.
        localeChanged = userAPI.changeLocale(zuid, country, lang, timezone);
        return profileChanged && localeChanged;
    }

    /**
     * To change user's password.
     * @param ZUID
     * @param oldPassword
     * @param newPassword
     * @return true if the password was changed
     * @throws ResourceException
     * @throws IAMException ErrorCode
     */
    public boolean changePassword(long ZUID, String oldPassword, String newPassword) throws ResourceException {
        // Runs before the change, so a password that breaks the policy throws here and the change
        // call is never made.
        validatePassword(String.valueOf(ZUID), newPassword);
        return userAPI.changePassword(ZUID, oldPassword, newPassword);
    }

    /**
     * To validate password
     * @param zuid
     * @param password
     * @throws IAMException with ErrorCode
     */
    public void validatePassword(String zuid, String password) throws ResourceException {
        // An unknown ZUID, or a policy that cannot be fetched (the failure is logged), leaves the
        // password unchecked, and the method returns without throwing.
        User usr = Util.USERAPI.getUserFromZUID(zuid);
        Map<String, Object> data = new HashMap<String, Object>();
        if (usr != null) {
            AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy = null;
            PasswordValidator validator = null;
            try {
                passwordPolicy = Accounts.getPasswordPolicyURI(usr.getZaid(), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).GET();
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Failed to validate password at app level due to exception :: {0}", e);
            }
            if (passwordPolicy != null) {
                // Rebuilds the fetched policy through its builder; the policy passed to the
                // validator and to the message lookup is that rebuilt copy.
                AccountsProto.Account.AuthDomain.PasswordPolicy.Builder ppBuilder = AccountsProto.Account.AuthDomain.PasswordPolicy.newBuilder(passwordPolicy);
                passwordPolicy = ppBuilder.build();
                data.put("user", usr);
                // The user object and this flag go to the validator, so the minimum password age
                // rule is checked along with the content rules.
                data.put("skip_minimum_password_age", false);
                validator = new PasswordValidator(password, passwordPolicy, data);
                if (!validator.getErrorCodes().isEmpty()) {
                    LOGGER.log(Level.WARNING, "password identified weak for ZUID : {0}, ErrorCodes : {1} ", new Object[]{zuid, validator.getErrorCodes().toString()});
                    // When several rules fail, only the first error code is thrown, with its
                    // localized message for the current request.
                    throw new IAMException((IAMException.IAMErrorCode) validator.getErrorCodes().get(0)).setLocalizedMessage(PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), (IAMException.IAMErrorCode) validator.getErrorCodes().get(0), passwordPolicy));
                }
            }
        }
    }

    /**
     * To fetch profile details of user
     * @param zdbRequest
     * @return Json Object
     * @throws Exception
     */
    public JsonObject fetchUserDetails(ZDBRequest zdbRequest) throws Exception {
        JsonObject resultJson = new JsonObject();
        // The display name comes from the request, while the other fields are read from the user
        // record fetched by the current user's ZUID.
        User user = userAPI.getUser(ZAAccountsUtil.getCurrentUser().getZUID());
        resultJson.addProperty("fname", zdbRequest.getFullName());
        resultJson.addProperty("email", user.getPrimaryEmail());
        resultJson.addProperty("country", user.getCountry());
        resultJson.addProperty("timezone", user.getTimezone());
        resultJson.addProperty("lang", user.getLanguage());
        resultJson.addProperty("username", user.getZohoID());
        return resultJson;
    }

    /**
     * Throws on the first email that already exists and returns false only when none do, so the
     * return value is always false; an empty array also returns false. A lookup error becomes the
     * unknown-error code.
     */
    public boolean isEmailExistsAlready(String[] emailIds) throws ZROPUserMgmtException{

        User u=null;
        for(String emailId:emailIds) {
            try {
                u = userAPI.getUser(emailId);
            }
            catch(IAMException e){
                 throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_UNKNOWN_ERROR,e);
            }
            if( u != null) {
                throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_EXIST_ALREADY);
            }
        }
        return false;
    }

    /**
     * Returns null without a lookup for a null or empty email, and also when the lookup throws,
     * after logging a redacted email.
     */
    public User getIAMUser(String emailId) {

        User u=null;
        try {
            if (emailId != null && !emailId.equals("")) {
                u = userAPI.getUser(emailId);
            }
        } catch (IAMException e) {
            LOGGER.log(Level.INFO, "User : {0} is not exist in IAM", new Object[]{ZDBUtil.redactEmailForLogging(emailId)});
        }
        return u;
    }

    public long addUserInIAM(long orgId, String emailId, String loginName, boolean userStatus, ZDBRequest zdbRequest,Map<String, Object[]> usernamePwdMap) throws IAMException {
        // Overload for users that have no directory data; it passes null AD info.
        return addUserInIAM(orgId, emailId, loginName, userStatus, zdbRequest, usernamePwdMap, null);
    }

    public long addUserInIAM(long orgId, String emailId, String loginName, boolean userStatus, ZDBRequest zdbRequest, Map<String, Object[]> usernamePwdMap, List<Object> userADInfo) throws IAMException {
        // Returned unchanged if the add call's result lacks the SUCCESS: prefix, so callers can
        // compare against -10.
        long zuid = -10;
        String result = "";

        String greetingName = loginName;
        String qapwd = "admin123";
        boolean staticPasswordSet = false;
        // These three settings pick the password source and the initial confirmed and
        // one-time-password flags for the new user.
        boolean isPredefinedPassword = AppResources.getBoolean("zrop.is.predefined.password");
        boolean isConfirmed = AppResources.getBoolean("zrop.is.user.confirmed");
        boolean isOneTimePassword = AppResources.getBoolean("zrop.is.onetime.password");

        String pwd;
        try {
            // For QA purpose it's using default password e.g admin123
            pwd = (TestEngineServlet.ISAUTOTESTENABLED) ? qapwd : String.valueOf(new ZropPasswordGenerator().generatePassword());
        }catch(Exception e){
            LOGGER.log(Level.INFO, "UNABLE TO GET GENERATED PWD DUE TO "+e.getMessage());
            // Fallback when the generator throws: the login name followed by a fixed suffix.
            pwd = greetingName + "@1%2$3#";
        }

        if(isPredefinedPassword){
            LOGGER.log(Level.INFO,"PredefinedPassword is set as true.");
            Properties pwdProperties = new Properties();
            // A new Properties object is always empty, so the file is read on every call when it
            // exists.
            if(pwdProperties.isEmpty()) {
                File pwdFile = new File(PREDEFINED_PWD_FILE);
                if(pwdFile.exists()){
                    pwdProperties = ZDBFileUtil.readPropertiesFile(PREDEFINED_PWD_FILE);
                }else{
                    LOGGER.log(Level.WARNING,"PredefinedPassword file {0} does not exist.  Hence proceeding with password generation.",new Object[]{PREDEFINED_PWD_FILE});
                }
            }
            // An entry for the exact email wins, then the "*" entry; with neither, the generated
            // password stays in place.
            String staticPwd = pwdProperties.getProperty(emailId);
            if(staticPwd == null) {//Check for *
                staticPwd = pwdProperties.getProperty("*");
            }
            if(staticPwd!=null){
                pwd=staticPwd;
                staticPasswordSet = true;
            }else{
                LOGGER.log(Level.WARNING,"PredefinedPassword file does not have password for the user {0}.  Hence proceeding with password generation.",new Object[]{emailId});
            }
        }

        try {
            // The org is looked up only when no predefined password was set, because || stops at
            // the first true value. In both cases the user is added as confirmed and without a
            // one-time password.
            if(staticPasswordSet || IAMProxy.getInstance().getOrgAPI().getOrg(orgId).isUsingSAMLAuthentication()) {
                isConfirmed = true;
                isOneTimePassword = false; // No one time password for predefined password or SAML user
            }

            // The add call returns a status string, which the steps below parse; an exception here
            // is rethrown to the caller.
            result = userAPI.addUserToOrg(orgId, emailId, pwd, isConfirmed , isOneTimePassword);
            LOGGER.log(Level.INFO, "(addUserInIAM):::result: " + result);
        } catch (Exception e) {
            throw e;//Re throw the existing exception.
        }
        try {
            // The follow-up steps run only for a SUCCESS: result. Each one is separately guarded,
            // so a failure in one is logged and the next still runs.
            if (result.startsWith("SUCCESS:")) {
                // Parses the ZUID out of the response; for "SUCCESS:4521:..." zuid becomes 4521.
                zuid = ZROPIAMHandler.getZuidFromIAMSuccessResponse(result);
                LOGGER.log(Level.INFO, "ADD_USER_IN_IAM Task1 FINISHED: add user in IAM succeeded and the zuid is "+zuid);
                try {
                    //update ZUIDs for the user.
                    ZDBZIDUtil.updateZUIDForUser(zuid, emailId,zdbRequest);
                    LOGGER.log(Level.INFO, "ADD_USER_IN_IAM Task2 FINISHED: updated ZUIDs for user "+zuid);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "ADD_USER_IN_IAM Task2 FAILED: updating ZUIDs for user "+zuid+" failed :"+e.getMessage());
                    e.printStackTrace();
                }
                try {
                    // If user_status is false, de activate the newly added user.
                    if (!userStatus) {
                        // Passing userStatus, which is false here, deactivates the account that
                        // was just created.
                        userAPI.activateUser(zuid, userStatus);
                        LOGGER.log(Level.INFO, "ADD_USER_IN_IAM Task3 FINISHED: de activated the user "+zuid);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "ADD_USER_IN_IAM Task3 FAILED: deactivation of  user "+zuid+" failed :"+e.getMessage());
                    e.printStackTrace();
                }
                String userName="";
                try {
                    userName = setUserNameForZUIDInIAM(greetingName, zuid, emailId);
                    // The entry holds username, password, status and greeting name at indexes 0 to
                    // 3, which sendUserAddedNotificationMail reads by position. No entry is stored
                    // if setting the username throws.
                    usernamePwdMap.put(emailId, new Object[]{userName, pwd,userStatus,greetingName});
                    LOGGER.log(Level.INFO, "ADD_USER_IN_IAM Task5 FINISHED: USER NAME SET FOR THE user "+zuid+" : " +userName);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "ADD_USER_IN_IAM Task5 FAILED: Setting username for the  user "+zuid+" failed :"+e.getMessage());
                    e.printStackTrace();
                }
            }

            // Uses the DISPLAYNAME request parameter when it is non-empty, and otherwise the login
            // name.
            String fullName = (zdbRequest.getParameter("DISPLAYNAME")!=null && !zdbRequest.getParameter("DISPLAYNAME").isEmpty() )? zdbRequest.getParameter("DISPLAYNAME") : loginName;
            // With directory data, index 2 holds the display name, and an empty value falls back
            // to the login name.
            if (userADInfo != null) {
                fullName = (String)userADInfo.get(2);
                fullName = (!"".equals(fullName)) ? fullName : loginName;
            }
            // Lies outside the success branch, so it runs for every result string, using whatever
            // zuid holds at this point.
            try{
                saveProfileName(zuid,fullName,zdbRequest);
            }
            catch(Exception ex){
                LOGGER.log(Level.SEVERE,"DISPALYAME UPDATION FAILED :{0}",ex.getMessage());
            }

        } catch (Exception e) {
            // Catches failures from parsing, the request reads and name resolution; they are
            // logged and the zuid reached so far is still returned.
            LOGGER.log(Level.WARNING, "ADD_USER_IN_IAM Task1 FAILED: add user in IAM failed for the user "+emailId+" "+e.getMessage());
            e.printStackTrace();
        }
        return zuid;
    }

    /**
     * Tries up to three usernames in turn: the greeting name, then a suggestion based on the
     * email, then the greeting name with a timestamp appended. Returns the last name tried,
     * whether or not that last attempt succeeded.
     */
    private String setUserNameForZUIDInIAM(String greetingName, long zuid, String emailid) {
        
        String username = greetingName;
    
        try {
            // Replace punctutations other than .-_ to allow IAM validation
            if(!IAMUtil.USERNAME_VALID_CHARS.matcher(username).matches()) {
                // \p{Punct} also matches . - and _, so every punctuation mark becomes an
                // underscore: "j.doe+x" becomes "j_doe_x".
                username = username.replaceAll("\\p{Punct}", "_");
            }
            userAPI.addUserName(username, zuid);
        } catch (IAMException e) {
            /**
             * First preference is to set the greeting as user name and to use suggest user name api only to suggest username if the greeting name doesn't work
             */
            try {
                List<String> suggUserNames = userAPI.suggestUserName(emailid, 2);
                // Takes the first suggestion if it contains the greeting name, otherwise the
                // second. If fewer than two come back, get(1) throws and the timestamp fallback is
                // used.
                username = (suggUserNames.get(0).contains(greetingName)) ? suggUserNames.get(0) : suggUserNames.get(1);
                LOGGER.log(Level.INFO, "As the greeting name could not be set as username due to error " + e.getMessage() +", trying to set the username :" + username);
                userAPI.addUserName(username, zuid);
            } catch (Exception e1) {
                // Built from the original greeting name, not the punctuation-replaced one; for
                // "ann" at 1700000000000 it gives "ann1700000000000".
                username = greetingName + System.currentTimeMillis();
                LOGGER.log(Level.INFO, "As the iam could not suggest an username for the given emailid due to error " + e1.getMessage() +", trying to set the username :" + username);
                try {
                    userAPI.addUserName(username, zuid);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
        return username;
    }

    /**
     * Generates a password, sets it for the user found by email and, only if the reset reports
     * success, mails it to that user. A mail failure is printed and the result is still returned.
     * Every other exception, including a failed lookup, is wrapped as the password-reset-failed
     * code.
     */
    public boolean resetUserPasswordInIAM(String emailId, ZDBRequest zdbRequest) throws ZROPUserMgmtException {
        boolean result = false;
        try {
            char[] newPassword = new ZropPasswordGenerator().generatePassword();
            long zuid = userAPI.getUser(emailId).getZUID();
            result = userAPI.resetPassword(zuid, String.valueOf(newPassword));
            if (result) {//If reset pwd is succeeded then send reset pwd email with the generated password.
                LOGGER.log(Level.INFO, "Reset password successfully done for user - " + emailId);
                try {
                    String productName = ZADomainAPI.getProductName();
                    String serverUrl = ZADomainAPI.getServerAliasUrl(zdbRequest);
                    String sub = I18NAPI.get(zdbRequest).f("zrop.user.reset.pwd.notification.mail.sub", productName);
                    // Arguments in format order: product name, user email, admin email, server
                    // URL, new password.
                    String body = I18NAPI.get(zdbRequest).f("zrop.user.reset.pwd.notification.mail.body", productName, emailId, zdbRequest.getEmailId(), serverUrl, String.valueOf(newPassword));
                    String fromAddress = zdbRequest.getEmailId();

                    OPMailUtil.send(sub, body, emailId, null, fromAddress, true, true, null, null);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return result;//return true in case user password is succesfully reset.
        } catch (Exception e) {
            // To pass all the exceptions to user management utility to analyze and thow the meaningful message to the user.
            throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_RESET_FAILED, e);
        }
    }

    /**
     * To retrieve the zuid of user from IAM success response.
     * @param result String.
     * @return zuid long
     */
    public static long getZuidFromIAMSuccessResponse(String result) {
        // Needs digits between "SUCCESS:" and a following colon: "SUCCESS:987:x" yields 987, while
        // "SUCCESS:987" does not match and returns -1.
        long zuid = -1;
        String zuidStr;

        Pattern pattern = Pattern.compile("SUCCESS:(\\d+):");
        Matcher matcher = pattern.matcher(result);
        if (matcher.find()) {
            zuidStr = matcher.group(1);
            return Long.parseLong(zuidStr);
        }
        return zuid;
    }

    /**
     * to delete user from IAM
     *
     * @param userEmails emails of user to be deleted
     * @return boolean, true if success
     */
    public boolean deleteUsersFromIAM(String[] userEmails) throws ZROPUserMgmtException {
        // Emails with no user are skipped. The first delete error stops the loop and throws, and
        // users deleted before it stay deleted. Otherwise the method returns true, also for an
        // empty array.
        try {
            long zuid=-1;
            for (String emailId : userEmails) {
                User u = userAPI.getUser(emailId);
                if (u != null) {
                    zuid = u.getZUID();
                    if (zuid != -1) {
                        userAPI.deleteUser(zuid);
                    }
                }
            }
            return true;
        }catch(IAMException e) {
            throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_DELETE_FAILED_IN_IAM,e);
        }
    }

    /**
     * Deletes by ZUID with no lookup; as above, the first failure aborts the loop and earlier
     * deletions remain.
     */
    public boolean deleteUsersFromIAM(ArrayList<Long> zuids) throws ZROPUserMgmtException {
        try {
            for (Long zuid : zuids) {
                userAPI.deleteUser(zuid);
            }
            return true;
        } catch (IAMException e) {
            throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_DELETE_FAILED_IN_IAM, e);
        }
    }

    /**
     * To activate the user in IAM.
     * @param zdbRequest ZDBRequest
     * @param commaSeparatedEmailIds email ids
     * @return list of activated email ids
     */
    public List<String> activateUsersInIAM(ZDBRequest zdbRequest,String[] commaSeparatedEmailIds) throws ZROPUserMgmtException {
        // For each email it skips, and flags as permission denied, the current user and excluded
        // accounts, and it leaves out users whose status is already 1. The rest are activated and
        // collected. Mails go to the activated users first; after that, a flagged email makes the
        // method throw, with a code chosen by whether any user was activated. An IAMException
        // aborts the whole loop.
        boolean result = false;
        List<String> activatedEmailIds = new ArrayList<>();
        ZROPConstants.ZropCodeMessage errorCode = null;
        for (String email : commaSeparatedEmailIds) {
            long zuid = 0;
            try {
                User user = userAPI.getUser(email);
                // An account counts as excluded if its ZUID is in the excluded list or its email
                // contains either of the two fixed admin addresses.
                boolean isExcludedUser = ZROPUtil.getExcludedUsersListWithHiddenAdmin(zdbRequest).contains(user.getZuid()) || email.contains("admin@op.com") || email.contains("admin@zaop.com");
                if(!user.getZuid().equals(ZAAccountsUtil.getCurrentUser().getZuid()) && !isExcludedUser) {
                    zuid = user.getZUID();
                    User iamUser = zropiamHandler.getIAMUser(email);
                    if (iamUser.getUserStatus() != 1) {
                        result = userAPI.activateUser(zuid,true);
                        activatedEmailIds.add(email);
                    }
                } else {
                    errorCode = ZROPConstants.ZropCodeMessage.ZROP_USER_ACTION_PERMISSION_DENIED;
                }
            }catch(IAMException e) {
                throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_ACTIVATION_FAILED,e);
            }
            catch(Exception e) {
                // Any non-IAM exception, such as one from the excluded-list lookup, ends the loop
                // as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
        if (activatedEmailIds.size() > 0) {
            sendUserActivationNotificationMail(zdbRequest, activatedEmailIds);
            // The activation mails are already sent before this throw, so the caller gets an error
            // even though some users were activated.
            if (errorCode != null) {
                throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_EXCLUDED_USERS_ACTIVATION_FAILED);
            }
        } else if (errorCode != null) {
            throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_ACTION_PERMISSION_DENIED);
        }
        return activatedEmailIds;
    }

    /**
     * To Deactivate the user in IAM.
     * @param zdbRequest ZDBRequest
     * @param commaSeparatedEmailIds email ids
     * @return list of deactivated email ids
     */
    public List<String> deActivateUsersInIAM(ZDBRequest zdbRequest, String[] commaSeparatedEmailIds) throws ZROPUserMgmtException {
        // Mirrors activateUsersInIAM with status 0 as the skip value and activateUser(zuid,
        // false); an IAMException here also maps to the activation-failed code.
        boolean result = false;
        List<String> deActicateEmailsList = new ArrayList<>();
        ZROPConstants.ZropCodeMessage errorCode = null;
        for (String email : commaSeparatedEmailIds) {
            long zuid = 0;
            try {
                User user = userAPI.getUser(email);
                boolean isExcludedUser = ZROPUtil.getExcludedUsersListWithHiddenAdmin(zdbRequest).contains(user.getZuid()) || email.contains("admin@op.com") || email.contains("admin@zaop.com");
                if (!user.getZuid().equals(ZAAccountsUtil.getCurrentUser().getZuid()) && !isExcludedUser) {
                    zuid = user.getZUID();
                    User iamUser = zropiamHandler.getIAMUser(email);
                    if (iamUser.getUserStatus() != 0) {
                        result = userAPI.activateUser(zuid, false);
                        deActicateEmailsList.add(email);
                    }
                } else {
                    errorCode = ZROPConstants.ZropCodeMessage.ZROP_USER_ACTION_PERMISSION_DENIED;
                }
            } catch (IAMException e) {
                throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_ACTIVATION_FAILED, e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        if (deActicateEmailsList.size() > 0) {
            // Mails go out before the excluded-users error is thrown, so the listed users are
            // deactivated and notified whatever the outcome.
            sendUserDeactivationNotificationMail(zdbRequest, deActicateEmailsList);
            if (errorCode != null) {
                throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_EXCLUDED_USERS_DEACTIVATION_FAILED);
            }
        } else if (errorCode != null) {
            throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_ACTION_PERMISSION_DENIED);
        }
        return deActicateEmailsList;
    }

    /**
     * To get active user count in IAM.
     * @return active user count
     * @throws Exception
     */
    public int getActiveUserCount() throws Exception {
        // Counts the active group of the partner org's map; with no active users the key is absent
        // and the count is 0.
        Map<Boolean, Collection<User>> usersMap = getOrgUsers(ZROPUtil.getPartnerOrgId());
        return usersMap != null && usersMap.containsKey(true) ? usersMap.get(true).size() : 0;
    }

    /**
     * To fetch all the Users in the Organization.
     * @param orgId id of the organization to get the users.
     * @return List<User> list of users(active and deactive).
     * @throws ZROPUserMgmtException
     */
    public Collection<User> getAllOrgUsers(long orgId) throws ZROPUserMgmtException {
        // Flattens both status groups into one list; the order of active and inactive users
        // follows the HashMap's iteration.
        Collection<User> toReturn = new ArrayList<>();
        for(Collection<User> users : getOrgUsers(orgId).values()) {
            toReturn.addAll(users);
        }
        return toReturn;
    }

    /**
     * The org's active users other than viewers (role 4), whom no workspace role may be given:
     * each user's ZUID with the primary email.
     */
    public HashMap<Long, String> getAllActiveOrgUsersFilteredByRole(long orgId) throws ZROPUserMgmtException {
        HashMap<Long, String> users = new HashMap<>();
        // The group is null when the org has no active users, which gives an empty map; each ZUID
        // appears at most once as a key.
        Collection<User> activeUsers = getOrgUsers(orgId).get(true);
        if (activeUsers != null) {
            for (User user : activeUsers) {
                if (user.getUserRole() != 4) {
                    users.put(user.getZUID(), user.getPrimaryEmail());
                }
            }
        }
        return users;
    }

    /**
     * To fetch the sub organizations user
     * @param subOrgId
     * @return Collection of sub organization users
     * @throws IAMException
     */
    private Collection<User> getSubOrgUsers(long subOrgId) throws IAMException {
        // Uses the same paging arguments as the main org fetch in getOrgUsers, so both return at
        // most the same number of users.
        Collection<User> orgUsers = IAMProxy.getInstance().getOrgAPI().getOrgUsers(subOrgId, -1, 0, IAMUtil.getIteratorThreshold() - 1);
        return orgUsers;
    }

    /**
     * To fetch all the Users in the Organization - Active users, inactive users.
     * @param orgId organization id.
     * @return users grouped by their active status.
     * @throws ZROPUserMgmtException
     */
    public Map<Boolean, Collection<User>> getOrgUsers(long orgId) throws ZROPUserMgmtException {
        // Collects the org's own users, then adds the users of up to maxLimit partner orgs.
        // Excluded ZUIDs and the fixed admin addresses are dropped, and the rest are grouped under
        // true or false by isActive. A status with no users has no key.
        Map<Boolean, Collection<User>> userandStatusMap = new HashMap<>();
        try {
            Collection<User> orgUsers = IAMProxy.getInstance().getOrgAPI().getOrgUsers(orgId, -1, 0, IAMUtil.getIteratorThreshold() - 1);
            // Added the below code to get the sub-organization details and which will be used in onpremise.
            List<Org> orgs = null;
            // Reads the partner-org limit from the saml.org.max.limit setting, 20 if unset; a
            // non-numeric value throws NumberFormatException, which the IAMException catch here
            // does not handle.
            int maxLimit = Integer.parseInt(ZDBGlobalSettings.get("saml.org.max.limit", "20"));
            orgs = IAMProxy.getInstance().getOrgAPI().getPartnersOrgs(orgId, ".", 0, maxLimit);
            if (orgs != null) {
                for (int i = 0; i < orgs.size(); i++) {
                    Collection<User> subOrgUsers = getSubOrgUsers(orgs.get(i).getZOID());
                    if (subOrgUsers != null) {
                        orgUsers.addAll(subOrgUsers);
                    }
                }
            }
            if (orgUsers != null && !orgUsers.isEmpty()) {
                for (User user : orgUsers) {
                    // Filters by license exclusion and by three email checks, the first compared
                    // exactly without regard to case and the other two matched as substrings.
                    if (!ZROPLicenseUtil.isExcludedUser(user.getZUID()) && (!user.getPrimaryEmail().equalsIgnoreCase("hidden+partner+admin@op.com") && !user.getPrimaryEmail().contains("admin@op.com") && !user.getPrimaryEmail().contains("admin@zaop.com"))) {
                        Collection<User> users = userandStatusMap.get(user.isActive());
                        if (users == null) {
                            users = new ArrayList<>();
                            userandStatusMap.put(user.isActive(), users);
                        }
                        users.add(user);
                    }
                }
            }
            return userandStatusMap;
        } catch (IAMException e) {
            // Only IAMException is wrapped, as the users-list-failed code; other exceptions reach
            // the caller unchanged.
            throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_GET_USERSLIST_FAILED, e);
        }
    }

    /**
     * To get the user's mail, active status.
     * @param email String
     * @return boolean
     * @throws ZROPUserMgmtException
     */
    public boolean getUserStatus(String email) throws ZROPUserMgmtException {
        try{
            return userAPI.getUser(email).isActive();
        }
        catch(IAMException e) {
            throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_UNABLE_TO_GET_IAM_USER_STATUS,e);
        }
    }

   public UserEmail getUserEmail(String email) throws ZROPUserMgmtException {
            try{
                // Returns the email record on the user that matches the given address; lookup
                // errors become the user-email-object error code.
                return userAPI.getUser(email).getEmail(email);
            }
            catch(IAMException e) {
                throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_UNABLE_TO_GET_IAM_USER_EMAIL_OBJECT,e);
            }
        }

  /**
   * Subject and body are built once and sent to each address. Migrated users whose status is
   * disabled are skipped. Any exception stops the remaining mails and is logged at INFO, so the
   * caller never sees a mail failure.
   */
  public void sendUserActivationNotificationMail(ZDBRequest zdbRequest, List<String> activatedEmailIds) {

        try {
            String productName = ZADomainAPI.getProductName();
            String fromAddress = zdbRequest.getEmailId();
               String serverUrl = ZADomainAPI.getServerAliasUrl(zdbRequest);
            String sub = I18NAPI.get(zdbRequest).f("zrop.user.activation.notification.mail.sub", productName);
            String body = I18NAPI.get(zdbRequest).f("zrop.user.activation.notification.mail.body", productName,fromAddress,serverUrl);
            for (String emailId : activatedEmailIds) {
                boolean isMigratedUserStatusDisabled = ZAMigrationUtil.checkIfDisabledMigratedUser(zdbRequest, emailId);
                if (isMigratedUserStatusDisabled) {
                    LOGGER.log(Level.INFO, "SEND USER ACTIVATION MAIL NOTIFICATION SKIPPED: EMAIL SKIPPED FOR THE MIGRATED USER {0}",new Object[]{ZDBUtil.redactEmailForLogging(emailId)});
                }
                else {
                    ZDBMailUtil.send(sub, body, emailId, null, fromAddress, true, true, null, null,null,null);//send activation email
                    LOGGER.log(Level.INFO, "SEND USER ACTIVATION MAIL NOTIFICATION FINISHED: EMAIL SENT FOR THE user {0}", new Object[]{ZDBUtil.redactEmailForLogging(emailId)});
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "USER ACTIVATION MAIL NOTIFICATION NOT SENT.{0}",new Object[]{e.getMessage()});
        }

   }

    /**
     * Same flow as the activation mail, but with no migration check and no server URL in the body;
     * the first failure stops the rest of the mails.
     */
    public void sendUserDeactivationNotificationMail(ZDBRequest zdbRequest, List<String> deActicateEmailsList) {

        try {
            String productName = ZADomainAPI.getProductName();
            String fromAddress = zdbRequest.getEmailId();
            String sub = I18NAPI.get(zdbRequest).f("zrop.user.deactivation.notification.mail.sub", productName);
            String body = I18NAPI.get(zdbRequest).f("zrop.user.deactivation.notification.mail.body", productName,fromAddress);

            for (String emailId : deActicateEmailsList) {
                ZDBMailUtil.send(sub, body, emailId, null, fromAddress, true, true, null, null,null,null);//send de activation email
                LOGGER.log(Level.INFO, "SEND USER DEACTIVATION MAIL NOTIFICATION FINISHED: EMAIL SENT FOR THE user {0}", new Object[]{ZDBUtil.redactEmailForLogging(emailId)});
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "USER DEACTIVATION MAIL NOTIFICATION NOT SENT.{0}",new Object[]{e.getMessage()});
        }

    }

    public void sendUserAddedNotificationMail(ZDBRequest zdbRequest, Map<String, Object[]> usernamePwdMap) {

        String sendmail =zdbRequest.getParam("SENDMAIL");
        //send mail to user only if email send option is enabled and the value is true.
        boolean mailCanSend = AppResources.getBoolean("zrop.send.user.added.notifmail") ? (sendmail == null ? true : Boolean.parseBoolean(sendmail)) : false;
        /*
        Mail is sent only if the SENDMAIL parameter is not passed as false, default is true.
        Also the property "zrop.send.user.added.notifmail" should be enabled apart from it. both conditions have to be satisfied to send mail.
        */
        if(mailCanSend) {
            try {
                String productName = ZADomainAPI.getProductName();
                String serverUrl = ZADomainAPI.getServerAliasUrl(zdbRequest);
                String adminAddress = ZROPUtil.getAdminUserEmail();
                String fromAddress = zdbRequest.getEmailId();
                zdbRequest.getFullName();
                String sub = I18NAPI.get(zdbRequest).f("zrop.user.addition.notification.mail.sub", productName);

                String orgId = zdbRequest.getParam("ORGID");
                // For ORGID 7 the mail body links to serverUrl +
                // "/login/login.jsp?LOGIN_MODE=saml&ORGID=7"; a missing or empty ORGID, or "-1",
                // uses the plain server URL.
                boolean isSAMLUser = (orgId != null && !orgId.isEmpty() && !orgId.equals("-1"));//If org id is not empty then it is for saml org, else default org
                for (Map.Entry<String, Object[]> entry : usernamePwdMap.entrySet()) {
                    String emailId = entry.getKey();
                    Object[] values = entry.getValue();
                    String body;
                    // The directory flag comes from a request attribute, so it applies to every
                    // entry in the map; when set, it takes precedence over the SAML body.
                    Boolean isADUser= (zdbRequest.getAttribute("IS_AD_USER")==null)?false:(Boolean)zdbRequest.getAttribute("IS_AD_USER");
                    if (isADUser) {
                        body = I18NAPI.get(zdbRequest).f("zrop.user.addition.notification.mail.body.admin.ad", productName, emailId, fromAddress, serverUrl, values[0], values[1], values[3], adminAddress);
                    } else {
                        if (isSAMLUser) {
                            body = I18NAPI.get(zdbRequest).f("zrop.user.addition.notification.mail.body.admin.saml", productName, emailId, fromAddress, serverUrl+"/login/login.jsp?LOGIN_MODE=saml&ORGID="+orgId, values[0], values[1], values[3], adminAddress);
                        } else {
                            body = I18NAPI.get(zdbRequest).f("zrop.user.addition.notification.mail.body.admin", productName, emailId, fromAddress, serverUrl, values[0], values[1], values[3], adminAddress);
                        }
                    }

                    // A user added as inactive gets the deactivated-user body instead, whichever
                    // body was chosen above.
                    if (!(boolean) values[2]) {
                        body = I18NAPI.get(zdbRequest).f("zrop.user.addition.notification.mail.body.for.deactivatedUser", productName, emailId, fromAddress, serverUrl, values[0], values[1], values[3], adminAddress);
                    }
                    // Entries are sent in map order, and a failure on one skips all later ones,
                    // which the catch logs with the redacted list of emails.
                    ZDBMailUtil.send(sub, body, emailId, null, fromAddress, true, true, null, null, null,null);//send user added email
                    LOGGER.log(Level.INFO, "SEND USER ADDED MAIL NOTIFICATION FINISHED: EMAIL SENT FOR THE user {0}", new Object[]{ZDBUtil.redactEmailForLogging(emailId)});
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "SEND USER ADDED MAIL NOTIFICATION FAILED: Email sent for the  usersmap {0} failed: {1}", new Object[]{Arrays.toString(ZDBUtil.redactEmailArrayForLogging(usernamePwdMap.keySet().toArray(new String[0]))), e.getMessage()});
                e.printStackTrace();
            }
        }else{
            LOGGER.log(Level.INFO,"USER ADDED MAIL NOTIFICATION NOT SENT.  That facility seems to be disabled explicitly.");
        }
    }

    /**
     * To generate the Password for the user.
     */
    public static class ZropPasswordGenerator {
        /**
         * Character pools for each required class; none of them contains the char value 0, which
         * generatePassword uses to mark empty slots.
         */
        private static final String ALPHA_CAPS = "ZYXWVUTSRQPONMLKJIHGFEDCBA";
        private static final String ALPHA = "lkjihgfedcbamnopqrstuvwxyz";
        private static final String NUM = "9876543210";
        private static final String SPL_CHARS = "%^&*_=+-/!@#$";
        //Password length fixed between min - max
        private static final int DEFAULT_MIN_LEN = 8;
        private static final int DEFAULT_MAX_LEN = 12;
        private static final int DEFAULT_CAPS_ALPHA = 1;
        private static final int DEFAULT_LOWER_ALPHA = 1;
        private static final int DEFAULT_DIGITS = 1;
        private static final int DEFAULT_SPL_CHARS = 1;

        private final int minLen;
        private final int maxLen;
        private final int noOfCAPSAlpha;
        private final int noOfLowerAlpha;
        private final int noOfDigits;
        private final int noOfSplChars;
        
        /**
         * Takes the larger of the policy value and each default. The length range is capped at
         * minLen + 4: a policy of min 10 and max 30 gives 10 to 14, and a max of 0 or below minLen
         * also gives minLen + 4. With the defaults both at 1, each mixed-case branch gives one
         * upper- and one lower-case letter.
         */
        public ZropPasswordGenerator() {
            PasswordPolicy policy = loadPasswordPolicy();
            if (policy != null) {
                minLen = Math.max(policy.getMinimumPasswordLength(), DEFAULT_MIN_LEN);
                int policyMaxLen = policy.getMaximumPasswordLength();
                maxLen = (policyMaxLen > 0 && policyMaxLen >= minLen) ? Math.min(policyMaxLen, minLen + 4) : minLen + 4;
                noOfSplChars = Math.max(policy.getMinimumSpecialChars(), DEFAULT_SPL_CHARS);
                noOfDigits = Math.max(policy.getMinimumNumericChars(), DEFAULT_DIGITS);
                boolean mixedCase = policy.isMixedCaseEnforced();
                noOfCAPSAlpha = mixedCase ? Math.max(1, DEFAULT_CAPS_ALPHA) : DEFAULT_CAPS_ALPHA;
                noOfLowerAlpha = mixedCase ? Math.max(1, DEFAULT_LOWER_ALPHA) : DEFAULT_LOWER_ALPHA;
            } else {
                minLen = DEFAULT_MIN_LEN;
                maxLen = DEFAULT_MAX_LEN;
                noOfCAPSAlpha = DEFAULT_CAPS_ALPHA;
                noOfLowerAlpha = DEFAULT_LOWER_ALPHA;
                noOfDigits = DEFAULT_DIGITS;
                noOfSplChars = DEFAULT_SPL_CHARS;
            }
        }

        /**
         * Any failure to load the policy is logged, and the constructor then uses the default
         * counts and lengths.
         */
        private static PasswordPolicy loadPasswordPolicy() {
            try {
                return new IAMActions().getPasswordPolicy();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to load password policy, using defaults: {0}", e.getMessage());
                return null;
            }
        }

        /**
         * Picks a length in the effective range, places each required character in a random empty
         * slot, then fills the remaining slots with lower-case letters. With the defaults, 4
         * required slots and a length of, say, 9 give one each of upper case, lower case, digit
         * and special, plus 5 more lower-case letters.
         */
        public char[] generatePassword() {
            SecureRandom rnd = new SecureRandom();

            int requiredSlots = noOfCAPSAlpha + noOfLowerAlpha + noOfDigits + noOfSplChars;
            // Keeps the array large enough for every required character: if a policy needs 6
            // specials and 4 digits, 12 slots are required, so a minLen of 8 becomes 12, maxLen
            // becomes 12 as well, and the length is fixed at 12.
            int effectiveMinLen = Math.max(minLen, requiredSlots);
            int effectiveMaxLen = Math.max(maxLen, effectiveMinLen);
            int len = (effectiveMinLen == effectiveMaxLen) ? effectiveMinLen :
                    rnd.nextInt(effectiveMaxLen - effectiveMinLen + 1) + effectiveMinLen;
            
            char[] pswd = new char[len];
            int index = 0;

            for (int i = 0; i < noOfCAPSAlpha; i++) {
                index = getNextIndex(rnd, len, pswd);
                pswd[index] = ALPHA_CAPS.charAt(rnd.nextInt(ALPHA_CAPS.length()));
            }

            for (int i = 0; i < noOfLowerAlpha; i++) {
                index = getNextIndex(rnd, len, pswd);
                pswd[index] = ALPHA.charAt(rnd.nextInt(ALPHA.length()));
            }

            for (int i = 0; i < noOfDigits; i++) {
                index = getNextIndex(rnd, len, pswd);
                pswd[index] = NUM.charAt(rnd.nextInt(NUM.length()));
            }

            for (int i = 0; i < noOfSplChars; i++) {
                index = getNextIndex(rnd, len, pswd);
                pswd[index] = SPL_CHARS.charAt(rnd.nextInt(SPL_CHARS.length()));
            }
            
            // Fill the remaining empty slots with lower case letters
            for (int i = 0; i < len; i++) {
                // A slot still holding the default char 0 was not filled by any required class.
                if (pswd[i] == 0) {
                    pswd[i] = ALPHA.charAt(rnd.nextInt(ALPHA.length()));
                }
            }
            return pswd;
        }

        /**
         * Draws indexes until it finds an empty slot; since the required count never exceeds len,
         * an empty slot always remains while required characters are being placed.
         */
        private int getNextIndex(SecureRandom rnd, int len, char[] pswd) {
            int index = rnd.nextInt(len);
            while (pswd[index = rnd.nextInt(len)] != 0) ;
            return index;
        }

    }
}
