/*
 * Posts and reads discussion-forum content over HTTP on behalf of a user ticket. Each public
 * method builds an array of form parameters, most of them with the fixed forumGroupId and
 * forumCSRFParam values, and passes it to executeUrl with an operation constant. executeUrl
 * appends the matching endpoint path to discussionUrl and calls getContent, which sets the ticket
 * and forumCSRFParam cookies and sends the request. New and updated posts get their body by
 * rendering, with the ProjectInfo, the template that the static block loads once. Most failures
 * are logged and turned into null or 0 rather than thrown.
 */
package com.adventnet.zoho.platform.util;

import HTTPClient.Cookie;
import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.adventnet.appcreator.util.ConfigUtil;
import com.adventnet.zoho.platform.dao.ProjectInfo;
import com.zoho.creator.config.util.PropertiesUtil;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ForumUtil {
	public static String forumUrl = "http://forums.example/app-forum";
	/**
	 * Base URL for every endpoint, read from configuration once when the class loads; executeUrl
	 * appends the operation path to it.
	 */
	public static String discussionUrl = PropertiesUtil.ZCProperties
	  .getHttpsServiceUrl("discussionsUrl");
	public static String forumCategory = "zoho-marketplace";
	/**
	 * Fixed forum identifiers, sent unchanged as form fields in the requests built below.
	 */
	private static String forumGroupId = "2266000000002001";
	private static String forumId = "2266000000449911";
	private static String forumCategoryId = "2266000000449915";
	/**
	 * Sent both as the zdccn cookie in getContent and as the zdrpn form field, so the two always
	 * carry the same value.
	 */
	private static String forumCSRFParam = "CSRF_TOKEN_PLACEHOLDER";
	/**
	 * Operation codes that executeUrl maps to endpoint paths.
	 */
	private static final int ADDFORUMPOST = 1;
	private static final int PRIVATERESPONSE = 2;
	private static final int UPDATEFORUMPOST = 3;
	private static final int WATCHLIST = 4;
	private static final int SEARCHRESULTS = 5;
	private static final int SEARCHTAGRESULTS = 6;
	private static final int RESPONSECONTENT = 7;
	private static final int FOLLOWTOPIC = 8;
	/**
	 * Shared template set by the static block; it stays null if loading fails, and then rendering
	 * in addNewForum and updateForumPost throws inside their try blocks, so they return 0 or null.
	 */
	private static Template tmpl = null;
	/**
	 * Name of the cookie that carries the caller's ticket in getContent.
	 */
	private static String cookModName = "IAMAGENTTICKET";
	private static final Logger LOGGER = Logger.getLogger(ForumUtil.class
	  .getName());
	
	static {
		try {
			// Loads discussiontemplate.ftl from the platform folder under the config directory;
			// errors are only logged, so class loading still succeeds.
			File f = new File(ConfigUtil.getConfigDirPath() + "/platform/");
			Configuration con_figuration = new Configuration();
			con_figuration.setDirectoryForTemplateLoading(f);
			tmpl = con_figuration.getTemplate("discussiontemplate.ftl");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception", ex);
		}
	}

	/**
	 * Sends one GET or POST and returns the body text, or null for status 400 or higher; any
	 * exception is logged and rethrown to executeUrl.
	 */
	private static String getContent(String urlstr, NVPair[] params, String method, String context)
	  throws Exception {
		HTTPResponse respon = null;
		HTTPConnection httpCon = null;
		try {
			URL url = new URL(urlstr);
			httpCon = new HTTPConnection(url);
			// Both cookies are registered under the same context object given to the connection,
			// so this request carries them; the ticket itself is the value of the cookModName
			// cookie.
			httpCon.setContext(context);
			Cookie cookie = new Cookie("zdccn", forumCSRFParam, url.getHost(), url.getPath(), null, false);
			CookieModule.addCookie(cookie, context);
			cookie = new Cookie(cookModName, context, url.getHost(), url.getPath(), null, false);
			CookieModule.addCookie(cookie, context);
			LOGGER.log(Level.FINE, "cookie ticket name :::: " + cookModName);
			if (method == "POST") {
				respon = httpCon.Post(url.getFile(), params);
			} else if (method == "GET") {
				respon = httpCon.Get(url.getFile(), params);
			}
			if (respon.getStatusCode() >= 400) {
				return null;
			}
			return respon.getText();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Problem while getting content from external URL", ex);
			ex.printStackTrace();
			throw ex;
		} finally {
			// The connection is stopped on every path, including the early null return and a
			// rethrown exception.
			if (httpCon != null) {
				httpCon.stop();
			}
		}
	}

	/**
	 * Chooses the endpoint from type and returns the response body; null means either an HTTP
	 * error status or an exception, which is logged here and not passed on. A type with no match
	 * requests discussionUrl itself.
	 */
	private static String executeUrl(NVPair[] params, String method, int type, String context) {
		String url = discussionUrl;
		// The empty start value is always replaced by getContent's result, or the method returns
		// early.
		String output = "";
		if (type == ADDFORUMPOST) {
			url += "/addForumPost.do";
		} else if (type == PRIVATERESPONSE) {
			url += "/addForumResponse.do";
		} else if (type == UPDATEFORUMPOST) {
			url += "/updateResponse.do";
		} else if (type == WATCHLIST) {
			url += "/myWatchTopicList.do";
		} else if (type == SEARCHRESULTS) {
			url += "/getAdvanceSearchResult.do";
		} else if (type == SEARCHTAGRESULTS) {
			url += "/getSearchResult.do";
		} else if (type == RESPONSECONTENT) {
			url += "/getAuthorResponses.do";
		} else if (type == FOLLOWTOPIC) {
			url += "/watchItem.do";
		}
		LOGGER.log(Level.FINE, "Discussion URL ::::  " + url);
		try {
			output = getContent(url, params, method, context);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Problem while executing URL", ex);
			return null;
		}
		LOGGER.log(Level.FINE, " output :::: " + output);
		return output;
	}

	/**
	 * Renders the post body from the template and creates a new topic; it returns the new topic
	 * id, or 0 when rendering, the request or parsing fails.
	 */
	@SuppressWarnings({"unchecked"})
	public static Long addNewForum(ProjectInfo projectInfo, String ticket, String screenName, String filePath) {
		Template discussion_tmpl = tmpl;
		StringWriter sw = new StringWriter();
		HashMap values = new HashMap();
		values.put("ownername", screenName);
		values.put("projectInfo", projectInfo);
                // Exposes static class members to the template so it can call static methods.
                values.put("statics", BeansWrapper.getDefaultInstance().getStaticModels());
		if (filePath != null) {
			// This one-argument URLEncoder overload encodes with the platform default charset.
			filePath = URLEncoder.encode(filePath);
		}
		values.put("filePath", filePath);
		try {
			discussion_tmpl.process(values, sw);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Problem while generating discussion template ", ex);
			return 0L;
		}
		String discussionContent = sw.getBuffer().toString();
		Long forumTopicId = 0L;
		NVPair[] params = new NVPair[14];
		params[0] = new NVPair("categoryId", forumCategoryId);
		params[1] = new NVPair("daysToExpire", "1");
		params[2] = new NVPair("emailIds", "");
		params[3] = new NVPair("forumGroupId", forumGroupId);
		params[4] = new NVPair("forumId", forumId);
		params[5] = new NVPair("forumPostTitle", projectInfo.getProjecttitle());
		params[6] = new NVPair("forumTags", projectInfo.getProjectcate());
		params[7] = new NVPair("forumTopicId", "-1");
		params[8] = new NVPair("notify", "Notification Status");
		params[9] = new NVPair("responseContent", discussionContent);
		params[10] = new NVPair("topicStatus", "0");
		params[11] = new NVPair("topicType", "0");
		params[12] = new NVPair("zdrpn", forumCSRFParam);
		try {
			// A null output makes substring throw, and the catch leaves the result at 0. For
			// example, a body such as [{"value":"123"}] is cut to {"value":"123"} and yields 123.
			String output = executeUrl(params, "POST", ADDFORUMPOST, ticket);
			// strip the wrapping character on each side to get the JSON object
			output = output.substring(1, output.length() - 1);
			JSONObject jsonObj = new JSONObject(new JSONTokener(output));
			String forumTopicIdStr = (String) jsonObj.get("value");
			// Long.valueOf throws on a non-numeric value, and the catch again leaves 0.
			forumTopicId = Long.valueOf(forumTopicIdStr);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Problem while adding data in Forum ", ex);
			ex.printStackTrace();
		}
		return forumTopicId;
	}

	/**
	 * Posts a public or private reply to the topic in forumTopicId, then adds that topic to the
	 * ticket's watch list; returns the reply's response body or null.
	 */
	@SuppressWarnings({"unchecked"})
	public static String sendResponse(ProjectInfo projectInfo, String ticket) {
		String output = null;
		try {
			String isPrivate = null;
			// Only the exact strings Public and Private set isPrivate, and any other value sends
			// it as null; a null responseBy throws, so the method returns null.
			if (projectInfo.getResponseBy().equals("Public")) {
				isPrivate = "false";
			} else if (projectInfo.getResponseBy().equals("Private")) {
				isPrivate = "true";
			}
			NVPair[] params = new NVPair[12];
			params[0] = new NVPair("categoryId", forumCategoryId);
			params[1] = new NVPair("detectSpamPresence", "1");
			params[2] = new NVPair("forumGroupId", forumGroupId);
			params[3] = new NVPair("forumId", forumId);
			params[4] = new NVPair("forumPostTitle", projectInfo.getResponseTitle());
			params[5] = new NVPair("forumTopicId", projectInfo.getForumTopicId());
			params[6] = new NVPair("isPrivate", isPrivate);
			params[7] = new NVPair("isThread", "false");
			params[8] = new NVPair("responseContent", projectInfo.getResponseContent());
			params[9] = new NVPair("responseId", "-1");
			params[10] = new NVPair("zdrpn", forumCSRFParam);
			output = executeUrl(params, "POST", PRIVATERESPONSE, ticket);
			// Following runs even when the reply returned null, and its own failures are only
			// logged, so they never change the returned output.
			followThisTopic(ticket, projectInfo.getForumTopicId());
			return output;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Problem while sending response ", ex);
		}
		return null;
	}

	/**
	 * Maps a category display name to its id; the map is rebuilt on every call, and names not
	 * listed give null.
	 */
	@SuppressWarnings({"unchecked"})
	private static String getCategoryId(String categoryName) {
		HashMap categoryDetails = new HashMap();
		categoryDetails.put("Finance", "951000000051041");
		categoryDetails.put("Professional Services", "951000000051065");
		categoryDetails.put("Personal", "951000000051061");
		categoryDetails.put("Information Technology", "951000000051049");
		categoryDetails.put("Non-Profit", "951000000051059");
		categoryDetails.put("Health Care", "951000000051045");
		categoryDetails.put("Examples", "951000000051039");
		categoryDetails.put("Human Resources", "951000000051047");
		categoryDetails.put("Legal", "951000000051053");
		categoryDetails.put("Project Management", "951000000051067");
		categoryDetails.put("General", "951000000051043");
		categoryDetails.put("Customer Support", "951000000002006");
		categoryDetails.put("Product Management", "951000000051063");
		categoryDetails.put("Marketing", "951000000051057");
		categoryDetails.put("Knowledge Management", "951000000051051");
		categoryDetails.put("Education", "951000000051037");
		categoryDetails.put("Manufacturing", "951000000051055");
		return (String) categoryDetails.get(categoryName);
	}

	/**
	 * Re-renders the post body with the same template values as addNewForum and sends it to the
	 * update endpoint for forumTopicId; returns success or null.
	 */
	@SuppressWarnings({"unchecked"})
	public static String updateForumPost(ProjectInfo projectInfo, String ticket, String screenName, String filePath) {
		Template discussion_tmpl = tmpl;
		StringWriter sw = new StringWriter();
		HashMap  values = new HashMap();
		values.put("ownername", screenName);
		values.put("projectInfo", projectInfo);
                values.put("statics", BeansWrapper.getDefaultInstance().getStaticModels());
		if (filePath != null) {
			filePath = URLEncoder.encode(filePath);
		}
		values.put("filePath", filePath);
		try {
			discussion_tmpl.process(values, sw);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Problem while generating template", ex);
			return null;
		}
		String discussionContent = sw.getBuffer().toString();
		// The response id is the topic id plus one, so topic 100 gives 101. This parse is outside
		// any try, so a null or non-numeric forumTopicId throws NumberFormatException to the
		// caller.
		Long responseId = Long.valueOf(projectInfo.getForumTopicId()) + 1;
		String responseIdStr = Long.toString(responseId);
		NVPair[] params = new NVPair[13];
		params[0] = new NVPair("categoryId", forumCategoryId);
		params[1] = new NVPair("detectSpamPresence", "1");
		params[2] = new NVPair("forumGroupId", forumGroupId);
		params[3] = new NVPair("forumId", forumId);
		params[4] = new NVPair("forumPostTitle", projectInfo.getProjecttitle());
		params[5] = new NVPair("forumTopicId", projectInfo.getForumTopicId());
		params[6] = new NVPair("isPrivate", "false");
		params[7] = new NVPair("isThread", "false");
		params[8] = new NVPair("responseContent", discussionContent);
		params[9] = new NVPair("responseId", responseIdStr);
		params[10] = new NVPair("responseowner", "true");
		params[11] = new NVPair("zdrpn", forumCSRFParam);
		try {
			String output = executeUrl(params, "POST", UPDATEFORUMPOST, ticket);
			// A null output makes substring throw, and that is how a failed request reaches the
			// null return.
			output = output.substring(1, output.length() - 1);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Problem while updating forum", ex);
			return null;
		}
		// The result is "success" when the update went through; failures are logged and give null.
		return "success";
	}

	/**
	 * Fetches the watched-topic list for the ticket's user and returns the body, or null on
	 * failure.
	 */
	public static String getWatchList(String ticket) {
		String output = null;
		try {
			NVPair[] params = new NVPair[5];
			params[0] = new NVPair("ch", "false");
			params[2] = new NVPair("forumGroupId", forumGroupId);
			params[3] = new NVPair("zdrpn", forumCSRFParam);
			output = executeUrl(params, "POST", WATCHLIST, ticket);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Problem while generating watch list", ex);
		}
		return output;
	}

	/**
	 * With a search key, runs an advanced search filtered by searchCategory; without one, runs a
	 * tag search. Both use GET and return the body, or null on failure.
	 */
	public static String getSearchResults(ProjectInfo projectInfo, String ticket) {
		String output = null;
		NVPair[] params = null;
		try {
			params = new NVPair[7];
			params[0] = new NVPair("forumGroupId", forumGroupId);
			params[1] = new NVPair("forumId", forumId);
			// searchFor is set before the branch, so it is also sent, as null, when the tag search
			// is taken.
			params[2] = new NVPair("searchFor", projectInfo.getSearchKey());
			if (projectInfo.getSearchKey() != null) {
				params[4] = new NVPair("authorTag", projectInfo.getSearchCategory());
				params[5] = new NVPair("discuss", "on");
				params[6] = new NVPair("searchType", "0");
				output = executeUrl(params, "GET", SEARCHRESULTS, ticket);
			} else {
				params[4] = new NVPair("normalSearchType", "tags");
				output = executeUrl(params, "GET", SEARCHTAGRESULTS, ticket);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Problem while searching results", ex);
		}
		return output;
	}

	/**
	 * Fetches the responses written by the given user id; a null ownerzuid throws on unboxing and
	 * is caught, which gives null.
	 */
	public static String getOwnResponseContent(String ticket, Long ownerzuid) {
		String output = null;
		try {
			String userId = Long.toString(ownerzuid);
			NVPair[] params = new NVPair[5];
			params[0] = new NVPair("viewType", "myself");
			params[1] = new NVPair("userId", userId);
			params[2] = new NVPair("forumGroupId", forumGroupId);
			params[3] = new NVPair("zdrpn", forumCSRFParam);
			output = executeUrl(params, "POST", RESPONSECONTENT, ticket);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Problem while generating proposals", ex);
		}
		return output;
	}

	/**
	 * Adds the topic to the ticket's watch list through the watchItem endpoint; the result and any
	 * failure are only logged.
	 */
	@SuppressWarnings({"unchecked"})
	private static void followThisTopic(String ticket, String forumTopicId) {
		try
		  {
			NVPair[] params = new NVPair[4];
			params[0] = new NVPair("forumGroupId", forumGroupId);
			params[1] = new NVPair("itemId", forumTopicId);
			params[2] = new NVPair("itemType", "0");
			params[3] = new NVPair("zdrpn", forumCSRFParam);
			String output = executeUrl(params, "POST", FOLLOWTOPIC, ticket);
			LOGGER.log(Level.FINE, "Result for following topic :: " + output +
			  " forumGroupId :: " + forumGroupId + " forumTopicId :: " +
			  forumTopicId);
		  }
		catch (Exception ex)
		  {
			LOGGER.log(Level.SEVERE, " Problem while following the topic", ex);
		  }
	}
}
