package com.adventnet.zoho.db.collaboration;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/** A comment of a discussion on a view, with the users who liked it, as the discussion's responses give it. */
public class ZRComment {
    /** The users who liked a comment, in the order they are read. */
    public static class Likes {
        private final Set<Long> zuIds = new LinkedHashSet<Long>();

        public void addLike(Long commentId, Long zuId) {
            zuIds.add(zuId);
        }
    }

    public final Likes likes = new Likes();

    private final long discussionId;

    private final Long commentId;

    private final Long time;

    private final String comment;

    /** The comment this one replies to; -1 (or null) for a comment that starts a thread. */
    private final Long replyToCommentId;

    private final Long zuId;

    private final JSONObject attachmentDetails;

    private final Object sharedViewId;

    public ZRComment(long discussionId, Long commentId, Long time, String comment, Long replyToCommentId, Long zuId, JSONObject attachmentDetails, Object sharedViewId) {
        this.discussionId = discussionId;
        this.commentId = commentId;
        this.time = time;
        this.comment = comment;
        this.replyToCommentId = replyToCommentId;
        this.zuId = zuId;
        this.attachmentDetails = attachmentDetails;
        this.sharedViewId = sharedViewId;
    }

    private boolean isReply() {
        return replyToCommentId != null && replyToCommentId > 0;
    }

    /** A user as the comment responses show them (the same keys as the like notifications). */
    private static JSONObject userInfo(long zuId) throws Exception {
        JSONObject user = new JSONObject();
        user.put("fromZuId", zuId + ""); // No I18N
        user.put("emailId", ZDBZIDUtil.getEmailIdFromZUID(zuId)); // No I18N
        user.put("fromDisplayName", ZDBZIDUtil.getIamUser(zuId).getDisplayName()); // No I18N
        user.put("hasContactImage", ZDBSecurityAPI.hasContactImage(zuId)); // No I18N
        return user;
    }

    /** One comment: its id, author, time, text, likes (by user id), the view shared in it, attachments and the comment it replies to. */
    public static JSONObject constructCmtObj(Long commentId, long zuId, long time, String comment, JSONObject likes, String sharedReportId, JSONObject attachmentDetails, long replyToCommentId, ZDBRequest request) throws Exception {
        JSONObject cmt = userInfo(zuId);
        cmt.put("commentId", commentId + ""); // No I18N
        cmt.put("time", time); // No I18N
        cmt.put("comment", comment); // No I18N
        cmt.put("likes", likes); // No I18N
        cmt.put("likesCount", likes.length()); // No I18N
        cmt.put("sharedReportId", sharedReportId); // No I18N
        cmt.put("attachmentDetails", attachmentDetails); // No I18N
        cmt.put("replyToCommentId", replyToCommentId + ""); // No I18N
        return cmt;
    }

    /** The comments keyed by their id under "comments", each with the users who liked it. */
    public static JSONObject constructJSONRespForComments(ArrayList<ZRComment> comments, ZDBRequest request) throws Exception {
        JSONObject byId = new JSONObject();
        for (ZRComment c : comments) {
            JSONObject likes = new JSONObject();
            for (Long likedBy : c.likes.zuIds) {
                likes.put(likedBy + "", userInfo(likedBy));
            }
            String sharedId = c.sharedViewId == null || "NULL".equalsIgnoreCase(c.sharedViewId.toString()) ? null : c.sharedViewId.toString(); // No I18N
            JSONObject cmt = constructCmtObj(c.commentId, c.zuId, c.time, c.comment, likes, sharedId, c.attachmentDetails, c.isReply() ? c.replyToCommentId : -1, request);
            cmt.put("discussionId", c.discussionId + ""); // No I18N
            byId.put(c.commentId + "", cmt);
        }
        JSONObject resp = new JSONObject();
        resp.put("comments", byId); // No I18N
        return resp;
    }

    /**
     * The threads in the order the comments were read: for each comment that starts a thread, its
     * id and the ids of the replies in it (a reply to a reply counts in its thread).
     */
    public static JSONArray generateThreadViewOrder(HashMap<Long, ZRComment> comments) {
        LinkedHashMap<Long, JSONArray> threads = new LinkedHashMap<Long, JSONArray>();
        for (ZRComment c : comments.values()) {
            if (!c.isReply()) {
                threads.put(c.commentId, new JSONArray());
            }
        }
        for (ZRComment c : comments.values()) {
            ZRComment root = c;
            Set<Long> seen = new LinkedHashSet<Long>();
            while (root != null && root.isReply() && seen.add(root.commentId)) {
                root = comments.get(root.replyToCommentId);
            }
            if (c.isReply() && root != null && threads.containsKey(root.commentId)) {
                threads.get(root.commentId).put(c.commentId + "");
            }
        }
        JSONArray order = new JSONArray();
        for (Long id : threads.keySet()) {
            JSONObject thread = new JSONObject();
            thread.put("commentId", id + ""); // No I18N
            thread.put("replyCommentsOrder", threads.get(id)); // No I18N
            order.put(thread);
        }
        return order;
    }
}
