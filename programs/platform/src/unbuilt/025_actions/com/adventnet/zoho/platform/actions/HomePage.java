/*
 * Action handlers for the home, support and settings pages: each logs its call, then either sets
 * request attributes or page metadata and returns a result name, or fills the inherited location
 * field and returns "redirect". The settings handler maps a showpage parameter onto a fragment of
 * the dashboard URL. The support handler reads form fields and uploaded files, builds an HTML
 * message whose user text passes through escapeHtml, and mails it with the files attached.
 */
package com.adventnet.zoho.platform.actions;

import com.adventnet.appcreator.action.Homepage;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SendMailUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.pricing.AccountProfile;
import com.zoho.creator.pricing.util.FeatureUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HomePage extends ZohoAction {
	
  private static Logger logger = Logger.getLogger(Homepage.class.getName());

  /**
   * Always redirects to the user dashboard, so this action renders no page of its own.
   */
  public String index() {
   logger.log(Level.SEVERE,"OLD_MARKETPLACE honepage index");
    location = "/../userhome/dashboard";
    return "redirect";
  }


   public String supportPage(){
    logger.log(Level.SEVERE,"OLD_MARKETPLACE supportPage");
    request.setAttribute("isSupportPage", true);
    return "success";
  }
	
  public String publicIndex() {
    logger.log(Level.SEVERE,"OLD_MARKETPLACE publicIndex");
    // In marketplace mode newwelcome is returned before any title, keywords or header are set.
    if(isMarketplace())
		{
      return "newwelcome";
    }
    setTitle(getText("zc.marketplace.title")+" : "+getText("zc.marketplace.readytouse"));
    setKeywords("Freelance Developers, Hire Developers, Freelance, Outsource, Database Solutions, Business Solutions, Free applications, Free Business Applications, CRM, Project Manager, IT Asset Manager, Bug Tracker, Employee Manager, Assignemnet Tracker, Library Manager, Student Information, Training Manager, Volunteer Registration, Donor Manager");
    setMetaDescription("Pick ready-to-use apps like CRM, Project Management, Asset Tracker... for your business needs -or- Outsource your application development work to freelance developers and consultants.");
    appHeader=getText("zc.gallery.header");
    return "success";
  }
	
  public String settings(){
    logger.log(Level.SEVERE,"OLD_MARKETPLACE settings");
    // Absent or manageusers gives manageusers, rebranding gives rebranding, restore gives
    // backupapps, and upgradeplan gives yourplan with any term passed on; any other value leaves
    // the URL null, and the settings page itself is shown.
    String showpage = request.getParameter("showpage");
    String newHomeRedirectURL = null;
    if(showpage!=null&&!showpage.equals("manageusers"))
    {
       if(showpage.equals("rebranding"))
       {
         newHomeRedirectURL ="rebranding";
       }
       else if(showpage.equals("restore"))
       {
         newHomeRedirectURL ="backupapps";
       }
       else if(showpage.equals("upgradeplan"))
       {
         // For example, showpage=upgradeplan&term=annual redirects to
         // /../userhome/dashboard#yourplan?term=annual, and without term the target is #yourplan.
         String term="";
         if(request.getParameter("term")!=null){
           term = "?term="+request.getParameter("term");
         }
         newHomeRedirectURL = "yourplan"+term;
       }
    }
    else{
   	   newHomeRedirectURL ="manageusers";
     }
    
    if(newHomeRedirectURL!=null)
    {
      location = "/../userhome/dashboard#"+newHomeRedirectURL;
      return "redirect";
    }
    
    // Reached only for an unrecognised showpage value; the result of the feature 11 check is
    // handed to the page as isCustomDomainEnabled.
    boolean isCustomDomainEnabled = FeatureUtil.isFeatureEnabled(11);
    request.setAttribute("isCustomDomainEnabled", isCustomDomainEnabled);
    return "success";
  }
   
  public String sendSupportReq() throws IOException {
    logger.log(Level.SEVERE,"OLD_MARKETPLACE sendSupportReq");
    // Declared outside the try so that the finally block can close the last file's stream if
    // reading it threw before the in-loop close.
    FileInputStream fis = null;
    try{
       request.setAttribute("isNewHomePage", true);
       Vector attachmentList = new Vector();
       String emailId = request.getParameter("emailId");
       String phoneNumber = request.getParameter("phoneNumber");
       String reqDescription = request.getParameter("reqDescription");
       String reqTitle = request.getParameter("reqTitle");
       String issueType = request.getParameter("issueType");
       String issueModule = request.getParameter("issueModule");
       String userType = request.getParameter("userType");
       String userName = request.getParameter("userName");
       // When present, otherInfo carries a trailing " - " so it fits into the subject; when absent
       // it adds nothing.
       String otherInfo = request.getParameter("otherInfo")!=null?request.getParameter("otherInfo")+" - ":"";
       String appLinkName = request.getParameter("appLinkName");

       String appText = request.getParameter("appLinkName") != null ? "<strong>App :</strong>&nbsp;" + escapeHtml(userName) + "/"+ escapeHtml(appLinkName) + "<br />\n<br />" : "";
       // The label drops the last character of issueModule, so issueModule "Forms" with compName
       // "Order" gives "<strong>Form</strong> : Order"; an empty issueModule makes substring
       // throw, which ends in the catch and returns error.
       String compName = request.getParameter("compName") != null && !request.getParameter("compName").isEmpty() ? "\n<br />\n<strong>"+escapeHtml(issueModule.substring(0,issueModule.length()-1))+"</strong> : "+escapeHtml(request.getParameter("compName")) :"";
       String editLink="";
       // Boolean.valueOf accepts "true" in any case; every other value leaves the link out.
       if(request.getParameter("editAccPermission")!=null && Boolean.valueOf(request.getParameter("editAccPermission")))
         editLink = "<br />Edit Access Provided : <a href='"+DataModelConstants.CREATORURL+"/"+ escapeHtml(userName) + "/"+ escapeHtml(appLinkName) + "/edit'>Edit Link</a>";                       
       // Uploaded files are read from the MULTIPART_FORM_REQUEST request attribute; if it is
       // absent, iterator() throws and the method returns error.
       List<UploadedFileItem> filesList = (ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");       
       Iterator fileListItr = filesList.iterator();
       while(fileListItr.hasNext()){
          UploadedFileItem fileItem = (UploadedFileItem)fileListItr.next();
          File uploadedFile = fileItem.getUploadedFile();
	fis = new FileInputStream(uploadedFile);
          byte[] bytes = null;
          bytes = AppCreatorUtil.getByteArray(fis);
          fis.close();
          Hashtable fileMap = new Hashtable();
			fileMap.put("filecontent", bytes);
          fileMap.put("filename", fileItem.getFileName());
          // The file type is the text after the last dot, so "report.pdf" gives "pdf"; with no
          // dot, lastIndexOf gives -1 and the whole name is used.
          fileMap.put("filetype", fileItem.getFileName().substring((fileItem.getFileName().lastIndexOf(".")+1),fileItem.getFileName().length()));
          attachmentList.add(fileMap);
       }

       // Trial accounts go to pre-sales, others to support
       String toAddressEmailId = !AccountProfile.isTrialPlan() ? (DataModelConstants.SUPPORT_EMAILID): (DataModelConstants.PRE_SALES_EMAILID );
       // For example, title Login, no otherInfo, issueType Bug, issueModule Forms and userType
       // Admin give "Login - Bug - Forms - [Admin]".
       String subjectContent = reqTitle+" - "+otherInfo+issueType+" - "+issueModule+" - ["+userType+"]";
       String messageContent = "<strong>Request : </strong>" + escapeHtml(reqTitle) + "<strong><br />\n<br />\nRequest Information :</strong><br /><br />" + escapeHtml(reqDescription) + "<br />\n<br />\n<strong>Phone</strong> : "+ escapeHtml(phoneNumber) + " <br />"+compName+"\n<br />\n"+appText+editLink;
        // Both addresses, the HTML body and the attachments go to one mail call with the current
        // ZUID and ticket; any exception before or during it is logged at INFO and yields error
        // instead of success.
        SendMailUtil.sendUserNotificationMails(emailId,toAddressEmailId,subjectContent,messageContent,null,null,"HTML","Notification",request,CreatorIAMUtil.getCurrentZuid().toString(),IAMUtil.getCurrentTicket(),false,attachmentList);
      return "success";   
    }
    catch(Exception e){
      logger.log(Level.INFO,e.getMessage(),e);
    }finally{
      if(fis!=null){fis.close();}
    }
    return "error";

  }

  /**
   * Escapes the five HTML-significant characters, e.g. "a<b & 'c'" becomes "a&lt;b &amp;
   * &#39;c&#39;". Null stays null, which string concatenation renders as "null".
   */
  private static String escapeHtml(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
	
	
}
