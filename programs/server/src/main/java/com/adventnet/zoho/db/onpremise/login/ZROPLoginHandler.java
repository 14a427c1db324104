/*
 * Handles on-premise password changes and IAM login-ticket requests. changePassword validates the
 * old, new and confirmation passwords, changes the password through ZROPIAMHandler, then clears
 * the account's one-time-password flag. getTicket posts the login name and password to the IAM
 * server's /login endpoint and turns its properties-format reply into a JSON result. Both methods
 * log unexpected failures and rethrow them as ZROPUserMgmtException or IAMException so the caller
 * can report an error code.
 */
package com.adventnet.zoho.db.onpremise.login;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtException;
import com.adventnet.zoho.db.qa.TestErrorCodes;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.reports.connector.TargetURL;
import com.zoho.sas.container.AppResources;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ZROPLoginHandler {

	ZROPIAMHandler zropIamHandler = ZROPIAMHandler.getInstance();
	private static final Logger LOGGER = Logger.getLogger(ZROPLoginHandler.class.getName());
	private static UserAPI userAPI = IAMProxy.getInstance().getUserAPI();


	public void changePassword(ZDBRequest zdbRequest) throws ZROPUserMgmtException,IAMException
	{
		String userName = zdbRequest.getParam("userName");
		// Looked up outside the try block, so an IAMException from this lookup reaches the caller
		// without being logged here.
		User user = userAPI.getUser(userName);

		try {

			String oldPassword = zdbRequest.getParam("oldP");
			String newPassword = zdbRequest.getParam("newP");
			String newPasswordConfirm = zdbRequest.getParam("newP1");

			// A missing parameter makes trim() throw, which the catch below turns into
			// ZROP_USER_PASSWORD_CHANGE_FAILED; a value of only spaces fails here with the same
			// code.
			if(oldPassword.trim().isEmpty() || newPassword.trim().isEmpty() || newPasswordConfirm.trim().isEmpty()){
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_CHANGE_FAILED);
			}
			// Length counts the untrimmed value, so seven letters plus one space (8 characters)
			// passes.
			if(newPassword.length()<8){
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_LENGTH);
			}

			if(!newPassword.equals(newPasswordConfirm)){
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_CONFIRM_FAILED);
			}

			long zuid = ZDBZIDUtil.getIamUser(userName).getZUID();

			// The flag is cleared only when the change reports success; a false return ends the
			// method without an exception.
			if(zropIamHandler.changePassword(zuid,oldPassword,newPassword))
				//clear the one-time password flag once the password has been changed
				Accounts.getPasswordURI(user.getZaid(), user.getZUID()).PUT(AccountsProto.Account.User.Password.newBuilder().setIsOneTimePassword(false).build());
		}

		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while changing password", e);
			// Known exception types keep their own code; anything else, such as a failure in the
			// flag update, becomes ZROP_USER_PASSWORD_CHANGE_FAILED wrapping the cause.
			if(e instanceof IAMException)
				throw (IAMException)e;
			if(e instanceof ZROPUserMgmtException)
				throw (ZROPUserMgmtException)e;
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_CHANGE_FAILED,e);
		}
	}

	public JSONObject getTicket(ZDBRequest zdbRequest) throws ZROPUserMgmtException,IAMException, JSONException
	{
		JSONObject result = new JSONObject();
		// Starts as FALSE and changes only on a successful login; every other path throws instead
		// of returning.
		result.put("RESULT", "FALSE");
		String loginName = zdbRequest.getParameter("loginName");
		String password = zdbRequest.getParameter("password");
		final String serviceName = AppResources.getProperty("service.name");
		String iamServerURL = IAMProxy.getIAMServerURL();
		TargetURL url = new TargetURL(iamServerURL + "/login", TargetURL.Method.POST);
		url.addParam("servicename", serviceName, false, false, false);
		url.addParam("FROM_AGENT", "true", false, false, false);
		url.addParam("LOGIN_ID", loginName, false, false, false);
		url.addParam("PASSWORD", password, false, false, false);
		Properties responseProps = new Properties();
		try {
			int status = url.execute();

			if (status == 200) {

				String resp = url.getResponseAsString();
				// The reply body is parsed as Java properties, one key=value pair per line.
				responseProps.load(new ByteArrayInputStream(resp.getBytes(StandardCharsets.UTF_8)));
				// A reply without RESULT makes get() return null and this call throw, which the
				// last catch turns into an IAMException.
				if(responseProps.get("RESULT").equals("TRUE")){
					result.put("TICKET", responseProps.get("TICKET"));
					result.put("RESULT", responseProps.get("RESULT"));
				}else{
					String cause = (String)responseProps.get("CAUSE");
					throw new IAMException(cause);
				}
			}else{
				throw new ZDBException(TestErrorCodes.COULD_NOT_LOGIN, new Object[]{"Possibly user name/password mismatch"}, null, new Object[0]);
			}
		} catch(IAMException | ZDBException ex){
			throw ex;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while trying to  login", e);
			e.printStackTrace();
			throw new IAMException(e.getMessage());
		}

		return result;
	}

}
