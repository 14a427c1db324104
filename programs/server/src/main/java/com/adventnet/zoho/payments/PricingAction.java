/*
 * Runs one shared-user management request inside a transaction, choosing the branch from the
 * required ZDBACTION parameter: add, delete, activate or deactivate users, or send an invitation
 * mail. For a client portal admin, the entered email ids and ZUIDs are grouped by domain, and each
 * domain is handled in its own call, with the default domain keyed as "_ZOHO". Other callers send
 * the whole lists to a single call. When the request carries both an activity log info object and
 * an audit rule, setEmailIdsAndZuids builds matching email and ZUID lists, which are attached to
 * the log. The count of modified users decides the reply: zero sends a direct response, and any
 * other value forwards to the ManageUsers page.
 */
package com.adventnet.zoho.payments;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.zoho.db.common.TxnAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PricingAction extends TxnAction implements ZDBPricingConstants, ZDBPaymentErrorCodes, ZDBSecurityConstants {
    private static Logger logger=Logger.getLogger(PricingAction.class.getName()); 
    /**
     * Returns either a direct web response or a forward built from the PATTERN, MODE and NEXTSET
     * parameters, which are required only on the forward path.
     */
    @Override
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
        String action = req.getRequiredParam("ZDBACTION");
	boolean fromUserList = true;
        req.setAttribute("USERLISTONLY",fromUserList);
        Long zuId = ZDBSecurityAPI.getZUID();
        // -1 marks that no count was set, and only an exact 0 gives the direct response.
        // DELETEUSER and SENDINVITEMAILREQ never assign it, so they always forward. The portal
        // ADDNEWUSER path also forwards when no domain had users.
        int noOfModUsers=-1;
        ZAActivityLogInfo activityLogInfo = null;
        ZRAuditRule auditRule = null;
        // Audit details are recorded only when both of these attributes are present; each audit
        // block below checks both.
        if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null){
             activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
        }
        if(req.getAttribute("AUDITRULEOBJ") != null){
            auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
        }
        if (action.equals("ADDNEWUSER")) {
            String[] emailIds = req.getParameterValues("EMAILIDS");
            String zdbAction = req.getParameter("ZDBACTION");
            if(ZDBDomainAPI.isClientPortalAdmin(req)){
                HashMap<String,Object> domainVsEmailsForLog=new HashMap<>();
                // A missing EMAILIDS parameter becomes an empty array, so getDomainVsUsersList
                // always receives an array.
                if(emailIds == null){
                    emailIds = new String[0];
                }
                HashMap<String,String[]> enteredUsersMap = ZDBSecurityAPI.getDomainVsUsersList(emailIds, req);
                
                for (String domainId : enteredUsersMap.keySet())
                {
                    String[] users = enteredUsersMap.get(domainId);
                   
                    if(users != null && users.length >0){
                        // The "_ZOHO" key uses the overload without a domain id; every other key
                        // is passed through as the domain id.
                        if(domainId.equals("_ZOHO"))
                            {
                                // addCount sums the counts across domains and drops negative ones,
                                // so -1 followed by counts 2 and 3 ends at 5.
                                noOfModUsers = addCount(noOfModUsers, ZDBManageUsersUtil.addUsers(zuId,users,req, zdbAction));
                            }
                        else
                            {
				noOfModUsers = addCount(noOfModUsers, ZDBManageUsersUtil.addUsers(zuId,users,req, zdbAction, domainId));
                            }
                        // A failed domain-name lookup is only logged and leaves that domain out of
                        // the audit map; its users have already been added by then.
                        try{
                            String domainName = domainId.equals("_ZOHO") ? ZDBSecurityAPI.getDefaultDomainName(req) : ZDBDomainAPI.getDomainMapFromZAID(domainId).getDomainName();
                            domainVsEmailsForLog.put(domainName,users);
                        }catch(Exception e){
                             logger.log(Level.INFO,"Error occurred while setting emailids and zuids for audit log",e);
                        }
                    }

                }
                if(activityLogInfo != null && auditRule != null){
                    activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "EMAILIDS", domainVsEmailsForLog);
                }
            }
            else{
               // The count is assigned directly rather than through addCount, so a negative result
               // stays as it is and leads to the forward.
               noOfModUsers = ZDBManageUsersUtil.addUsers(zuId,emailIds,req, zdbAction);
            }
        }
        else if (action.equals("DELETEUSER")) {
            if(ZDBDomainAPI.isClientPortalAdmin(req)){
                HashMap<String,Object> domainVsEmailsForLog=new HashMap<>();
                HashMap<String,Object> domainVsZuidsForLog=new HashMap<>();
                List<String> zaIds = ZDBDomainAPI.getZAIDsForZuid(req.getZUID());
                // Appending to the returned list puts the default domain last. Domains in the
                // entered maps that are missing from this list are never processed.
                zaIds.add("_ZOHO");
                String[] emailIds = req.getParameterValues("EMAILIDS");
                String[] zuIdsArr = ZDBParseUtil.splitString(req.getOptionalParameter("ZUIDS",10000), ",");
                HashMap<String,String[]> enteredUsersMap = ZDBSecurityAPI.getDomainVsUsersList(emailIds,req);
                HashMap<String,Long[]>  enteredZUIDsMap  = ZDBSecurityAPI.getDomainVsZUIDsList(zuIdsArr, req);
                for (String zaId : zaIds){
                    String[] emails = enteredUsersMap.get(zaId);
                    Long[] zuIds = enteredZUIDsMap.get(zaId);
                    ArrayList<Long> zuIdsList = new ArrayList<Long>();
                    ArrayList<String> emailIdsList = new ArrayList<String>();
                    ZDBManageUsersUtil.addObjElementsToList(zuIds, zuIdsList);
                    ZDBManageUsersUtil.addObjElementsToList(emails, emailIdsList);
                    // Domains with neither an email nor a ZUID entry are skipped, so they make no
                    // delete call and get no audit entry.
                    if(zuIdsList.size() > 0 || emailIdsList.size()>0)
                    {
                        if(zaId.equals("_ZOHO")){
                            ZDBPaymentAPI.deleteUsers(emailIdsList, zuIdsList, req, zuId);
                        }
                        else{
                            ZDBPaymentAPI.deleteUsers(emailIdsList, zuIdsList, req, zuId, zaId);
                        }
                        if(activityLogInfo != null && auditRule != null){
                             try{
                            Long[] zuidsLongArr = zuIdsList.stream().toArray(Long[]::new);//No I18N
                            // Joining and splitting turns the ZUIDs into strings, so [5, 7]
                            // becomes "5,7" and then ["5", "7"]. An empty list gives [""], and
                            // setEmailIdsAndZuids skips that empty string.
                            String[] zuidsStrArr= StringUtils.join(zuidsLongArr, ",").split(",");//No I18N
                            ArrayList emailIdsNZuids = setEmailIdsAndZuids(req, emails, zuidsStrArr);
                            String domainName = zaId.equals("_ZOHO") ? ZDBSecurityAPI.getDefaultDomainName(req) : ZDBDomainAPI.getDomainMapFromZAID(zaId).getDomainName();
                            // Index 0 holds the email list and index 1 holds the ZUID strings.
                            // Both are keyed by the readable domain name, not by the domain id.
                            domainVsEmailsForLog.put(domainName,emailIdsNZuids.get(0));
                            domainVsZuidsForLog.put(domainName,emailIdsNZuids.get(1));
                             }catch(Exception e){
                                 logger.log(Level.INFO,"Error occurred while setting emailids and zuids for audit log",e);
                             }
                        }
                    }
                }
                // Both maps are attached once, after every domain has been processed, so a domain
                // that failed its lookup is just missing from them.
                if(activityLogInfo != null && auditRule != null){
                    activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "EMAILIDS", domainVsEmailsForLog);
                    activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ZUIDS", domainVsZuidsForLog);
                }
            }
            else{
                String[] emailIds=req.getParameterValues("EMAILIDS");
                // Here ZUIDS is parsed into Long objects for the delete, while the audit block
                // below reads the same parameter again as raw strings.
                Long zuIds[] = ZDBParseUtil.splitAsLongObj(req.getOptionalParameter("ZUIDS",10000), ",", "ZUIDS");
                ArrayList<Long> zuIdsList = new ArrayList<Long>();
                ArrayList<String> emailIdsList = new ArrayList<String>();
                ZDBManageUsersUtil.addObjElementsToList(zuIds, zuIdsList);
                ZDBManageUsersUtil.addObjElementsToList(emailIds, emailIdsList);
                // The owner step runs before deleteUsers and gets the same list objects, together
                // with the caller's zuId.
                ZDBPaymentAPI.removeOwnerEmailIdsAndZuIds(emailIdsList, zuIdsList, zuId);
                ZDBPaymentAPI.deleteUsers(emailIdsList, zuIdsList, req, zuId);
                if(activityLogInfo != null && auditRule != null){
                    try{
                            // The audit values are read fresh from the request, so they show what
                            // was requested, independent of the lists passed to the delete calls.
                            String[] emailIdsArr = req.getParameterValues("EMAILIDS");
                            String [] zuIdsArr = ZDBParseUtil.splitString(req.getOptionalParameter("ZUIDS",10000), ",");
                            ArrayList emailIdsNZuids = setEmailIdsAndZuids(req, emailIdsArr, zuIdsArr);
                            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "EMAILIDS", emailIdsNZuids.get(0));
                            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ZUIDS", emailIdsNZuids.get(1));
                    }catch(Exception e){
                        logger.log(Level.INFO,"Error occurred while setting emailids and zuids for audit log",e);
                    }
                }
            }

        }
        else if (action.equals("ACTIVATEUSER")) {
            String[] emailIds = req.getParameterValues("EMAILIDS");
            String zuIdList    = req.getOptionalParameter("ZUIDS",10000);           
            // Parsing and counting are left to activateUserFromAccountSettings, whose result
            // decides between the direct response and the forward.
            noOfModUsers = ZDBPaymentAPI.activateUserFromAccountSettings(req, emailIds, zuIdList);
        }
        else if (action.equals("DEACTIVATEUSER")) {
            if(ZDBDomainAPI.isClientPortalAdmin(req))
            {
                HashMap<String,Object> domainVsEmailsForLog=new HashMap<>();
                HashMap<String,Object> domainVsZuidsForLog=new HashMap<>();
                List<String> zaIds = ZDBDomainAPI.getZAIDsForZuid(req.getZUID());
                zaIds.add("_ZOHO");
                String[] emailIds=req.getParameterValues("EMAILIDS");
                String[] zuIdsArr = ZDBParseUtil.splitString(req.getOptionalParameter("ZUIDS",10000), ",");
                HashMap<String,String[]> enteredUsersMap = ZDBSecurityAPI.getDomainVsUsersList(emailIds,req);
                HashMap<String,Long[]>  enteredZUIDsMap  = ZDBSecurityAPI.getDomainVsZUIDsList(zuIdsArr, req);
                for (String zaId : zaIds){
                    String[] emails = enteredUsersMap.get(zaId);
                    Long[] zuIds = enteredZUIDsMap.get(zaId);
                    ArrayList<Long> zuIdsList = new ArrayList<Long>();
                    ArrayList<String> emailIdsList = new ArrayList<String>();
                    ZDBManageUsersUtil.addObjElementsToList(zuIds, zuIdsList);
                    ZDBManageUsersUtil.addObjElementsToList(emails, emailIdsList);
                    // This runs for every domain id, including those with empty lists, and before
                    // the size check below.
                    ZDBSecurityAPI.deactivatingAdminUsers(zuIdsList, null, req, null);
                    // The owner step is applied only to the default domain key, or to a null or
                    // "-1" id.
                    if( zaId == null || "_ZOHO".equals(zaId) || "-1".equals(zaId))
                        {
				ZDBPaymentAPI.removeOwnerEmailIdsAndZuIds(emailIdsList, zuIdsList, zuId);
                        }
                    if(zuIdsList.size() > 0 || emailIdsList.size()>0)
                    {
                        if(zaId.equals("_ZOHO"))
                            {
                                // When several domains have users, the counts of all domains
                                // are summed into noOfModUsers.
                                noOfModUsers = addCount(noOfModUsers, ZDBPaymentAPI.modifySharedUserStatus(emailIdsList, zuIdsList, false , zuId, req));
                            }
                        else{
                                noOfModUsers = addCount(noOfModUsers, ZDBPaymentAPI.modifySharedUserStatus(emailIdsList, zuIdsList, false , zuId, req, zaId));
                            }
                        // The audit maps are built the same way as in the portal DELETEUSER
                        // branch.
                        if(activityLogInfo != null && auditRule != null){
                            try{
                            Long[] zuidsLongArr = zuIdsList.stream().toArray(Long[]::new);//No I18N
                            String[] zuidsStrArr= StringUtils.join(zuidsLongArr, ",").split(",");//No I18N
                            ArrayList emailIdsNZuids = setEmailIdsAndZuids(req, emails, zuidsStrArr);
                            String domainName = zaId.equals("_ZOHO") ? ZDBSecurityAPI.getDefaultDomainName(req) : ZDBDomainAPI.getDomainMapFromZAID(zaId).getDomainName();
                            domainVsEmailsForLog.put(domainName,emailIdsNZuids.get(0));
                            domainVsZuidsForLog.put(domainName,emailIdsNZuids.get(1));
                            }catch(Exception e){
                                 logger.log(Level.INFO,"Error occurred while setting emailids and zuids for audit log",e);
                            }
                        }
                    }
                }
                if(activityLogInfo != null && auditRule != null){
                    activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "EMAILIDS", domainVsEmailsForLog);
                    activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ZUIDS", domainVsZuidsForLog);
                }
            }
            else {
                String[] emailIds=req.getParameterValues("EMAILIDS");
                Long[] zuIds = ZDBParseUtil.splitAsLongObj(req.getOptionalParameter("ZUIDS",10000), ",", "ZUIDS");
                ArrayList<Long> zuIdsList = new ArrayList<Long>();
                ArrayList<String> emailIdsList = new ArrayList<String>();
                ZDBManageUsersUtil.addObjElementsToList(zuIds, zuIdsList);
                ZDBManageUsersUtil.addObjElementsToList(emailIds, emailIdsList);
                // The order is admin deactivation, then the owner step, then the status change.
                // The last returns the count used for the response.
                ZDBSecurityAPI.deactivatingAdminUsers(zuIdsList, null, req, null);
                ZDBPaymentAPI.removeOwnerEmailIdsAndZuIds(emailIdsList, zuIdsList, zuId);
                noOfModUsers = ZDBPaymentAPI.modifySharedUserStatus(emailIdsList, zuIdsList, false , zuId, req);
                if(activityLogInfo != null && auditRule != null){
                    try{
                            String[] emailIdsArr = req.getParameterValues("EMAILIDS");
                            String [] zuIdsArr = ZDBParseUtil.splitString(req.getOptionalParameter("ZUIDS",10000), ",");
                            ArrayList emailIdsNZuids = setEmailIdsAndZuids(req, emailIdsArr, zuIdsArr);
                            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "EMAILIDS", emailIdsNZuids.get(0));
                            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ZUIDS", emailIdsNZuids.get(1));
                    }catch(Exception e){
                        logger.log(Level.INFO,"Error occurred while setting emailids and zuids for audit log",e);
                    }
                }
            }
        }
        else if("SENDINVITEMAILREQ".equals(action)) 
        {
            String emailId = req.getParam("EMAILID");
            req.setAttribute("EMAILID", emailId);
            String userFullName = ZDBSecurityAPI.getFullName();
            // Each row is read as an email at index 0 and a Long at index 2. The loop stops at the
            // first row whose email matches and whose value is either -10, or has no data space
            // named by its string form. In the second case nonRptUsr is also set. Matching rows
            // that meet neither test are passed over.
            ArrayList<Object[]> sharedUsrList = ZDBPaymentAPI.getAllSharedUsersStatus( zuId,"", "",zuId);
            boolean existId=false;
            boolean nonRptUsr=false;
            for(int i=0;i<sharedUsrList.size();i++)
            {
                if(emailId.equals((String) sharedUsrList.get(i)[0]))
                {
                    if(((Long) sharedUsrList.get(i)[2]).longValue()==-10)
                    {
                        existId=true;
                        break;
                    }
                    else if(!APIFactoryProvider.getPersistenceAPI().dataSpaceExists(sharedUsrList.get(i)[2].toString()))
                    {
                        nonRptUsr=true;
                        existId=true;
                        break;
                    }
                }
            }
            // With no matching row, the invitation is refused with SEND_INV_MAIL_NOTPERMIT.
            if(!existId)
            {
                throw new ZDBException(SEND_INV_MAIL_NOTPERMIT,null,null);
            }
            ZDBPaymentAPI.sendInvitationMail(req, userFullName,nonRptUsr);
        }
        // Only an exact zero from a counting branch reaches here; the response reports NEWUSERS as
        // 0.
        if(noOfModUsers == 0) 
        {
            HashMap hm = new HashMap();
            hm.put("NEWUSERS",noOfModUsers);
            return WebViewAPI.sendResponse(request,response,true,null,hm);
        }
        else {
            // This attribute is set before the forward to the ManageUsers listing, whose query
            // carries the URL-encoded paging parameters.
            req.setAttribute("NOTVALIDATEZUIDS","true");
            String pattern  = req.getRequiredParam("PATTERN");
            String mode     = req.getRequiredParam("MODE");
            String nextSet  = req.getRequiredParam("NEXTSET");

            return new ActionForward(req.getReportsContextName() + "/ZDBPricing.cc?STRUCT="+false+"&ZDBACTION=MANAGEUSERS&SHOWPAGE=ManageUsers&PATTERN="+URLEncoder.encode(pattern, "UTF-8")+"&MODE="+URLEncoder.encode(mode, "UTF-8")+"&NEXTSET="+URLEncoder.encode(nextSet, "UTF-8"));

        }
    }
    
    /**
     * Adds a count to a running total whose -1 start value means unset. Negative counts are
     * ignored, and the first count that is not negative replaces the -1. For example, addCount(-1,
     * 0) gives 0, addCount(3, 2) gives 5, and addCount(5, -1) gives 5.
     */
    private static int addCount(int total, int count) {
        if (count < 0) {
            return total;
        }
        return total < 0 ? count : total + count;
    }

    /**
     * Returns a two-element list of parallel lists: emails at index 0 and ZUID strings at index 1.
     * ZUID entries are looked up first and email entries second. Any exception, such as a
     * non-numeric ZUID in Long.parseLong, is logged and stops the loop, and the entries gathered
     * so far are still returned.
     */
    public static ArrayList setEmailIdsAndZuids(ZDBRequest req, String[] emailIds, String []zuIdsArr) throws Exception {
        ArrayList emailIdsNZuids = new ArrayList();
        ArrayList<String> emailIdsList = new ArrayList<String>();
        ArrayList<String> zuIds = new ArrayList<String>();
        try{
            if(zuIdsArr!=null )
            {
                for(String zuid : zuIdsArr)
                {
                    // Empty strings and "-999" entries are skipped, so an empty ZUIDS parameter
                    // adds nothing.
                    if(!"".equals(zuid) && !"-999".equals(zuid))
                    {
                        String email = ZDBZIDUtil.getEmailIdFromZUID(Long.parseLong(zuid));
                        emailIdsList.add(email);
                        zuIds.add(zuid);
                    }
                }
            }
            if(emailIds!=null )
            {
                for(String email : emailIds)
                {
                    // Empty strings and "DUMMY_EMAILID" are skipped. For the rest, the looked-up
                    // ZUID is turned into text by string concatenation, so a null result would
                    // appear as "null".
                    if(!"".equals(email) && !"DUMMY_EMAILID".equals(email))
                    {
                        Long zuid = ZDBZIDUtil.getZUIDFromEmailId(email);
                        emailIdsList.add(email);
                        zuIds.add(zuid+"");
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO,"Error occurred while setting emailids and zuids for audit log",e);
        }
        emailIdsNZuids.add(emailIdsList);
        emailIdsNZuids.add(zuIds);
        return emailIdsNZuids;
    }

}
