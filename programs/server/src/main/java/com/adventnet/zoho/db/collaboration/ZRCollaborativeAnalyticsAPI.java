/*
 * Serves a view's discussion: loading its comments and likes, posting, liking and deleting
 * comments, attaching uploaded files or screenshots, and tracking when each user last read the
 * comments. Most public entry points first pass checkDiscussionPermission and, when a discussion
 * id is supplied, checkDiscussionAndViewIdMapping, and only then run named SQL queries through
 * SQLQueryAPI with an RptSQLAdapter. After a change, getDiscussionParticipants (the view's
 * collaborators minus the caller) picks who receives a websocket push through ZRWMSUtil and a
 * stored ZRDiscussionNotification. Each user's last-read time is kept in a table and cached in a
 * Redis hash under the key "zuId#objId", and the cache is written only after the database
 * transaction commits.
 */
package com.adventnet.zoho.db.collaboration;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.FeedbackAction;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisCriticalAPI;
import com.adventnet.zoho.db.security.ZDBPermissionConstants;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityUtil;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.util.ZDBSnapshotGenerationUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.global_notification.ZRDiscussionNotification;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.ui.ZRSCardSnapshotUtil;
import com.zoho.reports.wms.ZRWMSUtil;
import com.zoho.sas.container.AppResources;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds only static members and keeps no state between calls; every call works from its arguments,
 * the request, the database, Redis and DFS.
 */
public class ZRCollaborativeAnalyticsAPI implements ZDBSecurityConstants, ZDBPermissionConstants {

  /**
   * Relative segment appended to the "root.webinf.path" property; the leading ".." climbs out of
   * that directory, and the trailing separator lets a file name be appended directly.
   */
  public static final String LOCALDIRSCREENSHOT = File.separator + ".." + File.separator + "zrop" + File.separator + "images" + File.separator + "screenshots" + File.separator;
  
  /**
   * Directory for on-premise copies of uploaded attachments; attachFileInDiscussions rejects any
   * destination whose canonical path falls outside it.
   */
  public static final String LOCALDIRUPLOADS = File.separator + ".." + File.separator + "zrop" + File.separator + "images" + File.separator + "fileUploads" + File.separator;
  
	/**
	 * Returns everything the discussion panel needs for one view: the single discussion with its
	 * comments, the snapshot, the collaborators and the caller's time zone offset. The discussion
	 * row is created on first access.
	 */
	public static JSONObject getDiscussion(long dbId, long objid, ZDBRequest rqst) throws Exception {
    checkDiscussionPermission(objid, rqst);
    String sqlQuery = SQLQueryAPI.getSQLString("ZRCAGetDiscussions", new Object[][]{{"OBJID", objid}});
    Object discussionId = SQLQueryAPI.getFirstValue(sqlQuery, new RptSQLAdapter(objid));
    
    Long discId;
		// The first request for a view creates its discussion, so later calls to the same view
		// find the stored id and no second row is made.
		if (discussionId == null) {
			discId = createDiscussion(objid);
		} 
    else {
			discId = Long.parseLong(discussionId.toString());
		}
		// The discussions object has exactly one entry, keyed by the discussion id as a string,
		// whose value also repeats that id under "id".
		JSONObject discussions = new JSONObject(); JSONObject discussionDetails = new JSONObject();
		discussionDetails.put("id", discId + "");
		discussionDetails.put("commentsContainer", getCommentsAndLikes(discId, dbId, rqst));
		discussions.put(discId + "", discussionDetails);

		// Element 0 of the cached view info is read as the snapshot time; Long.parseLong throws if
		// it is not numeric text.
		Object[] vc = ZDBCacheAPI.getViewModInfo(objid, rqst);

		JSONObject viewCAJson = new JSONObject();
		viewCAJson.put("viewId", objid + "");
    // A failed snapshot lookup is only logged, so the panel still loads and the
    // "viewSnapshotDFSId" key is simply absent.
    try {
		  viewCAJson.put("viewSnapshotDFSId", getSnapshotDFSId(objid, rqst));
    }
    catch (Exception ex) {
    Logger.getLogger(ZRDiscussionNotification.class.getName()).log(Level.WARNING, "Exception occured while fetching snapshotDFSID", ex);
    }
		viewCAJson.put("snapshotOn", Long.parseLong(vc[0].toString()));
		viewCAJson.put("collaborators", getDiscussionsCollaborators(dbId, objid, rqst));
		viewCAJson.put("discussions", discussions);
		// The offset is taken at the current instant, so daylight saving is included; a user in
		// UTC+05:30 gets 19800000 milliseconds.
		TimeZone tz = TimeZone.getTimeZone(IAMUtil.getCurrentUser().getTimezone());
		viewCAJson.put("userTimeZone", tz.getOffset(System.currentTimeMillis()));
		viewCAJson.put("contactsImgBaseUrl", IAMProxy.getContactsServerURL(true));
		return viewCAJson;
	}

	/**
	 * Stores one comment or reply and then fans it out. The order is: permission checks, XSS
	 * filtering, encryption, id allocation, insert, response object, the poster's read time,
	 * websocket push, reply notification, mention notifications, then a general notification for
	 * everyone left. Returns the comment object built by ZRComment.
	 */
	public static JSONObject postComment(String rawComment, long zuId, long discussionId, long dbId, long objId, 
        boolean isReply, long replyCmtId, JSONObject attachmentDet, String sharedReportId, String replyToWhom, ZDBRequest rqst) throws Exception {
    
    checkDiscussionPermission(objId, rqst);
    checkDiscussionAndViewIdMapping(objId,discussionId,rqst);
    
    XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(rqst,"antisamyfilter_reports_comment"); 
    String comment = xssUtil.filterXSS(rawComment);
    // Input that the filter reduces to nothing is rejected. An empty raw comment is allowed, as
    // when an attachment is sent without a description.
    if(!rawComment.isEmpty() && comment.isEmpty()){
      throw new ZDBException(ZDBCommonErrorCodes.XSS_STRING_NOT_ALLOWED,new Object[]{rawComment,"COMMENT"},null);
    }       
    // Only the encrypted form is stored. The filtered plain text is what goes into the response,
    // the notifications and the mention mails.
    String encryptedComment = EARUtil.encrypt(comment);
	// Sharing a report in a comment requires read access to that report as well as discussion
	// access to the view.
	if (sharedReportId != null) {
		ZDBSecurityAPI.validateIfOperationAllowed(Long.parseLong(sharedReportId), rqst, "CANREAD", " " + I18NAPI.getValForRequest(rqst, "zrpt.metadata.throw_exception.to_do_operation"));
	}
	// The id is drawn before the insert so that the same value can be returned and placed in every
	// notification.
	Long commentId = ZDBMetaDataUtil.getNextSeqGenValue("ZRCAComments.ID");
	
    long currentTimeMillis = System.currentTimeMillis();
		if (isReply) {
      // A reply is refused unless its parent comment exists in the same discussion.
      if(!checkCommentExist(replyCmtId,objId,discussionId)){
          throw new ZDBException(ZDBCommonErrorCodes.COMMENT_NOT_FOUND);
      }
      // A missing shared report or attachment is stored as the literal text "NULL", which
      // getCommentsAndLikes tests for with equalsIgnoreCase when it reads comments back.
      Integer.valueOf(SQLQueryAPI.executeUpdate("ZRCAPostReply", new Object[][]{{"ID", commentId},{"DISCUSSION_ID",discussionId},{"ZUID",zuId},{"SHARED_REPORT_ID",sharedReportId == null ? "NULL" : sharedReportId},{"ATTACHMENT_DETAILS", (attachmentDet == null ? "NULL" : attachmentDet.toString())},{"COMMENT_TIME", currentTimeMillis}, {"REPLY_TO_COMMENT_ID", replyCmtId}, {"ENCRYPTED_COMMENT", encryptedComment}}, new RptSQLAdapter(dbId)));
		} 
    else {
			// Top-level comments are stored with REPLY_TO_COMMENT_ID -1.
			Integer.valueOf(SQLQueryAPI.executeUpdate("ZRCAPostComment", new Object[][]{{"ID", commentId},{"DISCUSSION_ID",discussionId},{"ZUID",zuId},{"SHARED_REPORT_ID",sharedReportId == null ? "NULL" : sharedReportId},{"ATTACHMENT_DETAILS", (attachmentDet == null ? "NULL" : attachmentDet.toString())},{"COMMENT_TIME", currentTimeMillis}, {"REPLY_TO_COMMENT_ID", -1}, {"ENCRYPTED_COMMENT", encryptedComment}}, new RptSQLAdapter(dbId)));
		}
		
    JSONObject repliesContainer = new JSONObject();
		repliesContainer.put("replyComments", new JSONObject());
		repliesContainer.put("replyCommentsOrder", new JSONArray());
		
		// A reply id of 0 is passed on as -1, matching the value stored for top-level comments;
		// the attachment paths pass 0 when the upload is not a reply.
		JSONObject cmtObj = ZRComment.constructCmtObj(commentId, zuId, currentTimeMillis, comment, new JSONObject(), sharedReportId, attachmentDet, replyCmtId == 0 ? -1 : replyCmtId, rqst);      
    
    // Moving the poster's own read time to now keeps their new comment from showing as unread for
    // them in isNewCommentsPresent.
    updateLastAccessedTimeOfComments(objId, zuId);

		//WMS
		Set<Long> participants = getDiscussionParticipants(dbId, objId, rqst);
		JSONObject commentObj = new JSONObject();
		commentObj.put("viewId", objId + "");
		commentObj.put("discussionId", discussionId + "");
		commentObj.put("replyCommentId", replyCmtId + "");
		commentObj.put("comment", cmtObj);
		// Participants never include the caller, so a discussion with no other collaborators gets
		// no websocket push.
		if (participants.size() > 0) {
			ZRWMSUtil.notifyWebClients(participants, "COMMENT_POSTED", commentObj, rqst.getDomainName());
		}
		
		//Replied To Whom
		if(isReply && !replyToWhom.isEmpty() && zuId!=Long.parseLong(replyToWhom) && !rqst.getParameter("REPLYTOCOMMENT").isEmpty() && participants.contains(Long.parseLong(replyToWhom))) {
          try {
            JSONObject notfObj = new JSONObject();
            notfObj.put("discussionId", discussionId + "");
            notfObj.put("parentCommentId", replyCmtId + "");
            notfObj.put("parentComment", rqst.getParameter("REPLYTOCOMMENT"));
            notfObj.put("replyCommentId", commentId + "");
            notfObj.put("replyComment", comment);
            ZRDiscussionNotification discussionNotification = new ZRDiscussionNotification(zuId, 4, notfObj, System.currentTimeMillis(), false, dbId, objId, discussionId, replyCmtId,0L,rqst);
            Set<Long> recipients = new HashSet<Long>();
            recipients.add(Long.parseLong(replyToWhom));
            // Removing the reply target from participants keeps them out of both the mention set
            // (through retainAll) and the general notification, so they receive only this reply
            // notification.
            participants.removeAll(recipients);
			discussionNotification.push(recipients, rqst.getDomainName());
          } 
          catch (Exception ex) {
            Logger.getLogger(ZRDiscussionNotification.class.getName()).log(Level.WARNING, "Problem with global notification", ex);
          }
        }
		
		//Global Notification
        Set<Long> recipients = new HashSet<Long>();
        // Mentions are taken from span elements that carry a user-id attribute in the filtered
        // HTML. A non-numeric user-id makes Long.parseLong throw out of postComment, since this
        // parse is outside any try block.
        Document doc = Jsoup.parse(comment);
        Elements elements = doc.select("span[user-id]");
        for (Element el : elements) {
          Long mentionedZuId = Long.parseLong(el.attr("user-id"));
          if(mentionedZuId != zuId) {
            recipients.add(mentionedZuId);
          }
        }   
        // Only mentioned users who are still participants are kept, so people without access and
        // an already-notified reply target get no mention.
        recipients.retainAll(participants);
        if (recipients.size() > 0) { // mentioned users get the mention notification instead of the general one
          participants.removeAll(recipients);
          JSONObject notfObj = new JSONObject();
          notfObj.put("discussionId", discussionId + "");
          notfObj.put("commentId", commentId + "");
          notfObj.put("comment", comment);
          notfObj.put("isReply", isReply);
          try {
            ZRDiscussionNotification discussionNotification = new ZRDiscussionNotification(zuId, 2, notfObj, System.currentTimeMillis(), false, dbId, objId, discussionId, commentId,replyCmtId,rqst);
            discussionNotification.push(recipients, rqst.getDomainName());
            pushMentionNotificationByMail(zuId,recipients, objId, dbId, comment, rqst);
          } 
          catch (Exception ex) {
            Logger.getLogger(ZRDiscussionNotification.class.getName()).log(Level.WARNING, "Problem with global notification", ex);
          }
        }
        // Anyone still in participants gets one general notification. Subtype 6 is used when there
        // is an attachment, 5 when a report is shared, and 1 otherwise; if both are present, the
        // attachment wins.
        if (participants.size() > 0) {
          JSONObject notfObj = new JSONObject();
          notfObj.put("discussionId", discussionId + "");
          notfObj.put("commentId", commentId + "");
          notfObj.put("comment", comment);
          notfObj.put("isReply", isReply);
          try {
            ZRDiscussionNotification discussionNotification;
            if(attachmentDet != null) {
              notfObj.put("attachmentDetails", attachmentDet);
              discussionNotification = new ZRDiscussionNotification(zuId, 6, notfObj, System.currentTimeMillis(), false, dbId, objId, discussionId,commentId,replyCmtId,rqst);        
            } 
            else if(sharedReportId != null) {
              notfObj.put("sharedReportId", sharedReportId);
              discussionNotification = new ZRDiscussionNotification(zuId, 5, notfObj, System.currentTimeMillis(), false, dbId, objId, discussionId,commentId,replyCmtId,rqst);        
            } else {
              discussionNotification = new ZRDiscussionNotification(zuId, 1, notfObj, System.currentTimeMillis(), false, dbId, objId, discussionId,commentId,replyCmtId,rqst);        
            }
            discussionNotification.push(participants, rqst.getDomainName());
          } 
          catch (Exception ex) {
            Logger.getLogger(ZRDiscussionNotification.class.getName()).log(Level.WARNING, "Problem with global notification", ex);
          }
        }
		return cmtObj;
	}

	/**
	 * Adds a like (likeAction 1) or removes it (0) for the caller on a comment, then broadcasts
	 * the change. Any other value runs no SQL but is still broadcast. Returns the caller's display
	 * details.
	 */
	public static JSONObject likeOrDislikeComment(long objId, String parCmtId, long commentId, int likeAction,
			long dbId, long zuId, long discussionId, Long cmtOwnerZuId, ZDBRequest rqst) throws Exception {
      
      checkDiscussionPermission(objId, rqst);
      checkDiscussionAndViewIdMapping(objId,discussionId,rqst);
      
      // SQL failures are logged, not thrown, so clients are told about the action even if it was
      // not stored.
      try {
      switch (likeAction) {
        case 0:
          SQLQueryAPI.executeUpdate("ZRCADisLikeComment",
                               new Object[][]{{"ID", commentId}, {"ZUID", zuId}},
                               new RptSQLAdapter(dbId));
          break;
        case 1:
          SQLQueryAPI.executeUpdate("ZRCALikeComment",
                               new Object[][]{{"COMMENT_ID", commentId}, {"DISCUSSION_ID", discussionId}, {"ZUID", zuId}},
                               new RptSQLAdapter(dbId));
          break;
        default:
          break;
      }
      }
      catch(Exception e) {
        Logger.getLogger(ZRDiscussionNotification.class.getName()).log(Level.WARNING, "Error occured while executing sql", e);
      }
      JSONObject likedUser = new JSONObject();
      likedUser.put("fromZuId", zuId + "");
      // The same user object is returned to the caller and embedded in the websocket payload under
      // "userInfo".
      likedUser.put("emailId", ZDBZIDUtil.getEmailIdFromZUID(zuId));
      likedUser.put("fromDisplayName", ZDBZIDUtil.getIamUser(zuId).getDisplayName());
      likedUser.put("hasContactImage", ZDBSecurityAPI.hasContactImage(zuId));
      
      Set<Long> participants = getDiscussionParticipants(dbId, objId, rqst);
      JSONObject likeInfo = new JSONObject();
      likeInfo.put("viewId", objId + "");
      likeInfo.put("discussionId", discussionId + "");
      likeInfo.put("commentId", commentId + "");
      likeInfo.put("parentCommentId", parCmtId);
      likeInfo.put("isLike", likeAction + "");
      likeInfo.put("userInfo", likedUser);
      
      if (participants.size() > 0) {
        ZRWMSUtil.notifyWebClients(participants, "COMMENT_LIKED_OR_DISLIKED", likeInfo, rqst.getDomainName());
      }
        
      //Global Notification
      if( zuId != cmtOwnerZuId && participants.contains(cmtOwnerZuId)){
        if(likeAction == 1) { 
          try {
            likeInfo.put("comment", rqst.getParameter("COMMENT"));
            // parCmtId must be numeric here even though the broadcast above passed it through as a
            // raw string.
            ZRDiscussionNotification discussionNotification = new ZRDiscussionNotification(zuId, 3, likeInfo, System.currentTimeMillis(), false, dbId, objId, discussionId, commentId, Long.parseLong(parCmtId), rqst);
            Set<Long> recipients = new HashSet<Long>(); recipients.add(cmtOwnerZuId);
            discussionNotification.push(recipients, rqst.getDomainName());
          } catch (Exception ex) {
            Logger.getLogger(ZRDiscussionNotification.class.getName()).log(Level.WARNING, "Problem with global notification", ex);
          }
        }
        else { // Delete the Notification for un-like
          SQLQueryAPI.executeUpdate("ZRCADeleteLikedNotification",
                               new Object[][]{{"COMMENTID", commentId}, {"DISCUSSIONID", discussionId}, {"FROMZUID",zuId}, {"SUBTYPE",3}},
                               new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID ));
        }
      }     
      return likedUser;
	}

	/**
	 * Deletes a comment, broadcasts the deletion, removes its attachment from DFS if one is named,
	 * and deletes every notification that refers to the comment.
	 */
	public static JSONObject deleteComment(String parCmtId, long commentId, long dbId, long objId, long discussionId, Long zuId, String attmtId, ZDBRequest rqst) throws Exception {
    
      checkDiscussionPermission(objId, rqst);
      checkDiscussionAndViewIdMapping(objId,discussionId,rqst);
      
      // The workspace owner's criteria "1=1" matches any comment; anyone else can only delete
      // comments whose ZUID is their own.
      String criteria = "1=1";
      // zuId is a boxed Long and equals is called on it, so a null zuId throws before any delete.
      if(!zuId.equals(ZDBSecurityAPI.getDBOwnerZUID(dbId, rqst))) {
        criteria= "ZUID = "+zuId;
      }
      // The same comment id is bound to both ID and REPLY_TO_COMMENT_ID; the query decides how the
      // two are used.
      int deletedRows = SQLQueryAPI.executeUpdate("ZRCADeleteComment",
                               new Object[][]{{"ID", commentId}, {"ZUID", zuId}, { "REPLY_TO_COMMENT_ID", commentId},{"CRITERIA", criteria} },
                               new RptSQLAdapter(dbId));
      // No matching row, either because the comment is missing or because a non-owner targeted
      // someone else's comment, is reported as COMMENT_NOT_FOUND.
      if (deletedRows == 0) {
        throw new ZDBException(ZDBCommonErrorCodes.COMMENT_NOT_FOUND);
      }
      
      //push websockets
      Set<Long> participants = getDiscussionParticipants(dbId, objId, rqst);
      JSONObject delCmtInfo = new JSONObject();
      delCmtInfo.put("viewId", objId + "");
      delCmtInfo.put("discussionId", discussionId + "");
      delCmtInfo.put("commentId", commentId + "");
      delCmtInfo.put("parentCommentId", parCmtId); 

      if (participants.size() > 0) {
        ZRWMSUtil.notifyWebClients(participants, "COMMENT_DELETED", delCmtInfo, rqst.getDomainName());
      }
      // An empty attachment id means the comment had no file; otherwise the file is removed from
      // the DFS namespace of the workspace's organisation.
      if(!attmtId.isEmpty())
      {      
        DFSUtil.deleteForUsersInNamespace(Long.parseLong(attmtId), ZDBServiceOrgAPI.getZsoidFromDbid(dbId).toString());
      }
      
      //Delete all the Notifications pertaining to comment
      SQLQueryAPI.executeUpdate("ZRCADeleteNotification",
              new Object[][]{{"COMMENTID", commentId},{"DISCUSSIONID", discussionId}},
              new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
                            
      return new JSONObject("{\"update\":\"Success\"}");
	}

	/**
	 * Draws the next discussion id, then inserts the discussion for the view inside a transaction,
	 * and returns the id. objId is copied to viewId only so the adapter gets a final local.
	 */
	public static Long createDiscussion(long objId) throws Exception {
    final Long nextDiscussionId = ZDBMetaDataUtil.getNextSeqGenValue("ZRCADiscussions.ID");
    final long viewId = objId;
    ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                    @Override
                    public boolean executeCode(Object callBackData) throws Exception {
                        
                                    Integer.valueOf(SQLQueryAPI.executeUpdate("ZRCACreateDiscussion", new Object[][]{{"DISCUSSIONID", nextDiscussionId}, {"OBJID", objId}}, new RptSQLAdapter(viewId)));
                                    return true;
                    }
    };

    ZDBPackageAccessUtil.invokeInTransaction(iit, null);
    
    return nextDiscussionId;
	}

	/**
	 * Each query row pairs a comment with one liking user, so a comment with three likes arrives
	 * in three rows. Columns are read by position: 0 id, 1 author, 3 time, 4 parent id, 5 liker
	 * (null when unliked), 6 shared view, 7 attachment JSON, 8 encrypted text.
	 */
	public static JSONObject getCommentsAndLikes(long discussionId, Long dbId, ZDBRequest rqst) throws Exception	{
	String sqlQuery = SQLQueryAPI.getSQLString("ZRCACommentsAndLikes", new Object[][]{{"DISCUSSION_ID", discussionId}});
	ArrayList<Object[]> commentsAndLikesList = SQLQueryAPI.getAsListOfArray(sqlQuery, new RptSQLAdapter(dbId));
  // LinkedHashMap keeps comments in the order their first row arrived, and generateThreadViewOrder
  // and the response both read that order.
  HashMap<Long, ZRComment> cmtMap = new LinkedHashMap<Long, ZRComment>();
  ZRDiscussion disc=new ZRDiscussion();
  for(int i=0;i < commentsAndLikesList.size();i++)
      {
	Long commentId=(Long)commentsAndLikesList.get(i)[0];
    Long zuId=(Long)commentsAndLikesList.get(i)[1];
    Long likezuId=(Long)commentsAndLikesList.get(i)[5];
    Long replyToCommentId=(Long)commentsAndLikesList.get(i)[4];
    Long time=(Long)commentsAndLikesList.get(i)[3];
    Object encUserComment= commentsAndLikesList.get(i)[8];
    // A null stored comment becomes the empty string before decryption.
    String userCommentStr=encUserComment==null?"":String.valueOf(encUserComment);
    userCommentStr=EARUtil.decrypt(userCommentStr);
    Object sharedViewId=commentsAndLikesList.get(i)[6];
    String attachmentDetStr=(String)commentsAndLikesList.get(i)[7];
	JSONObject attachmentDetails=null;
		// The column is expected to hold JSON or the literal "NULL" written by postComment; a real
		// SQL null would throw here.
		if(!attachmentDetStr.equalsIgnoreCase("NULL")){
			attachmentDetails=new JSONObject(attachmentDetStr);
		}	
    // Only the first row for a comment builds it; later rows for the same comment only add their
    // liker.
    if (cmtMap.get(commentId) == null) {
      ZRComment comment = new ZRComment(discussionId, commentId, time, userCommentStr, replyToCommentId, zuId, attachmentDetails, sharedViewId);
      cmtMap.put(commentId, comment);
    }
    if (likezuId != null) {
      ZRComment cmt = cmtMap.get(commentId);
      if (cmt != null)
      cmt.likes.addLike(commentId, likezuId);
    }
  }  
	
	JSONArray threadViewOrder=ZRComment.generateThreadViewOrder(cmtMap);

	ArrayList<ZRComment> commentsList = new ArrayList<ZRComment>(cmtMap.values());
	
  JSONObject jsonResponseForComments = ZRComment.constructJSONRespForComments(commentsList, rqst);
	
  jsonResponseForComments.put("threadViewOrder",threadViewOrder);
  return jsonResponseForComments;
}

	/**
	 * Records (1) or removes (0) the caller's like on the view itself. Any other action value does
	 * nothing, and "Success" is returned in every case.
	 */
	public static JSONObject likeOrDislikeView(long objId, long zuId, ZDBRequest rqst, int likeAction) throws Exception {
      switch (likeAction) {
        case 0:
          Integer.valueOf(SQLQueryAPI.executeUpdate("ZRDislikeView", new Object[][]{{"OBJID", objId}, {"ZUID", zuId}}, new RptSQLAdapter(objId)));
          break;
        case 1:
          Integer.valueOf(SQLQueryAPI.executeUpdate("ZRLikeView", new Object[][]{{"ZUID", zuId}, {"OBJID", objId}}, new RptSQLAdapter(objId)));
          break;
        default:
          break;
      }
      return new JSONObject("{\"update\":\"Success\"}");
  }

	/**
	 * Lists the distinct people who can take part in a view's discussion as JSON objects with
	 * zuid, name, email and contact-image flag.
	 */
	public static JSONArray getDiscussionsCollaborators(Long dbId, Long objId, ZDBRequest req) throws Exception {
        checkDiscussionPermission(objId, req);
        JSONArray membersList = new JSONArray();
        List dbOwnersList = ZDBSecurityAPI.getAdminMembersZUIDs(dbId, req);
        dbOwnersList.add(ZDBSecurityAPI.getDBOwnerZUID(dbId, req));
        Set distinctMembers = new HashSet();
        List<Long> sharedUsersList = getSharedCollaboratorsForView(objId);
        ViewConfig config = ZDBCacheAPI.getConfig(objId, req);
        Long objOwner = ((Long)config.viewDet[11]).longValue();

        // Workspace admins and the owner join only when one of them owns the view. With admins {A,
        // B} and owner O, a view owned by B lists its shared users plus A, B and O; a view owned
        // by anyone else lists only its shared users.
        if (dbOwnersList.contains(objOwner)) {
            sharedUsersList.addAll(dbOwnersList);
        }
        // Users whose zuid the IAM lookup does not return are left out of the list.
        List<User> iamUsers = ZDBZIDUtil.getUserListforZuidsFromIAM((Long[])sharedUsersList.toArray(new Long[sharedUsersList.size()]));
        for(User usr : iamUsers){
            String sharedUserEmailId = usr.getPrimaryEmail();
            Long sharedUserZuId = usr.getZUID();
            // HashSet.add returns false for a zuid already seen, so an admin who is also a shared
            // user appears once.
            if(distinctMembers.add(sharedUserZuId)) {
                String sharedUserName = usr.getDisplayName();
                boolean hasContactImage = ZDBSecurityAPI.hasContactImage(sharedUserZuId);

                JSONObject sharedUserObj = new JSONObject();
                sharedUserObj.put("fromZuId", sharedUserZuId);
                sharedUserObj.put("fromDisplayName", sharedUserName);
                sharedUserObj.put("emailId", sharedUserEmailId);
                sharedUserObj.put("hasContactImage", hasContactImage);
                membersList.put(sharedUserObj);
            }
        }
        return membersList;
	}
  
  /**
   * Returns the snapshot value for a single view, choosing the on-premise or cloud lookup by build
   * type. The request must be a ZDBRequestHttpImpl or the cast throws.
   */
  public static String getSnapshotDFSId(Long objId, ZDBRequest rqst) throws Exception{
    ViewConfig vc = ZDBCacheAPI.getConfig(objId, rqst);
    String viewType = String.valueOf(vc.getViewType());
    String dbId = String.valueOf(ZDBSnapshotGenerationUtil.getDBIdFromObjId(rqst, objId));
    String[] viewIdArr = {String.valueOf(objId)};
    String viewTypeArr[] = {viewType};
    String dbIdArr[] = {dbId};
    ZDBRequestHttpImpl req = (ZDBRequestHttpImpl) rqst;
    JSONObject snapshot;
    if(ZDBUtil.IS_ONPREMISE_BUILD){
        snapshot = ZRSCardSnapshotUtil.getImageURLsForOnPremise(req,viewIdArr, "VIEWS");
    }
    else{
        snapshot = ZRSCardSnapshotUtil.getImageURLsForViews(viewIdArr, rqst.getZUID(), dbIdArr, viewTypeArr);
    }
    String snapshotDFSId = "";
    // Only one view id is requested, so the first key is that view's entry; an empty result gives
    // "".
    if(snapshot.keys().hasNext()){
        snapshotDFSId = snapshot.getString(snapshot.keys().next());
    }
    return snapshotDFSId;
      
  }
  
  /**
   * Turns the collaborator list into a zuid set and removes the caller, so callers never notify
   * themselves; notifyDiscussionCollaborators adds the caller back when it needs them.
   */
  public static Set<Long> getDiscussionParticipants(Long dbId, Long objId, ZDBRequest rqst) throws Exception {
    checkDiscussionPermission(objId, rqst);
    JSONArray discussionsParticipants = getDiscussionsCollaborators(dbId, objId, rqst);
    Set<Long> participants = new HashSet<Long>();
    for (int i = 0; i < discussionsParticipants.length(); i++) {
      participants.add(discussionsParticipants.getJSONObject(i).getLong("fromZuId"));
    }
    participants.remove(rqst.getZUID());
    return participants;
  }
  
  /**
   * Stores the first uploaded file in DFS, then posts it as a comment whose text is the
   * URL-decoded COMMENT parameter. Returns the posted comment with the file's DFS id added.
   */
  public static JSONObject attachFileInDiscussions(long dbId, long objId, long replyId, long discussionId, long zuId,
            HttpServletRequest request, ZDBRequest rqst) throws Exception {
    
      checkDiscussionPermission(objId, rqst);
      checkDiscussionAndViewIdMapping(objId,discussionId,rqst);
        
      ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
      String fileName = filesList.get(0).getFileName();
      // The suffix is whatever follows the last dot; a name with no dot gives the whole name,
      // because lastIndexOf returns -1.
      String fileSuffix = fileName.substring(fileName.lastIndexOf(".") + 1);
      File file = filesList.get(0).getUploadedFile();
      // Integer division truncates to whole kilobytes before the no-op scaling, so 2560 bytes
      // gives 2 and anything under 1024 bytes gives 0.
      Long length = Math.round(file.length() / 1024 * 100 / 100.0);
      String filesize = length.toString();
      Long dfsId = DFSUtil.writeForUsersInNamespace(file, "DISCUSSIONS_FILE_UPLOAD", fileSuffix, zuId, ZDBServiceOrgAPI.getZsoidFromDbid(dbId).toString());
      if (ZDBUtil.IS_ONPREMISE_BUILD) {
        File parentDirFile = new File(AppResources.getProperty("root.webinf.path") + LOCALDIRUPLOADS);
        if (!parentDirFile.exists()) {
          parentDirFile.mkdirs();
        }
        String destPath = AppResources.getProperty("root.webinf.path") + LOCALDIRUPLOADS + fileName;
        // The canonical destination must stay inside the uploads directory, so a file name
        // containing ".." segments that climb out is rejected before anything is written.
        if (!new File(destPath).getCanonicalFile().toPath().startsWith(parentDirFile.getCanonicalFile().toPath())) {
          throw new IOException("Invalid file name: " + fileName);
        }
        File destFile = ZDBFileUtil.createNewFile(destPath);
        ZDBFileUtil.copyFiles(file, destFile);
        // On-premise the id stored with the comment is the one from writeForView, replacing the
        // one from the namespace write above.
        dfsId = DFSUtil.writeForView(destFile, dbId, fileSuffix);
      }
      // URLDecoder turns "+" into a space and "%xx" sequences into characters, and a malformed
      // escape throws.
      String fileDesc = URLDecoder.decode(rqst.getParameter("COMMENT"), "UTF-8");
      JSONObject fileDet = new JSONObject();
      fileDet.put("attachmentFileName",fileName);
      fileDet.put("attachmentDFSId",dfsId.toString());
      fileDet.put("attachmentFileSize",filesize);
      JSONObject uploadResp = postComment(fileDesc, zuId, discussionId, dbId, objId, replyId > 0 ? true : false, replyId, fileDet, null,"", rqst);
      uploadResp.put("uploadedFileDFSId", dfsId.toString());
      
      return uploadResp;
  }
  
  /**
   * Decodes a data-URL screenshot into a PNG, stores it in DFS and posts it as a comment like
   * attachFileInDiscussions does.
   */
  public static JSONObject attachScreenshotInDiscussions(long dbId, long objId, long replyId, long discussionId,long zuId,
            HttpServletRequest request, ZDBRequest rqst) throws Exception {
    
      checkDiscussionPermission(objId, rqst);
      checkDiscussionAndViewIdMapping(objId,discussionId,rqst);
      
      String screenShot = rqst.getParam("SCREENSHOT");
      String tempArr[] = null;
      // SCREENSHOT must be present and contain a comma, because the decode below reads the part
      // after the first comma, tempArr[1].
      if(screenShot != null) {
        tempArr = screenShot.split(",");
      }
      // Cloud builds always use this fixed display name; on-premise builds replace it with a
      // timestamped name so files in the shared directory do not collide.
      String fileName = "ScreenShot.png";
      File imgFile;
      if (ZDBUtil.IS_ONPREMISE_BUILD) {
        File parentDirFile = new File(AppResources.getProperty("root.webinf.path") + LOCALDIRSCREENSHOT);
        if (!parentDirFile.exists()) {
          parentDirFile.mkdirs();
        }
        fileName = "screenshot_"+System.currentTimeMillis()+".png";
        imgFile = ZDBFileUtil.createNewFile(AppResources.getProperty("root.webinf.path") + LOCALDIRSCREENSHOT + fileName);
      }
      else {
        imgFile = File.createTempFile("screenshot", ".png");
      }
      new FeedbackAction();
      // the screenshot parameter is a data URL; the image data follows the first comma
      BufferedImage newImg = FeedbackAction.decodeToImage(tempArr[1]);
      ImageIO.write(newImg, "png", imgFile);
      // Same truncating kilobyte calculation as for uploads.
      Long filesize = Math.round((imgFile.length() / 1024) * 100 / 100.0);
      Long dfsId = DFSUtil.writeForUsersInNamespace(imgFile, "DISCUSSIONS_FILE_UPLOAD", "jpg", zuId, ZDBServiceOrgAPI.getZsoidFromDbid(dbId).toString());
      if (ZDBUtil.IS_ONPREMISE_BUILD) {
        dfsId = DFSUtil.writeForView(imgFile, dbId, "jpg");
      }
      else {
        // Only the cloud temp file is deleted; the on-premise copy stays in the screenshots
        // directory.
        imgFile.delete();
      }
      String fileDesc = URLDecoder.decode(rqst.getParameter("COMMENT"), "UTF-8");
      JSONObject fileDet = new JSONObject();
      fileDet.put("attachmentFileName",fileName);
      fileDet.put("attachmentDFSId",dfsId.toString());
      fileDet.put("attachmentFileSize",filesize.toString());
      JSONObject uploadResp = postComment(fileDesc, zuId, discussionId, dbId, objId, replyId > 0 ? true : false, replyId, fileDet, null,"", rqst);
      uploadResp.put("uploadedFileDFSId", dfsId.toString());
      
      return uploadResp;
  }
  /**
   * Throws not-authorized unless the caller has the ALLOWDISCUSSION permission on the view.
   */
  public static void checkDiscussionPermission(Long objId, ZDBRequest req) throws Exception {
        if (!ZDBSecurityAPI.isOperationAllowed(objId, req, "ALLOWDISCUSSION")) {
          ZDBCommonExceptionAPI.throwNotAuthorized(" to comment", " "+I18NAPI.get(req).f("zrpt.security.dbowner.permission_operation", new Object[]{"DISCUSSION"}));
        }
  }
  	
  /**
   * Reads column 1 of the collaborator query for the view, with the NON_USER_ZUIDS constant passed
   * to the query.
   */
  public static ArrayList<Long> getSharedCollaboratorsForView(Long objId)throws Exception {
    String sqlString = SQLQueryAPI.getSQLString("ZRCAGetDiscussionCollaborators",new Object[][]{{"OBJID", objId},{"NON_USERS",ZDBSecurityConstants.NON_USER_ZUIDS}},true);   
    return SQLQueryAPI.getAsList(sqlString, 1 ,null); 
   }
  
    /**
     * Broadcasts newly added collaborators to everyone in the discussion. Email ids are mapped to
     * zuids and de-duplicated, and the caller is added back after getDiscussionParticipants
     * removes them. The domain is passed as null.
     */
    public static void notifyDiscussionCollaborators(String[] emailIds, Long objId, ZDBRequest req) throws JSONException, Exception{
        Set<Long> zuiDsFromEmailIds = new HashSet<>(ZDBZIDUtil.getZUIDsFromEmailIds( Arrays.asList(emailIds)));
        JSONArray collaborators = new JSONArray();
        for (Iterator<Long> iterator = zuiDsFromEmailIds.iterator(); iterator.hasNext();) {
            Long zuId = iterator.next();
            boolean hasContactImage = ZDBSecurityAPI.hasContactImage(zuId);
            JSONObject cDet = new JSONObject();
            cDet.put("fromZuId",zuId);
            cDet.put("fromDisplayName",ZDBZIDUtil.getIamUser(zuId).getDisplayName());
            cDet.put("emailId",ZDBZIDUtil.getEmailIdFromZUID(zuId));
            cDet.put("hasContactImage", hasContactImage);
            collaborators.put(cDet);
        }
        JSONObject jsonInfo = new JSONObject();
        jsonInfo.put("collaborators",collaborators);
        jsonInfo.put("viewId", objId.toString());
        Set<Long> participants = getDiscussionParticipants(ZDBSnapshotGenerationUtil.getDBIdFromObjId(req, objId), objId, req);
        participants.add(req.getZUID());
        ZRWMSUtil.notifyWebClients(participants, "DISCUSSION_COLLABORATOR_ADDED", jsonInfo, null);
    }
  
    /**
     * True when the unread-comments query returns at least one row for the user's last-read time.
     * A user with no stored time is given 0, so any returned comment counts as new.
     */
    public static boolean isNewCommentsPresent(Long objId, Long zuId) throws Exception {
      Long lastAccessedTime = getLastAccessedTimeOfComments(objId, zuId);
      
      String sqlString = SQLQueryAPI.getSQLString("ZRCAGetUnreadComments",new Object[][]{{"OBJID",objId},{"LAT",lastAccessedTime}});
      ArrayList<Object[]> unreadComments = SQLQueryAPI.getAsListOfArray(sqlString,new RptSQLAdapter(objId));
      if(unreadComments.size() > 0) {
        return true;
      }
      else {
        return false;
      }     
    }
    
    
    /**
     * Redis is read first; on a miss the time comes from the table and is cached. When no row
     * exists, "0" is returned and nothing is cached, so every later call queries the table until
     * the user posts.
     */
    public static Long getLastAccessedTimeOfComments(Long objId, long zuId) throws Exception  {
        String lat = RedisAPI.hget(RedisConstants.CRITICAL, "COMMENTS_ACCESSED_TIME", zuId+"#"+objId);
        if(lat == null) { 
          String sqlString =  SQLQueryAPI.getSQLString("ZRCAGetLATComments", new Object[][]{{"OBJID",objId},{"ZUID",zuId}});
          Object res = SQLQueryAPI.getFirstValue(sqlString,new RptSQLAdapter(objId));
          lat = res == null ? "0" : res.toString();
          if(res != null) {
            long redisUpdateSuccess = RedisAPI.hset(RedisConstants.CRITICAL, "COMMENTS_ACCESSED_TIME", zuId+"#"+objId, lat);
            // An hset result of -1 triggers clearCommentsATInRedis.
            if (redisUpdateSuccess == -1) {
                clearCommentsATInRedis();
            }
          }
        }
        return Long.parseLong(lat);
    }
    
    /**
     * Writes the caller's read time as the current time. Redis is updated only if the surrounding
     * transaction commits, so a rollback never leaves the cache ahead of the table.
     */
    public static void updateLastAccessedTimeOfComments(Long objId, long zuId) throws Exception {
        List<Object[]> row = new ArrayList<>();
        long time = System.currentTimeMillis();
        row.add(new Object[]{zuId, objId, time});
        String sql = SQLQueryAPI.getSQLString("ZRSetCommentsAccessedTime", new Object[][]{{"ROW",row},{"LAT", time}},true);
        SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(objId));

        // the cached time is only updated once the transaction has committed
        ZDBPackageAccessUtil.addTransactionEndListener(
                (committed, callBackData1) -> {
                    if (committed) {
                        long redisUpdateSuccess = RedisAPI.hset(RedisConstants.CRITICAL, "COMMENTS_ACCESSED_TIME", zuId+"#"+objId, time+"");
                        if (redisUpdateSuccess == -1) {
                            clearCommentsATInRedis();
                        }
                    }
                }, 
                null
        );
      
    }
    
   /**
    * Sets clear property 6 through RedisCriticalAPI; both Redis write paths call it when hset
    * returns -1.
    */
   private static void clearCommentsATInRedis () throws Exception {
      RedisCriticalAPI.setClearProperty(6);
    }
   
   /**
    * True when the count for the comment id in that discussion is positive; objId only selects the
    * adapter. A null result would throw.
    */
   private static boolean checkCommentExist(Long commentId, long objId,long discussionId) throws Exception {
        String sqlString = SQLQueryAPI.getSQLString("ZRCACheckCommentExist",new Object[][]{{"COMMENT_ID",commentId},{"DISCUSSION_ID",discussionId}});
        Object res = SQLQueryAPI.getFirstValue(sqlString,new RptSQLAdapter(objId));
        return Integer.parseInt(res.toString()) > 0;
   }
   
   /**
    * Reads the view ids recorded under the old workspace and, in a fresh transaction, removes
    * their read-time rows through the new workspace's adapter. Nothing runs when no ids are found.
    */
   public static void handleAdminTakeOverFailure(Long oldDBID , Long newDBID) throws Exception {
     String sqlString = SQLQueryAPI.getSQLString("ZRCAGetATOBJID",new Object[][]{{"DBID",oldDBID}});
     final ArrayList objIds = SQLQueryAPI.getAsList(sqlString, 1 ,new RptSQLAdapter(oldDBID));
     if(objIds.size() > 0) {
       ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                    String sql = SQLQueryAPI.getSQLString("ZRCARemoveLAT",new Object[][]{{"OBJIDS",objIds}});
                    SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(newDBID));
                    return true;
            }
      }, null);
     }
   }
   
   /**
    * Sends one mail per mentioned user with the same subject and body, sent from the mentioning
    * user's address. Links point to the view, the view with comments open, and the workspace.
    */
   public static void pushMentionNotificationByMail(Long byZuId, Set<Long> recipientZuIds, Long objId, Long dbId, String comment, ZDBRequest req) throws Exception {
    
        String fromEmailId = ZDBZIDUtil.getEmailIdFromZUID(byZuId);
        String mentionedBy = ZDBZIDUtil.getUserFullName(byZuId, req);
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        String discName = vc.getDisplayName();
        String viewLink = req.getServerURL()+req.getReportsContextName()+"/workspace/"+dbId+"/view/"+objId;
        String discLink = viewLink +"?SHOWCOMMENTS=true";
        String wsLink = req.getServerURL()+req.getReportsContextName()+"/workspace/"+dbId;
        int viewType = vc.getViewType();
        // View type 0 is worded as "table" and 7 as "dashboard"; every other type is worded as
        // "report".
        String viewTypeStr = (viewType == 0) ? "table" 
              : (viewType == 7) ? "dashboard" : "report" ;
        comment = processCommentBeforePushMailNotification(comment);
        String subject = I18NAPI.get(req).f("zrpt.common.discussions.mention_mail_subject",mentionedBy,discName,ZDBDomainAPI.getProductName(req),viewTypeStr);

        StringBuilder html = new StringBuilder();
        
        String schemaScript = ZDBSecurityUtil.getSchemaOrgScript(discLink,I18NAPI.get(req).f("zrpt.mail.text.open.in",ZDBDomainAPI.getProductName(req)));
        html.append(schemaScript);
        
        html.append(I18NAPI.get(req).f("zrpt.common.discussions.mention_mail_message",mentionedBy,viewLink,discName,comment,wsLink,dbConfig.getDBName(),discLink,viewTypeStr));

        for (Long toZuId : recipientZuIds) {
           String toEmailId = ZDBZIDUtil.getEmailIdFromZUID(toZuId); 
           ZDBMailUtil.send(subject, html.toString(), toEmailId, fromEmailId, "system_generated", req.getZSOID());
        }
    }
   
   /**
    * Removes only "\n", so "a\r\nb" becomes "a\rb"; carriage returns stay.
    */
   public static String processCommentBeforePushMailNotification(String comment){
    return comment.replaceAll("\n", "");
   }
   
    /**
     * Fails with the same not-authorized error as the permission check when the discussion id does
     * not belong to the view, so a caller cannot act on another view's discussion.
     */
    public static void checkDiscussionAndViewIdMapping(Long objId, Long discussionId, ZDBRequest req) throws Exception {
        
      String sqlString = SQLQueryAPI.getSQLString("ZRCAGetDiscussionMap",new Object[][]{{"OBJID", objId},{"DISCID",discussionId}});       
      Object discId = SQLQueryAPI.getFirstValue(sqlString,new RptSQLAdapter(objId));
        
      if(discId == null) {
        ZDBCommonExceptionAPI.throwNotAuthorized(" to comment", " "+I18NAPI.get(req).f("zrpt.security.dbowner.permission_operation", new Object[]{"DISCUSSION"}));
      }
        
    }
    /**
     * Maps each view id to "count,flag", with flag "1" when the third column reads "true" or "1"
     * and "0" otherwise. A row (12, 5, true) becomes 12 → "5,1".
     */
    public static HashMap<Long,String> getOBJIDVsCommentsStatus(Long dbId, Long zuId)throws Exception {
        
      HashMap<Long,String> objIdVsCmtscnt = new HashMap<>();      
      String sqlString = SQLQueryAPI.getSQLString("ZRCAFetchCommentsCountViewWise", new Object[][]{{"DBID",dbId},{"ZUID",zuId}});
      ArrayList<Object[]> res = SQLQueryAPI.getAsListOfArray(sqlString,new RptSQLAdapter(dbId));
        for(Object[] info : res) {
          String haveNewComments = (info[2].toString().equals("true")) || (info[2].toString().equals("1")) ? "1" : "0";
          objIdVsCmtscnt.put(Long.parseLong(info[0].toString()), info[1].toString()+","+haveNewComments);
        }
      return objIdVsCmtscnt;
    }
    /**
     * Builds one single-key object per view holding "count,true" or "count,false"; the flag here
     * is a boolean word, unlike the 1/0 of getOBJIDVsCommentsStatus.
     */
    public static JSONArray fetchCommentsCount(String[] viewIds,  ZDBRequest req) throws Exception {
        JSONArray cmtsInfo = new JSONArray();
        for(String viewId : viewIds) {
            JSONObject cmtInfo = new JSONObject();
            try {
                if( ZDBSecurityAPI.isOperationAllowed(Long.parseLong(viewId), req, "ALLOWDISCUSSION")) {
                String sqlString = SQLQueryAPI.getSQLString("ZRCAGetCommentsCountForView", new Object[][]{{"OBJID",viewId}});
                Object res = SQLQueryAPI.getFirstValue(sqlString,new RptSQLAdapter(Long.parseLong(viewId)));
                cmtInfo.put(viewId, res.toString()+","+isNewCommentsPresent(Long.parseLong(viewId),req.getZUID()));
            }
                else {
                    cmtInfo.put(viewId, "0,"+false);
                }
            }
            catch (Exception ex) {
                // Any failure, including a non-numeric view id, reports "0,false" for that view
                // only, so one bad id does not fail the batch.
                cmtInfo.put(viewId, "0,"+false);
            }
            cmtsInfo.put(cmtInfo);
        }
      return cmtsInfo;
    }
}
