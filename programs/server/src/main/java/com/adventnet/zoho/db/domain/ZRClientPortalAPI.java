/*
 * Wraps the accounts service for client portals. It creates a portal account; adds, finds and
 * disables portal users; and maps between email addresses and user ids. It also makes password
 * policy calls through the IAM client portal API. Most user calls authenticate with the portal's
 * ACP secret in an AuthHeader. createClientPortal returns that secret with the new account id, and
 * the getUser helpers look it up from ZDBDomainAPI's ZAID-to-domain map. Lookups that find no user
 * become sentinels: -10 for a user id, null for an email, and an empty array for email lists.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.iam.ClientPortalAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.URI;
import com.zoho.resource.util.RESTConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZRClientPortalAPI {
    
    
    public ZRClientPortalAPI() {
    }
   
    /**
     * Posts a new account of type CLIENT with the ACP_REQUIRED header set. It reads the new
     * account id from the response and takes the secret from the first response header named after
     * the acpsecret scheme. If no such header is present, the returned portal carries a null
     * secret.
     */
    public static ZRClientPortal createClientPortal(String portalName) throws Exception {
       
        
            URI accountUri = Accounts.getAccountURI().addHeader( RESTConstants.HTTPHeader.ACP_REQUIRED, "true")
    .POST(AccountsProto.Account.newBuilder()
        .setAccountName(portalName)
        .setAccountType(AccountsConstants.AccountType.CLIENT.name())
        .build());

     String zaid =  accountUri.getResourceInstance();
     String accessSecret= null;
     List<RepresentationProto.PBRepresentation.ResponseHeader> listheader = accountUri.getRepresentation().getPbr().getResponseHeaderList();
     for(RepresentationProto.PBRepresentation.ResponseHeader rh : listheader){
        if (rh.getHeaderName()!=null && AuthHeader.Scheme.acpsecret.name().equals(rh.getHeaderName()))
        {
            accessSecret = rh.getHeaderValue();
            break;
        }
     }
     return new ZRClientPortal(zaid,accessSecret); 
    }
    
    
   /**
    * Creates a PORTAL-authenticated user in account zaid, authorised by the acpsec secret, and
    * returns the new user's resource id as a string.
    */
   public static String addUser(String emailId,String passWord, String firstName, String lastName, String language, String zaid, String acpsec) throws Exception {
       
       AuthHeader ah = new AuthHeader();
       ah.setAcpSecret(acpsec);
     Accounts.UserURI clientUser = Accounts.getUserURI(zaid).setAuthHeader(ah).POST(AccountsProto.Account.User.newBuilder()
        .setAuthType("PORTAL")
        .addUserEmail(AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailId))
        .setPassword(AccountsProto.Account.User.Password.newBuilder().setPassword(passWord))
        .setLanguageCode(language)
        .setFirstName(firstName)
        .setLastName(lastName)
        .build());
       return clientUser.getResourceInstance();
    }
   
   /**
    * Matches the email case-insensitively, so addresses that differ only in letter case find the
    * same user.
    */
   public static AccountsProto.Account.User getClientUser(String zaId, String emailId, String acpsec) throws Exception {
       
          
       AuthHeader ah = new AuthHeader();
       ah.setAcpSecret(acpsec);
       AccountsProto.Account.User user = Accounts.getUserURI(zaId).setAuthHeader(ah).getQueryString()
       .setCriteria(new Criteria(Accounts.RESOURCE.USEREMAIL.EMAIL_ID,emailId).setCaseSenitive(false)).build().GET();
      
       return user;
    }
   
    /**
     * Returns every user of the account through GETS, with no filter applied.
     */
    public static AccountsProto.Account.User[] getClientUsers(String zaId, String acpsec) throws Exception {

        
        AuthHeader ah = new AuthHeader();
        ah.setAcpSecret(acpsec);
        AccountsProto.Account.User[] users = Accounts.getUserURI(zaId).setAuthHeader(ah).getQueryString()
        .build().GETS();

       return users;
    }

    public static AccountsProto.Account.User getClientUser(String zaId, Long zuId, String acpsec) throws Exception {
        
          
        AuthHeader ah = new AuthHeader();
        AccountsProto.Account.User user=null;
        ah.setAcpSecret(acpsec);
        // The setting client.portal.iszuid.enable, true unless set otherwise, decides whether the
        // user id also goes into the URI path. Both branches filter by ZUID and request the
        // USEREMAIL sub-resource, which getEmailIdFromZUID and getEmailIdsOfUserFromZUID read.
        Boolean isZuidEnable = Boolean.parseBoolean(ZDBGlobalSettings.get("client.portal.iszuid.enable","true"));
        if(isZuidEnable){
        user=(AccountsProto.Account.User) Accounts.getUserURI(zaId, zuId).setAuthHeader(ah).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).getQueryString()
                .setCriteria(new Criteria(Accounts.RESOURCE.USER.ZUID, zuId.toString())).build().GET();  
        }
        else{
        user=(AccountsProto.Account.User) Accounts.getUserURI(zaId).setAuthHeader(ah).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).getQueryString()
                .setCriteria(new Criteria(Accounts.RESOURCE.USER.ZUID, zuId.toString())).build().GET();
        }
        return user;
    }

    public static void disableUser(String userZUID, String zaId, String acpsec) throws Exception {

        
        AuthHeader ah = new AuthHeader();
        ah.setAcpSecret(acpsec);
        // Disables the user rather than deleting it, by updating the user with status 0.
        Accounts.getUserURI(zaId, userZUID).setAuthHeader(ah).PUT(AccountsProto.Account.User.newBuilder().setUserStatus(0).build());
    }

       
    public static ZRClientPortal getClientPortalForDomain(ZDBDomainMap dm) throws Exception {
               
        // Builds the portal handle straight from the ZAID and ACP secret held in the domain map.
        return new ZRClientPortal(dm.getZAID(),dm.getACPSecretKey()); 
    }
    
    public static boolean isClientPortalExist(ZDBDomainMap dm) throws Exception {
        
        long dmId = dm.getDomainId();
        String zaid = dm.getZAID();
        String acpSecretKey = dm.getACPSecretKey();
        Persistence persistence = null;
        DataObject dObj = null;
        // When the domain map has no ZAID, the ZRCustomDomain row with this domain id is read from
        // storage, and its column 9 is taken as the ZAID.
        if(zaid == null || zaid.equals(""))
        {
            persistence = ZDBPersistenceUtil.getPurePersistence(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
            dObj = persistence.get("ZRCustomDomain", new com.adventnet.ds.query.Criteria(new Column("ZRCustomDomain", "ID"), dmId, 0));
            if(!dObj.isEmpty())
            {
                Row domainRow = dObj.getFirstRow("ZRCustomDomain");
                acpSecretKey = EARUtil.decrypt(domainRow.get(11));
                zaid = (String) domainRow.get(9);
            }
        }
        // The portal counts as existing only if a non-empty ZAID was found, either in the map or
        // in the stored row.
        if(zaid == null || zaid.equals(""))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
 
    /**
     * Copies the ZAIDs that ZDBDomainAPI associates with this user id into an array; an empty list
     * gives an empty array.
     */
    public static String[] getDomainIdsForAdmin(Long zuId) throws Exception {
        
      List<String> zaIds = ZDBDomainAPI.getZAIDsForZuid(zuId);       
      String[] zaIdsArr = new String[zaIds.size()];
      for(int i=0, j=zaIds.size();i<j;i++)
      {
          zaIdsArr[i] = zaIds.get(i);
      }
      return zaIdsArr;
    }

    public static AccountsProto.Account.User getUser(String emailId, String zaId) throws Exception {
        
       // zaId must be a key in ZDBDomainAPI's ZAID map, because that domain map supplies the ACP
       // secret for the lookup.
       HashMap<String, ZDBDomainMap> zaIdVsDomainMap = ZDBDomainAPI.getZAIDVsDomainMap();
       ZDBDomainMap dm = zaIdVsDomainMap.get(zaId);
       return getClientUser(zaId, emailId, dm.getACPSecretKey());
    }
    
    public static AccountsProto.Account.User getUser(Long zuId, String zaId) throws Exception {
        
       HashMap<String, ZDBDomainMap> zaIdVsDomainMap = ZDBDomainAPI.getZAIDVsDomainMap();
       ZDBDomainMap dm = zaIdVsDomainMap.get(zaId);
       return getClientUser(zaId, zuId, dm.getACPSecretKey());
    }
    
    public static Long getZUIDFromEmailId(String emailId, String zaId) throws Exception {
        
        AccountsProto.Account.User user = getUser(emailId, zaId);
        if(user != null)
        {
            return user.getZuid();
        }
        else
        {
            // -10 is the sentinel for "no such user", and the email-list helpers below compare
            // against it.
            return -10L;
        }
    }
    
    public static String getEmailIdFromZUID(Long zuId, String zaId) throws Exception {
        
        AccountsProto.Account.User user = getUser(zuId, zaId);
        if(user != null)
        {
            // Only the user's first email is returned.
            return user.getUserEmail(0).getEmailId();
        }
        else
        {
            return null;
        }
    }
    
    public static String[] getEmailIdsOfUserFromZUID(Long zuId, String zaId) throws Exception {
        
        AccountsProto.Account.User user = getUser(zuId, zaId);
        if(user != null)
        {
            List<AccountsProto.Account.User.UserEmail> ueList = user.getUserEmailList();
            String[] emails = new String[ueList.size()];
            for(int i=0, j = ueList.size();i<j;i++)
            {
                AccountsProto.Account.User.UserEmail ue = ueList.get(i);
                emails[i] = ue.getEmailId();
            }
            return emails;
        }
        else
        {
            return new String[0];
        }
    }
    
    /**
     * Fills the two caller-supplied lists. Each address that resolves to a user adds that user id
     * and all of that user's addresses; an unresolved address is added as given. Example: inputs a
     * and b, where a belongs to a user with addresses a and c, yield one user id and emails [a, c,
     * b]. Nothing is deduplicated.
     */
    public static void fillZUIDsEmailIdsListFromEmailIds(String[] emailIds, String domainId, ArrayList emailIdsList, ArrayList zuIdsList) throws Exception {
        
        for(String emailId : emailIds)
        {
            Long zuId = getZUIDFromEmailId(emailId, domainId);
            if(zuId != -10L)
            {
                zuIdsList.add(zuId);
                String[] currentEmailIds = getEmailIdsOfUserFromZUID(zuId, domainId);
                List currentEmailIdsList = Arrays.asList(currentEmailIds);
                emailIdsList.addAll(currentEmailIdsList);
            }
            else
            {
                emailIdsList.add(emailId);
            }
        }
    }
    
    /**
     * Unresolved addresses are dropped, so the result may be shorter than the input.
     */
    public static ArrayList<Long> getZUIDsFromEmailIds(ArrayList<String> emailIds, String domainId) throws Exception {
        
        ArrayList<Long> zuIdsList = new ArrayList<Long>();
        for(String emailId : emailIds)
        {
            Long zuId = getZUIDFromEmailId(emailId, domainId);
            if(zuId != -10L)
            {
                zuIdsList.add(zuId);
            }
        }
        return zuIdsList;
    }
    
    /**
     * Unlike getZUIDsFromEmailIds, unresolved addresses stay in the map with the value -10; a null
     * or empty list returns an empty map.
     */
    public static HashMap<String, Long> getZUIDsFromEmailIdsMap(ArrayList emailIds, String zaId, boolean needNonZohoUserZUIDs) throws Exception {
       
        HashMap<String, Long> emailIdZUIDMap = new HashMap<String, Long>();
        if(emailIds != null && emailIds.size()>0)
        {
            for(int i=0,j=emailIds.size();i<j;i++)
            {
                String emailId = (String) emailIds.get(i);
                Long zuId = getZUIDFromEmailId(emailId, zaId);
                emailIdZUIDMap.put(emailId, zuId);
            }
            return emailIdZUIDMap;      
        }
        else
        {
            return emailIdZUIDMap;
        }       
    }

    public static boolean isClientUser(Long zuId, String zaId) throws Exception {
        // A user counts as a client of this portal when the lookup by user id returns a non-null
        // user.
        AccountsProto.Account.User user = getUser(zuId, zaId);
        if(user != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Returns the ZAID only for IAM users flagged as client portal users; any other user gives
     * null.
     */
    public static String getZaidFromZuid(Long zuid) throws Exception {
        
        User user = ZDBZIDUtil.getIamUser(zuid);
        if(user.isClientPortalUser())
        {
            return user.getZaid();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Builds the policy from the property map and applies it through the IAM client portal API
     * obtained for zaid, returning that API's result.
     */
    public static boolean enablePasswordpolicy(String zaid , Map<String , String> passwordPolicyProps) throws IAMException
    {
        PasswordPolicy pp = constructPasswordPolicy(passwordPolicyProps);
        ClientPortalAPI cpi = IAMProxy.getInstance().getClientPortalAPI(zaid);
        return cpi.enablePasswordpolicy(zaid, pp);
    }
    
    public static boolean disablePasswordpolicy(String zaid) throws IAMException
    {
        ClientPortalAPI cpi = IAMProxy.getInstance().getClientPortalAPI(zaid);
        
        return cpi.disablePasswordpolicy(zaid);
    }
    
    public static boolean updatePasswordpolicy(String zaid , Map<String , String> passwordPolicyProps) throws IAMException
    {
        PasswordPolicy pp = constructPasswordPolicy(passwordPolicyProps);
        ClientPortalAPI cpi = IAMProxy.getInstance().getClientPortalAPI(zaid);
        return cpi.updatePasswordpolicy(zaid, pp);
    }
    
    public static PasswordPolicy getPortalPasswordPolicy(String zaid) throws IAMException
    {
        ClientPortalAPI cpi = IAMProxy.getInstance().getClientPortalAPI(zaid);
        return cpi.getPortalPasswordPolicy(zaid);
    }
    
    public static ClientPortalAPI getClientPortalAPI(String zaid) throws IAMException
    {
        return IAMProxy.getInstance().getClientPortalAPI(zaid);
    }
    
    /**
     * Deletion goes through the same per-ZAID IAM client portal API as the password policy calls.
     */
    public static boolean deleteClientPortal(String zaid) throws IAMException
    {
        return getClientPortalAPI(zaid).deleteClientPortal(zaid);
    }
    
    /**
     * Each recognised key sets one policy field; unknown keys are ignored, and missing keys leave
     * the PasswordPolicy default. Numeric values go through Integer.parseInt, so a non-numeric
     * value throws NumberFormatException. ENFORCED_MIXED_CASE is true only for the text true, in
     * any letter case.
     */
    private static PasswordPolicy constructPasswordPolicy(Map<String , String> passwordPolicyProps)
    {
        PasswordPolicy pp = new PasswordPolicy();
        Set<String> propNames = passwordPolicyProps.keySet();
        Iterator itr = propNames.iterator();
        while(itr.hasNext())
        {
            String propName = (String)itr.next();
            switch (propName) {
                case "MIN_PASSWORD_LENGTH":
                    pp.setMinimumPasswordLength(Integer.parseInt(passwordPolicyProps.get("MIN_PASSWORD_LENGTH")));
                    break;
                case "MAX_PASSWORD_LENGTH":
                    pp.setMaximumPasswordLength(Integer.parseInt(passwordPolicyProps.get("MAX_PASSWORD_LENGTH")));
                    break;
                case "MIN_NUMERIC_CHARS":
                    pp.setMinimumNumericChars(Integer.parseInt(passwordPolicyProps.get("MIN_NUMERIC_CHARS")));
                    break;
                case "MIN_SPECIAL_CHARS":
                    pp.setMinimumSpecialChars(Integer.parseInt(passwordPolicyProps.get("MIN_SPECIAL_CHARS")));
                    break;
                case "NUM_OF_PASSWORD_REMEMBER":
                    pp.setNumberOfPasswordsToRember(Integer.parseInt(passwordPolicyProps.get("NUM_OF_PASSWORD_REMEMBER")));
                    break;
                case "PASSWORD_EXPIRY_DAYS":
                    pp.setPasswordExpiryDays(Integer.parseInt(passwordPolicyProps.get("PASSWORD_EXPIRY_DAYS")));
                    break;
                case "ENFORCED_MIXED_CASE":
                    pp.setEnforceMixedCase(Boolean.parseBoolean(passwordPolicyProps.get("ENFORCED_MIXED_CASE")));
                    break;
                default:
                    break;
            }
        }
        return pp;
    }
}
