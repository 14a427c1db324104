/*
 * Serves the on-premise admin settings screens through one entry point that dispatches on the
 * trimmed, case-insensitive "task" parameter. Its branches handle mail, proxy, rebranding,
 * advanced settings, notifications, the admin's primary email, license requests and the feedback
 * form. Most branches reply with a small JSON body holding a status and either an i18n key or a
 * translated message, and turn failures into an error status instead of propagating them. The
 * state they touch is held elsewhere: user props, property files, the license singleton and IAM
 * caches, all reached through helper utilities. doPost forwards to doGet, so both verbs accept
 * every task, and the private helpers each serve a single branch.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.gallery.constants.ZDBTemplateAPIConstants;
import com.adventnet.zoho.db.gallery.util.ZDBTemplateAPIUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.login.ZDBLoginUtil;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.util.InstallTxt;
import com.adventnet.zoho.db.onpremise.server.util.ProxyUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPRebrandUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPAddOnSettingsUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPAdvSettingsUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBEventNotificationUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.db.util.ZRSimpleException;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.google.gson.JsonObject;
import com.me.tools.zcutil.METrack;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.mail.EmailException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two implemented interfaces only bring their constants into scope; the servlet keeps no
 * per-request fields, so all request state lives in locals of doGet.
 */
public class AdminConfigServlet extends HttpServlet implements ZDBIntegConstants, ZDBTemplateAPIConstants {
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(AdminConfigServlet.class.getName());

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The task is logged before any check, and each branch below calls task.trim(), so a
		// request without a task parameter fails with a NullPointerException here rather than
		// falling through.
		LOGGER.info(" called with the task: " + request.getParameter("task"));

		// The wrapper req is what the helper utilities expect, and i18n is resolved once per
		// request in the caller's locale for the branches that translate messages.
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		I18NMap i18n = I18NAPI.get(req);
		String task = request.getParameter("task");
		// Each comparison trims and ignores case, so " SaveMail " matches "savemail"; the first
		// matching branch wins and an unknown task writes nothing.
		if (task.trim().equalsIgnoreCase("TestPrimaryMailServer")) {
			response.setContentType("text/json");
			// The number 1 selects the primary server and 2 the secondary; testMailSettings uses
			// it to pick both the server to test and the message keys.
			JsonObject json = testMailSettings(req, i18n, 1);
			response.getWriter().print(json.toString());

		} else if (task.trim().equalsIgnoreCase("TestSecondaryMailServer")) {
			response.setContentType("text/json");
			JsonObject json = testMailSettings(req, i18n, 2);
			response.getWriter().print(json.toString());

		} else if (task.trim().equalsIgnoreCase("savemail")) {
			// Unlike the test-mail branches, this reply carries an untranslated i18n key as its
			// message, both on success and on failure.
			JsonObject json = new JsonObject();
			response.setContentType("text/json");
			try {
				OPMailUtil.checkNSaveMailServerSettingsForDB(req);
				json.addProperty("status", "success");
				json.addProperty("message", "zrop.mailconfig.saved.js.successfully");
			} catch (Exception e) {
				LOGGER.severe("zrop.mailconfig.saved.js.failure: " + e.toString());
				json.addProperty("status", "error");
				json.addProperty("message", "zrop.mailconfig.saved.js.failure");
			}
			response.getWriter().print(json.toString());

		} else if (task.trim().equalsIgnoreCase("maildata")) {
			JsonObject json = new JsonObject();
			try {
				// On success the utility's object replaces the empty one wholesale; only a
				// ZRSimpleException falls back to the empty object with an error status added.
				json = OPMailUtil.getMailConfigJSON();
			} catch (ZRSimpleException ze) {
				json.addProperty("status", "error");
				json.addProperty("message", ze.toString());
				ze.printStackTrace();
			}
			response.setContentType("text/json");
			response.getWriter().print(json.toString());

		} else if (task.trim().equalsIgnoreCase("saverebrand")) {
			try {

				// Settings are saved only when the payment API reports rebranding as enabled for
				// the admin user; otherwise the reply is an error carrying a translated link to
				// the license tab.
				if (ZDBPaymentAPI.getRebrandStatus(ZROPUtil.getAdminUserId(), new ZDBRequestHttpImpl(request))) {
					JsonObject json = ZROPRebrandUtil.updateRebrandSettings(request, response);
					response.setContentType("text/json");
					response.getWriter().print(json.toString());
				} else {
			    	String message = "<a style=\"line-height:40px; vertical-align:middle\" href="+request.getContextPath()+"/ZROPSettings.cc#licencetab>"+ i18n.g("zrop.rebranding.upgrade_msg")+"</a>";
					response.setContentType("text/json");
					response.getWriter().print(new JSONObject().put("message", message).put("status", "error"));
				}
			} catch (Exception e) {
				// Any exception in this branch is only printed, so the client then receives an
				// empty body instead of a JSON status.
				e.printStackTrace();
			}

		} else if (task.trim().equalsIgnoreCase("saveproxy")) {
			JsonObject json = new JsonObject();
			try {
				// ProxyUtil reads the proxy fields straight from the request; print(json) writes
				// the same text as json.toString().
				ProxyUtil.setProxy(req);
				json.addProperty("status", "success");
				json.addProperty("message", "zrop.proxy.js.proxy.set.successfully");
			} catch (Exception e) {
				e.printStackTrace();
				json.addProperty("status", "error");
				json.addProperty("message", "zrop.proxy.js.error.while.proxy.set");
			}
			response.setContentType("text/json");
			response.getWriter().print(json);

		} else if (task.trim().equalsIgnoreCase("proxydata")) {
			JsonObject json = new JsonObject();
			try {
				json = ProxyUtil.loadProxyData();
			} catch (Exception e) {
				e.printStackTrace();
				json.addProperty("status", "error");
				json.addProperty("message", "zrop.proxy.js.error.while.proxy.load");
			}
			response.setContentType("text/json");
			response.getWriter().print(json.toString());

		} else if (task.trim().equalsIgnoreCase("saveadv")) {
			// key and val are passed through unchecked, and saveAdvancedSetting builds the whole
			// reply, including its translated messages.
			String key = req.getParameter("key");
			String val = req.getParameter("val");
			JsonObject json = ZROPAdvSettingsUtil.saveAdvancedSetting(key, val, i18n);
			response.setContentType("text/json");
			response.getWriter().print(json.toString());

		} else if (task.trim().equalsIgnoreCase("loadpoweredby")) {
			JsonObject json = new JsonObject();
			try {
				json = ZROPRebrandUtil.getPoweredBYOption();
			} catch (Exception e) {
				e.printStackTrace();
				json.addProperty("status", "error");
				json.addProperty("message", "zrop.rebrand.load.poweredby.error");
			}
			response.setContentType("text/json");
			response.getWriter().print(json.toString());
		} else if (task.trim().equalsIgnoreCase("getNotification")) {
			try {
				Properties prob = new Properties();
				JSONArray notifications = new JSONArray();
				// Event notifications are gathered only when the setting is the string "true";
				// template notifications below can still be added when it is not.
				if (ZROPAdvSettingsUtil.isNotificationsEnabled().equalsIgnoreCase("true")) {
					JSONArray eventNotifications = ZDBEventNotificationUtil.eventOverall();
					if (eventNotifications != null) {
						for (int i = 0; i < eventNotifications.length(); i++) {

							JSONObject creatorNotif = new JSONObject();
							JSONObject indvidualNotifications = eventNotifications.getJSONObject(i);
							// The variable creatorID actually holds RECORD_ID, and id holds
							// CREATOR_ID; the record id becomes the output "id" and is also what
							// setClearedStatus receives.
							String creatorID = indvidualNotifications.get("RECORD_ID").toString();
							String id = indvidualNotifications.get("CREATOR_ID").toString();
							creatorNotif.put("id", creatorID);

							String cssclass = indvidualNotifications.get("iconClass").toString();
							creatorNotif.put("cssclass", cssclass);

							String desc = indvidualNotifications.get("Description").toString();
							// unescapeHtml4 runs first, and the replacements then decode the
							// non-standard &dquot; and &squot; forms and any entities left behind.
							// For example, "&amp;lt;" becomes "&lt;" after unescapeHtml4 and then
							// "<" after the &lt; replacement.
							desc = StringEscapeUtils.unescapeHtml4(desc);
							desc = desc.replaceAll("&dquot;", "\"");
							desc = desc.replaceAll("&quot;", "\"");
							desc = desc.replaceAll("&squot;", "'");
							desc = desc.replaceAll("&lt;", "<");
							desc = desc.replaceAll("&gt;", ">");
							desc = desc.replaceAll("&amp;", "&");
							// When a Title is present it is shown in bold on its own line above
							// the description; otherwise only the description is used.
							if (indvidualNotifications.has("Title")) {

								String title = indvidualNotifications.get("Title").toString();
								creatorNotif.put("value", ("<b>" + title + "</b>" + "<br>" + desc));
							} else {
								creatorNotif.put("value", desc);
							}
							// An entry with creator id "9999" is shown only while no mail server
							// is configured; once one is, it is marked cleared and left out of the
							// reply.
							if (id.equals("9999")) {
								if (OPMailUtil.isConfigured()) {
									ZDBEventNotificationUtil.setClearedStatus(creatorID);
								} else {

									notifications.put(creatorNotif);

								}
							} else if (id.equals("9998")) {
								// For creator id "9998" the current license expiry state decides:
								// a non-Clear state shows the entry to org admins only, and a
								// Clear state clears it for everyone.
								ZROPLicense.ZROPLicenseExpiryState stateObj = ZROPLicense.getInstance()
										.getLicenseExpiryState();
								ZROPLicenseConstants.ExpiryState expiryState = stateObj.getState();

								if (expiryState != ZROPLicenseConstants.ExpiryState.Clear && ZDBUtil.isOrgAdminUser()) {
									notifications.put(creatorNotif);
								}
								if (expiryState == ZROPLicenseConstants.ExpiryState.Clear) {
									ZDBEventNotificationUtil.setClearedStatus(creatorID);
								}
							} else {
								notifications.put(creatorNotif);

							}
						}
					}
					LOGGER.info("EVENT NOTIFICATION SERVLET -->" + notifications.toString());

				}
				// Template-gallery notices are added only when a dbId is given and the gallery
				// feature flag is on. A non-numeric dbId, or any other failure here, lands in the
				// generic catch, which replaces the whole reply, including event notifications
				// gathered above, with an empty array.
				if (request.getParameter("dbId") != null && AppResources.getBoolean("zdb.template.gallery.feature.enabled")) {
					Long dbId = Long.parseLong(request.getParameter("dbId"));
					DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
					String databaseName = dbConfig.getDBName();
					Map<String, List<String>> templateIdsListFromTemplateSpace = ZDBTemplateAPIUtil.fetchNewTemplateGalleryListUsingVersion(dbId, req);
					if (templateIdsListFromTemplateSpace != null && !templateIdsListFromTemplateSpace.isEmpty()) {

						LOGGER.info("EVENT NOTIFICATION SERVLET -->" + notifications.toString());

						List<String> serviceIdList = templateIdsListFromTemplateSpace.get("serviceIdList");
						// One reminder is added per service id, each with the literal string
						// "null" as its id, so it carries no record id to clear or mark as read.
						for (String service : serviceIdList) {
							JSONObject templateNotif = new JSONObject();
							templateNotif.put("cssclass", "zrop-reminder");
							templateNotif.put("value", i18n.f("zrpt.template.notification", databaseName, dbId, service));
							templateNotif.put("id", "null");
							notifications.put(templateNotif);
						}
					}

				}
				response.setContentType("text/json");
				response.getWriter().print(notifications.toString());

			} catch (JSONException e) {
				LOGGER.info("EVENT NOTIFICATION SERVLET FAILED -->" + e.getMessage());
				response.setContentType("text/json");
				response.getWriter().print(new JSONArray().toString());
				e.printStackTrace();
			} catch (Exception e) {
				LOGGER.info("TEMPLATE NOTIFICATION FAILED -->" + e.getMessage());
				response.setContentType("text/json");
				response.getWriter().print(new JSONArray().toString());
				e.printStackTrace();
			}
		} else if (task.trim().equalsIgnoreCase("clearNotification")) {
			// This branch and the next change the notification's state without writing any
			// response body.
			String creatorID = request.getParameter("creatorID");
			ZDBEventNotificationUtil.setClearedStatus(creatorID);
		} else if (task.trim().equalsIgnoreCase("markNotificationAsRead")) {
			String creatorID = request.getParameter("creatorID");
			ZDBEventNotificationUtil.markReadStatus(creatorID);
		} else if (task.trim().equalsIgnoreCase("updateShowOneOneSessionProp")) {
			// The stored value is always "false"; it is declared before the anonymous callback
			// because the callback can only read effectively final locals.
			Boolean showOneonOneSession = false;
			try {
				ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					@Override
					public boolean executeCode(Object callBackData) throws Exception {
						ZDBUserProps.updateUserProp("show.oneOnOne.session", showOneonOneSession.toString(), ZDBSecurityAPI.getZUID());
						return true;
					}
				};

				// The property update runs in its own transaction, and any failure is only
				// printed.
				ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (task.trim().equalsIgnoreCase("getShowOneOneSessionProp")) {
			String showSession = null;
			try {
				// If the lookup throws, showSession stays null and PrintWriter.print writes the
				// text "null".
				showSession = ZDBUserProps.getUserProp("show.oneOnOne.session", null, "true", ZDBSecurityAPI.getZUID());
			} catch (Exception e) {
				e.printStackTrace();
			}
			response.getWriter().print(showSession);
		} else if (task.trim().equalsIgnoreCase("switchUI")) {
			Boolean toNewUI = Boolean.parseBoolean(request.getParameter("toNewUI"));
			// Reloads server.home/conf/app.properties into AppResources. Nothing is written to the
			// response.
			String filePath=AppResources.getProperty("server.home")+File.separator+"conf"+File.separator+"app.properties";
			AppResources.load(null, filePath);
		} else if (task.trim().equalsIgnoreCase("updateAliasUrl")) {
			String hostName = req.getParameter("hostname");
			JsonObject json = ZROPAdvSettingsUtil.updateAliasUrl(hostName, i18n);
			response.setContentType("text/json");
			response.getWriter().print(json.toString());
		}

		else if (task.trim().equalsIgnoreCase("savePrimaryMail")) {
			JsonObject json = new JsonObject();
			// Order of steps: read profile details, add the new email, delete the old one, clear
			// the ticket cache, reload the user, update the shared DB config, the user-list table
			// and the config files, then set the language.
			User user = IAMUtil.getCurrentUser();
			ZROPIAMHandler zropIamHandler = ZROPIAMHandler.getInstance();
			String oldEmail = user.getPrimaryEmail();
			String primarymail = req.getParameter("adminemailid");
			String language = req.getParameter("language");
			// Both flags start true. An IAMException clears only isEmailUpdated, any other
			// exception clears both, and a failed SQL update clears isEmailUpdated but lets the
			// remaining steps continue.
			boolean isEmailUpdated = true;
			boolean isLanguageSet = true;
			try {

				// The details are fetched before the email changes, so the country and timezone
				// used at the end come from the unchanged profile.
				JsonObject userDetails = zropIamHandler.fetchUserDetails(req);

				Long zuid = req.getZUID();

				// add new email id
				IAMProxy.getInstance().getUserAPI().addEmail(user.getZUID(), primarymail, true, true);

				// delete old email id
				LOGGER.log(Level.INFO, "Trying to delete old email" + oldEmail);
				// This runs only after addEmail has returned, so a failure while adding leaves the
				// old address in place and skips every later step.
				IAMProxy.getInstance().getUserAPI().deleteEmail(oldEmail);

				LOGGER.log(Level.INFO, ":::: Step 2 ENDS:::::");

				/* Step 3: Clearing all the cache */
				LOGGER.log(Level.INFO, ":::: Step 3::::: : clearing the cache-> ");

				// Clearing the cached ticket makes the following getUser read the account fresh
				// instead of from the cache.
				TicketManager.clearCache(IAMUtil.getTicket(request));

				LOGGER.log(Level.INFO, "::::Modify Pre Pkg Administrator Mail ID Step 3 ENDS:::::");

				/* Step 4: using UserAPI to get the new user and set current user */
				LOGGER.log(Level.INFO, "::::Modify Pre Pkg Administrator Mail ID Step 4::::: : getUser using UserAPI and set current user-> ");

				user = IAMProxy.getInstance().getUserAPI().getUser(user.getZUID());
				// If the reloaded user still reports the old primary email, the current user is
				// reset to null and fetched once more before being installed.
				if (oldEmail.equalsIgnoreCase(user.getPrimaryEmail())) {
					IAMUtil.setCurrentUser(null);
					user = IAMProxy.getInstance().getUserAPI().getUser(user.getZUID());
				}
				IAMUtil.setCurrentUser(user);

				LOGGER.log(Level.INFO, "::::Step 4 ENDS::::: : ");

				ZDBLoginUtil.updateSharedDBConfigForChangedEmailId(user.getZUID());
				LOGGER.log(Level.INFO, "::::Step 5 DB CACHE CLEARED::::: : ");

				try {
					// Named parameters for the query template: rows owned by this ZUID get the new
					// email id.
					Object[][] updatePrimaryMail = {
							{ "OLD_OWNER_ZUID", user.getZUID() },
							{ "NEW_USER_EMAILID", primarymail } };
					String sql = SQLQueryAPI.getSQLString("ZDBUpdateManageUserListEmailID", updatePrimaryMail);
					updatePrimaryEmail(sql);

				} catch (Exception e) {

					e.printStackTrace();
					isEmailUpdated = false;
				}

				// update the new primarymail id in the domain props file
				ZDBFileUtil.writeIntoPropertyFile(ZROPConstants.ZA_DOMAIN_PROPS, "AUDIT_MAIL_ID", primarymail);

				// update the new primarymail id in the install props file
				ZDBFileUtil.writeIntoPropertyFile(ZROPConstants.INSTALL_TXT, "user.emailid", primarymail);

				// reload the install props
				InstallTxt.initProps();

				// update the new primarymail in iam.yml
				ZDBFileUtil.setSysConfInIAMYml("admin.emailid", primarymail);
				// Both the admin and the support address in iam.yml are set to the same new
				// primary email.
				ZDBFileUtil.setSysConfInIAMYml("support.emailid", primarymail);

				// set the language of user
				String country = userDetails.get("country").getAsString();
				// getAsString throws when a field is missing, which reaches the generic catch and
				// reports both flags as false.
				String timezone = userDetails.get("timezone").getAsString();

				// The boolean result of saveUserProfile becomes isLanguageSet; only zuid,
				// timezone, country and language carry values here.
				isLanguageSet = zropIamHandler.saveUserProfile(zuid, null, 0, timezone, country, language);

			}

			catch (IAMException e) {
				LOGGER.log(Level.WARNING, "::::changing Administrator Mail ID IAMException occured: " + e.getMessage());
				e.printStackTrace();
				isEmailUpdated = false;
			}

			catch (Exception e1) {
				e1.printStackTrace();
				isEmailUpdated = false;
				isLanguageSet = false;
			}
			// The reply always holds both flags, so the client can tell an email failure apart
			// from a language failure.
			json.addProperty("isEmailUpdated", isEmailUpdated);
			json.addProperty("isLanguageSet", isLanguageSet);
			response.setContentType("text/json");
			response.getWriter().print(json.toString());

		}

		else if (task.trim().equalsIgnoreCase("getLicenseExtension")) {

			ZROPLicense zropLicense = ZROPLicense.getInstance();
			Properties oldProperties = zropLicense.getOldLicenseProperties();

			// With no old license properties the old edition defaults to Professional. valueOf
			// throws IllegalArgumentException for an unknown name, and this line runs outside any
			// try.
			ZROPLicenseConstants.Edition oldEdition = oldProperties != null ? ZROPLicenseConstants.Edition.valueOf(oldProperties.getProperty("oldEdition"))
					: ZROPLicenseConstants.Edition.Professional;
			// The mail text is resolved in English (en_US) whatever the requesting user's locale.
			I18NMap i18n1 = I18NAPI.get(req, "en", "US", "");
			ZROPLicense lic = ZROPLicense.getInstance();
			// An expired license reports its previous edition; otherwise the current edition is
			// reported.
			String edition = lic.isLicenseExpired() ? oldEdition.toString() : zropLicense.getEdition().toString();
			String Customername = lic.getCustomerName();
			String licenseType = i18n1.g(lic.getLicenseType().getI18nKey());
			String ExpiryDate = i18n1.g(lic.getExpiryDate());
			String fromAddress = IAMUtil.getCurrentUser().getPrimaryEmail();
			String toAddr = "";
			String productName = "";
			try {
				// If either lookup fails, the recipient and product name stay empty strings and
				// the mail is still attempted below.
				toAddr = ZDBDomainAPI.getSupportMailId();
				productName = ZDBDomainAPI.getProductName();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			boolean multiLanguageSupported = lic.isMultiLanguageSupported();

			String Version = lic.getLicenseVersion();
			boolean Rebranding = ((ZROPLicense.ZROPLicenseAddon) lic.getLicenseAddons().get("Rebranding")).isEnabled();
			long LicenseCount = ((ZROPLicense.ZROPLicenseCategory) lic.getLicenseCategoriesForApplication().get("Users")).getLicenseCount();
			long UsedCount = ((ZROPLicense.ZROPLicenseCategory) lic.getLicenseCategoriesForApplication().get("Users")).getUsedCount();

			String html = "<div style='font-size: 14px; width: 90%; font-family: Helvetica, Arial; background-color: #fff; color: #505050; margin: 10px 20px;'>";
			// For Professional: an expired state or license type R gets renewal text when the old
			// edition was Professional and personal-extension text otherwise, types T or E get
			// extension text, and any other type gets no intro paragraph.
			if (lic.getEdition() == ZROPLicenseConstants.Edition.Professional) {
				if (zropLicense.getLicenseState().toString().equals("Expired") || lic.getLicenseType() == ZROPLicenseConstants.LicenseType.R) {
					String body = oldEdition == ZROPLicenseConstants.Edition.Professional ? "<p>The following user license has expired. The user has requested for a license renewal on "
							+ productName + ".<br /></p>"
							: "<p>The following personal edition user has requested for another 1 year extension of the free license <br /></p>";
					html += body;
				}
				else if (lic.getLicenseType() == ZROPLicenseConstants.LicenseType.T || lic.getLicenseType() == ZROPLicenseConstants.LicenseType.E) {
					html += "<p>The following user has requested for a license extension on " + productName + ".<br /></p>";
				}
				html += "<br /><table " + "style='font-size:14px; width:100%; background-color:#fff; border-collapse: collapse;border: 1px solid black;'>" + "<tbody>";
				html += "<tr><td style='border: 1px solid black;'>User Email</td><td style='border: 1px solid black;'>" + fromAddress + "</td></tr>";
				// In the Expired state the table leaves out customer name, total licenses, total
				// viewers, rebranding, multi-language and license type; consumed counts, expiry
				// date, edition and version always appear.
				if (!zropLicense.getLicenseState().toString().equals("Expired")) {
					html += "<tr><td style='border: 1px solid black;'>Customer Name</td><td style='border: 1px solid black;'>" + Customername + "</td></tr>";
					html += "<tr><td style='border: 1px solid black;'>Total user licenses</td><td style='border: 1px solid black;'>" + LicenseCount + "</td></tr>";
				}
				html += "<tr><td style='border: 1px solid black;'>Consumed user licenses</td><td style='border: 1px solid black;'>" + UsedCount + "</td></tr>";

				if (!zropLicense.getLicenseState().toString().equals("Expired")) {
					html += "<tr><td style='border: 1px solid black;'>Total Concurrent Viewers</td>"
							+ "<td style='border: 1px solid black;'>"
							+ (ZROPLicenseUtil.isPublishUserLicense() ? ((ZROPLicense.ZROPLicenseCategory) lic.getLicenseCategoriesForApplication().get("PublishUser"))
									.getLicenseCount() : 0L) + "</td></tr>";
				}

				html += "<tr><td style='border: 1px solid black;'>Consumed Concurrent Viewers</td>" + "<td style='border: 1px solid black;'>"
						+ ZROPLicenseUtil.getUsedPublishSessionCount() + "</td></tr>";

				if (!zropLicense.getLicenseState().toString().equals("Expired")) {
					html += "<tr><td style='border: 1px solid black;'>Rebranding</td><td style='border: 1px solid black;'>" + Rebranding + "</td></tr>";
					html += "<tr><td style='border: 1px solid black;'>Multi language</td><td style='border: 1px solid black;'>" + multiLanguageSupported + "</td></tr>";
					html += "<tr><td style='border: 1px solid black;'>License type</td><td style='border: 1px solid black;'>" + licenseType + "</td></tr>";
				}
				html += "<tr><td style='border: 1px solid black;'>Expiry Date</td><td style='border: 1px solid black;'>" + ExpiryDate + "</td></tr>";
				html += "<tr><td style='border: 1px solid black;'>Edition</td><td style='border: 1px solid black;'>" + edition + "</td></tr>";
				html += "<tr><td style='border: 1px solid black;'>Version</td><td style='border: 1px solid black;'>" + Version + "</td></tr>";
				html += "</tbody></table></div>";
			}

			// A Personal edition always produces an upgrade request to the Professional edition,
			// with a shorter table.
			if (lic.getEdition() == ZROPLicenseConstants.Edition.Personal) {
				html += "<p>The following user has requested to upgrade from the Personal edition (free version) to the Professional edition (paid version) of " + productName
						+ ".<br /></p>";
				html += "<br /><table style='font-size:14px; width:100%; background-color:#fff; border-collapse: collapse;border: 1px solid black;'>";
				html += "<tbody><tr><td style='border: 1px solid black;'>Customer Name</td><td style='border: 1px solid black;'>" + Customername + "</td></tr>";
				html += "<tr><td style='border: 1px solid black;'>User Email</td><td style='border: 1px solid black;'>" + fromAddress + "</td></tr>";
				html += "<tr><td style='border: 1px solid black;'>Version</td><td style='border: 1px solid black;'>" + Version + "</td></tr>";
				html += "<tr><td style='border: 1px solid black;'>Expiry Date</td><td style='border: 1px solid black;'>" + ExpiryDate + "</td></tr>";
				html += "<tr><td style='border: 1px solid black;'>Edition</td><td style='border: 1px solid black;'>" + edition + "</td></tr>";
				html += "</tbody></table></div>";

			}

			try {
				JsonObject json = new JsonObject();
				// Subject for Professional: product name plus a suffix when the license is
				// expired; types T and E override the subject to an extension request. For
				// example, a non-expired type T license gives "<product> license extension
				// request" and the key zrop.license.evalmsg.js.successmsg.
				if (lic.getEdition() == ZROPLicenseConstants.Edition.Professional) {
					String defaultSuffix = "";
					if (lic.isLicenseExpired()) {
						defaultSuffix = oldEdition == ZROPLicenseConstants.Edition.Professional ? " license renewal request" : " personal edition extension";
					}
					String licreqsub = ZDBDomainAPI.getProductName() + defaultSuffix;
					// The message key is chosen in order: Expired state, then type R, then types T
					// or E. Any other type sends the mail but leaves "message" out of the reply.
					if (zropLicense.getLicenseState().toString().equals("Expired")) {
						json.addProperty("message", "zrop.register.license.js.expired.successmail.msg");
					} else if (lic.getLicenseType() == ZROPLicenseConstants.LicenseType.R) {
						json.addProperty("message", "zrop.license.regmsg.js.successmsg");
					} else if (lic.getLicenseType() == ZROPLicenseConstants.LicenseType.T || lic.getLicenseType() == ZROPLicenseConstants.LicenseType.E) {
						licreqsub = ZDBDomainAPI.getProductName() + " license extension request";
						json.addProperty("message", "zrop.license.evalmsg.js.successmsg");
					}
					// The mail goes from the current user's primary email to the support address
					// with HTML enabled.
					ZDBMailUtil.send(licreqsub, html, toAddr, null, fromAddress, true, true, null, null, "user_generated", req.getDomainName(), req.getZSOID());
				}
				if (lic.getEdition() == ZROPLicenseConstants.Edition.Personal) {
					ZDBMailUtil.send((ZDBDomainAPI.getProductName() + " license upgrade request"), html, toAddr, null, fromAddress, true, true, null, null, "user_generated",
							req.getDomainName(), req.getZSOID());
					json.addProperty("message", "zrop.register.license.js.expired.successmail.msg");

				}

				response.setContentType("text/json");
				response.getWriter().print(json.toString());

			} catch (Exception e) {
				// Any failure while sending answers with the literal text "Error" rather than an
				// i18n key.
				JsonObject json = new JsonObject();
				json.addProperty("message", "Error");
				response.setContentType("text/json");
				response.getWriter().print(json.toString());
				e.printStackTrace();
			}
		}

		else if (task.trim().equalsIgnoreCase("downloadAddOns")) {
			String key = req.getParameter("key");
			String val = req.getParameter("val");
			JsonObject json = null;
			try {
				// Only key is used by this branch; an exception's text becomes the message of an
				// error reply.
				json = ZROPAddOnSettingsUtil.downloadAddOn(key, i18n);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while downloading add-on", e);
				json = new JsonObject();
				json.addProperty("status", "error");
				json.addProperty("message", e.toString());

			}
			response.setContentType("text/json");
			response.getWriter().print(json.toString());
		}

		else if (task.trim().equalsIgnoreCase("chageStatusOfFeedBackForm")) {
			try {
				// Hides the feedback form for this user by setting CANSHOW_FEEDBACK to false;
				// failures are only logged and no body is written.
				ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {

					@Override
					public boolean executeCode(Object callBackData) throws Exception {
						ZDBUserProps.updateUserProp("CANSHOW_FEEDBACK", "false", req);
						return true;
					}
				}, null);
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, "Exception while updating props ::{0}", ex.getMessage());
			}
		} else if (task.trim().equalsIgnoreCase("submitFeedBackForm")) {
			try {
				ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {

					@Override
					public boolean executeCode(Object callBackData) throws Exception {
						// Both props change in one transaction before anything is posted, so the
						// form stays hidden even when posting fails afterwards.
						ZDBUserProps.updateUserProp("FEEDBACK_SUBMITTED", "true", req);
						ZDBUserProps.updateUserProp("CANSHOW_FEEDBACK", "false", req);
						return true;
					}
				}, null);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while updating props :{0}", e.getMessage());
			}

			String smileyValue = request.getParameter("rating");
			// The rating is expected as "ease_support"; for example "4_5" gives easeOfUse "4" and
			// supportAndResources "5". A value without "_" throws ArrayIndexOutOfBoundsException
			// outside any try.
			String easeOfUse = smileyValue.split("_")[0];
			String supportAndResources = smileyValue.split("_")[1];
			Boolean isAnonymous = Boolean.parseBoolean(request.getParameter("isAnonymous"));
			String feedBackComment = request.getParameter("feedBackComment");
			String isNeedHelp = request.getParameter("isNeedHelp");
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			long zuid = IAMUtil.getCurrentUser().getZUID();
			HttpURLConnection con = null;
			try {
				// Anonymous submissions send a fixed placeholder address instead of looking up the
				// user's email.
				String emailID = !(isAnonymous) ? ZDBZIDUtil.getEmailIdFromZUID(zuid) : "anonymous@anonymous.com";
				String typeOfUser;
				// License type R is labelled as registered and F as "Free"; every other type is
				// labelled "Evaluation".
				if (ZROPLicense.getInstance().getLicenseType() == ZROPLicenseConstants.LicenseType.R) {
					typeOfUser = "Registerd";
				} else {
					typeOfUser = (ZROPLicense.getInstance().getLicenseType() == ZROPLicenseConstants.LicenseType.F) ? "Free" : "Evaluation";
				}

				// The target form name depends on the build flag, and it is also part of the URL
				// path.
				String formName = ZDBUtil.IS_APLUS_BUILD ? "Analytics_Plus_FeedBack" : "Analytics_Onpremise_FeedBack";
				String urlStr = "https://creator.zoho.com/api/analytics14/xml/feedback-form-for-aplus-and-zaop/form/" + formName + "/record/add";
				// The body is form-encoded. Values typed by the user pass through encodeParam, and
				// a null there is concatenated as the text "null".
				String queryStr = "authtoken=YOUR_AUTH_TOKEN&METrack_Customer_ID=" + METrack.getCustomerID() + "&UserZUID=" + Long.toString(zuid)
						+ "&EaseOfUse_Rating=" + encodeParam(easeOfUse) + "&Support_Resources_Rating=" + encodeParam(supportAndResources) + "&License_type=" + typeOfUser + "&Date_field="
						+ formatter.format(new Date()) + "&Customer_needs_help=" + encodeParam(isNeedHelp) + "&Comments=" + encodeParam(feedBackComment) + "&Email_ID=" + encodeParam(emailID) + "&Is_Anonymous="
						+ ((isAnonymous) ? "yes" : "No");

				// A plain POST with output enabled; the body is written in the platform default
				// charset and closed before the response code is read.
				URL url = new URL(urlStr);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				OutputStream os = con.getOutputStream();
				os.write(queryStr.getBytes());
				os.flush();
				os.close();

				int responseCode = con.getResponseCode();
				// Only HTTP 200 counts as success; any other code answers "Failed".
				if (responseCode == HttpURLConnection.HTTP_OK) {
					LOGGER.log(Level.INFO, "Feedback submitted to creator form : {0}", formName);
					response.getWriter().print("Success");
				} else {
					response.getWriter().print("Failed");
				}
			} catch (Exception e) {
				// Unlike the other branches, failures here are rethrown as a RuntimeException
				// carrying only the message, so they reach the servlet container.
				throw new RuntimeException(e.getMessage());
			}
		} else if (task.trim().equalsIgnoreCase("canShowFeedBack")) {
			boolean feedbackStatus = false;
			long zuid = IAMUtil.getCurrentUser().getZUID();
			try {
				// days since the user was created
				long createdTimeInMS = (Long) SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("ZROPGetCreatedTime", new Object[][] { { "ZUID", zuid } }), null);
				// toDays truncates; for example an account created 3.5 days ago yields 3, which
				// passes the "more than 2 days" test.
				int days = Math.round(TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - createdTimeInMS));
				// Org admins qualify at once; all other users qualify only when their account is
				// older than 2 whole days.
				boolean isNonAdmin = IAMUtil.getCurrentUser().isOrgAdmin() ? true : days > 2;
				// The form also requires that no feedback was submitted and that CANSHOW_FEEDBACK
				// is "true"; a missing prop parses as false and hides the form.
				feedbackStatus = isNonAdmin && !Boolean.parseBoolean(ZDBUserProps.getUserProp("FEEDBACK_SUBMITTED", zuid))
						&& Boolean.parseBoolean(ZDBUserProps.getUserProp("CANSHOW_FEEDBACK", zuid));

			} catch (Exception ex) {
				LOGGER.log(Level.INFO, "Exception while fetching userprop :{0}", ex.getMessage());
			}
			// The printed "true" or "false" additionally requires that the tracking connection
			// reports it is connected.
			response.getWriter().print(METrack.getZCUtil().getConnectStatus() && feedbackStatus);

		}
	}

	// URL-encodes a form parameter value; null stays null
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		// For example "a b&c" becomes "a+b%26c"; UTF-8 keeps non-ASCII comment text intact.
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Runs the prepared update in a new transaction through the callback. Exceptions propagate to
	 * savePrimaryMail, which sets isEmailUpdated to false.
	 */
	private void updatePrimaryEmail(String sql) throws Exception {
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				SQLQueryAPI.executeUpdate(sql, null);

				return true;
			}
		};

		ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
		LOGGER.info("primary email updated successfully.");
	}

	/**
	 * Every task is served the same way over POST as over GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.info("called with post request");
		doGet(request, response);
	}

	/**
	 * Type 2 selects the secondary-server message keys; any other value, not just 1, keeps the
	 * primary keys.
	 */
	private JsonObject testMailSettings(ZDBRequest req, I18NMap i18n, int type) {
		JsonObject json = new JsonObject();
		String succMsg = "zrop.mailconfig.test.primary.mail.success";
		String failMsg = "zrop.mailconfig.test.primary.mail.failure";
		if (type == 2) {
			succMsg = "zrop.mailconfig.test.secondary.mail.success";
			failMsg = "zrop.mailconfig.test.secondary.mail.failure";
		}

		try {
			OPMailUtil.sendTestMail(req, type);
			json.addProperty("status", "success");
			json.addProperty("message", i18n.g(succMsg));
		} catch (ZRSimpleException ze) {
			ze.printStackTrace();
			json.addProperty("status", "error");
			json.addProperty("message", i18n.g(ze.getMessage()));
		} catch (AddressException ae) {
			ae.printStackTrace();
			json.addProperty("status", "error");
			json.addProperty("message", ae.getLocalizedMessage());

		} catch (EmailException ee) {
			ee.printStackTrace();
			json.addProperty("status", "error");
			// The cause's message is preferred. When the cause is exactly SendFailedException
			// (subclasses do not match) and has its own cause, the innermost message is used.
			failMsg = ee.getCause() != null ? ee.getCause().getLocalizedMessage() : ee.getLocalizedMessage();
			if (ee.getCause() != null && ee.getCause().getClass().equals(SendFailedException.class) && ee.getCause().getCause() != null) {
				failMsg = ee.getCause().getCause().getLocalizedMessage();
			}
			// Only this exact SMTP authentication-failure text, including its trailing newline, is
			// replaced by a translated message.
			if ("535 5.7.8 Error: authentication failed: authentication failure\n".equals(failMsg)) {
				failMsg = i18n.g("zrop.mailconfig.test.primary.mail.auth.failure");
			}
			json.addProperty("message", failMsg);
		} catch (Exception e) {
			e.printStackTrace();
			// failMsg is still an i18n key here; the reply joins its translation and the exception
			// text with ":", for example "<translated failure>:Connection refused".
			LOGGER.severe(failMsg + e.toString());
			json.addProperty("status", "error");
			String addMsg = "";
			try {
				if (e.getLocalizedMessage() != null) {
					addMsg = e.getLocalizedMessage();
				}
			} catch (Exception e1) {
				e.printStackTrace();
			}
			json.addProperty("message", i18n.g(failMsg) + ":" + addMsg);
		}
		return json;
	}
}
