/*
 * Sends a user's feedback, demo or support request by mail and returns a localized success
 * message. sendFeedbackMail reads an optional SCREENSHOT value, picks the success text by
 * TYPE_OF_REQUEST, builds an HTML table of selected parameters with constructHTML, and chooses the
 * recipient from the domain, development mode and a bundle check. It then mails through
 * TransMailUtil when available, attaching the screenshot as base64 content, or through
 * ZDBMailUtil, where a screenshot is first decoded to a PNG file on disk, attached and deleted.
 * execute calls the same method and discards its result.
 */
package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.TransMailUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.db.zohoone.ZohoBundleHandlerUtil;
import com.zoho.sas.container.AppResources;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

public class FeedbackAction extends Action {

    static Logger logger = Logger.getLogger(DataAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        sendFeedbackMail(req);
        return null;
    }
    
    public static JSONObject sendFeedbackMail(ZDBRequest req) throws Exception{

        String screenShot = req.getParam("SCREENSHOT");
        JSONObject feedbackResp = new JSONObject();
        JSONObject attachment = null;
        JSONArray temp = null;
        String[] tempArr = null;
        // With no SCREENSHOT, attachment, temp and tempArr stay null; with one that has no comma,
        // temp is an empty array and no attachment is added.
        if(screenShot != null) {
            attachment = new JSONObject();
            temp = new JSONArray();
            // Only the second comma-separated piece is kept as the attachment content; anything
            // after a further comma is dropped.
            tempArr = screenShot.split(",");
            if(tempArr.length > 1) {
                attachment.put("name","ScreenShot.png");
                attachment.put("content", tempArr[1]);
                attachment.put("mime_type", "application/octet-stream");
                temp.put(attachment);
            }
        }
    	// Any TYPE_OF_REQUEST other than DEMO_REQUEST or SUPPORT_REQUEST, including none, gets the
    	// general feedback text.
    	String type = req.getParam("TYPE_OF_REQUEST");
    	String successText = "";
    	String errorLogText = "";
    	if(type != null && type.equals("DEMO_REQUEST")) {
    		errorLogText = "error while submitting the demo request";
    		successText = I18NAPI.getValForRequest(req, "zrpt.data.feedback.successfulldemorequest");
    	}
    	else if(type != null && type.equals("SUPPORT_REQUEST")) {
    		errorLogText = "error while submitting the support request";
    		successText = I18NAPI.getValForRequest(req, "zrpt.data.feedback.successfullsupportrequest");
    	}
    	else{
    		errorLogText = "error while submitting the feedback";
    		successText = I18NAPI.getValForRequest(req, "zrpt.data.feedback.successfull");
    	}
        String htmlBody = constructHTML(req);
        String fromAddr = ZDBSecurityAPI.getEmailId();
    	long zuId = ZDBSecurityAPI.getZUID();
        ZDBDomainMap dm = req.getDomainMap();
            // Recipient precedence: the domain's support address, replaced by the sender in
            // development mode, and that replaced in turn by an application property when the
            // bundle check on the ZUID is true, so the last check wins.
            String toAddr = dm.getSupportMailId(req);
            if(ZDBGeneralUtil.isDevelopmentMode()){
                toAddr = fromAddr;
            }
            if(ZohoBundleHandlerUtil.isCRMPlusUser(zuId)) {
                toAddr = AppResources.getProperty("crmplus.support.mailid");
            }
        if (TransMailUtil.canUseTransMail()) {
            // temp is passed as the attachment list, so this path sends the raw base64 piece with
            // no decoding and no file on disk; it is null when no screenshot was sent.
            TransMailUtil.send(fromAddr, fromAddr, toAddr, null, null, req.getParam("SUBJECT"), htmlBody, null, null, null, null, temp, null, null, null,null, null, null, null,"user_generated",dm.getDomainName(),null);
        } else {
            // The null test comes first so tempArr, which is null when there is no screenshot, is
            // not read; a screenshot without a comma also mails without an attachment.
            if (screenShot == null || tempArr.length < 2) {
                ZDBMailUtil.send(req.getParam("SUBJECT"), htmlBody, toAddr, fromAddr, fromAddr, true,true, null, null,"user_generated",dm.getDomainName(),null);
            }
            else {
                String screenShotDirPath = AppResources.getProperty("service.startPath") + "/SCREENSHOT";
                File screenShotDir = new File(screenShotDirPath);
                if (!screenShotDir.exists()) {
                    // mkdir creates only the last level; if the parent is missing the directory is
                    // not made and createNewFile below throws.
                    screenShotDir.mkdir();
                }
                String fileName = "ScreenShot";
                String fileExt = "png";
                String filePath = screenShotDirPath + "/" + fileName + "." + fileExt;
                File imgFile = new File(filePath);
                int i = 0;
                // Probes ScreenShot.png, then ScreenShot1.png, ScreenShot2.png and so on, stopping
                // at the first name that this call creates.
                while (!imgFile.createNewFile()) {
                    fileName = "ScreenShot" + (++i);
                    filePath = screenShotDirPath + "/" + fileName + "." + fileExt;
                    imgFile = new File(filePath);
                }
                try {
                    // If the bytes are not an image ImageIO can read, decodeToImage returns null
                    // and ImageIO.write throws; the finally block still deletes the reserved file.
                    BufferedImage newImg = decodeToImage(tempArr[1]);
                    ImageIO.write(newImg, fileExt, imgFile);

                    // This branch takes sender and domain from req.getEmailId() and the default domain
                    // instance, not from fromAddr and dm. The file is deleted once the send returns
                    // or anything here fails.
                    ZDBMailUtil.sendAttachment(req.getParam("SUBJECT"), htmlBody, imgFile,new String[] {toAddr}, req.getEmailId(), req.getEmailId(), "","ScreenShot", "." + fileExt, 0,ZDBDomainAPI.getDefaultInst(req).getDomainName(),null);
                } finally {
                    imgFile.delete();
                }
            }
        }
        // The success text is returned whichever mail path ran; a failing send throws before this
        // point, so no response is built.
        feedbackResp.put("successText", successText);
        return feedbackResp;
    }

    public static BufferedImage decodeToImage(String imageString) throws Exception {
        BufferedImage image = null;
        try {
            // The MIME decoder ignores line separators and other characters outside the base64
            // alphabet, so wrapped input decodes; malformed padding still throws, and the
            // exception is logged and rethrown.
            Base64.Decoder decoder = Base64.getMimeDecoder();
            byte[] imageByte = decoder.decode(imageString);
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
            image = ImageIO.read(bis);
            bis.close();
        } catch (Exception e) {
        	logger.log(Level.WARNING,e.getMessage());
            throw e;
        }
        return image;
    }
    public static String constructHTML(ZDBRequest req) throws Exception{

        StringBuilder html = new StringBuilder();
        html.append("<table style='font-size:15px;' bgcolor='#999999' cellspacing='1' cellpadding='1'>");
        html.append("<tbody>");
        // Rows follow the iteration order of the parameter map, and only the six keys below are
        // shown, each labelled through its localized key.
        Map<String,String> params = req.getParameterMap();
        HashMap<String,String> paramI18nKeys = new HashMap<String, String>();
        paramI18nKeys.put("SUBJECT", "zrpt.home.feedback.js.subject");
        paramI18nKeys.put("USERNAME", "zrpt.common.js.url.username");
        paramI18nKeys.put("DATE_AND_TIME", "zr.deffunc.js.timestamp");
        paramI18nKeys.put("CONTACTNUMBER", "zrpt.home.feedback.js.contactnumber");
        paramI18nKeys.put("FROM_EMAIL", "zrpt.alert.js.from_emailid");
        paramI18nKeys.put("REQUESTEDURL", "zrpt.home.import.step2.js.url");
        Iterator it = params.keySet().iterator();
        String param;
        I18NMap i18n = I18NAPI.get(req);
        while(it.hasNext()) {
            param = it.next().toString();
            // The check limits output to the keys mapped in paramI18nKeys, so the get on that map
            // never returns null here.
            if(param.equals("SUBJECT") || param.equals("USERNAME") || param.equals("DATE_AND_TIME") || param.equals("CONTACTNUMBER") || param.equals("FROM_EMAIL") || param.equals("REQUESTEDURL")) {
                html.append("<tr><td bgcolor='#cccccc' width='25%' height='25%'>").append(i18n.g(paramI18nKeys.get(param))).append("</td>");
                html.append("<td bgcolor='#FFFFFF'>").append(escapeHtml(req.getParam(param))).append("</td></tr>");
            }
        }
        html.append("<tr><td colspan='2' bgcolor='#cccccc' height='25'>").append(i18n.g("zrpt.home.feedback.js.comments")).append("</td></tr>");
        // COMMENTS is always added; when it is missing escapeHtml returns null and
        // StringBuilder.append writes the text null.
        html.append("<tr><td colspan='2' bgcolor='#FFFFFF'>").append(escapeHtml(req.getParam("COMMENTS"))).append("</td></tr>");
        html.append("</table>");
        return html.toString();
    }

    /**
     * Replaces the five HTML-special characters and returns null for null. For example, a<b & 'c'
     * becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
