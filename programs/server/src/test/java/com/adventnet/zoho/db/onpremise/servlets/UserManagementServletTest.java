package com.adventnet.zoho.db.onpremise.servlets;

import static com.adventnet.zoho.db.onpremise.OnPremRequests.*;
import static org.junit.Assert.*;

import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants.ZropCodeMessage;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserManagementServletTest {

	@BeforeClass
	public static void startServer() throws Exception {
		start();
	}

	private static JSONObject post(String... params) throws Exception {
		return new JSONObject(serve(new UserManagementServlet(), request("POST", ADMIN_ZUID, ADMIN_EMAIL, params)).body.toString());
	}

	@Test
	public void adminPasswordChangeIsRecorded() throws Exception {
		JSONObject changed = post("TASK", "changepwd", "oldP", "admin", "newP", "Changed-pass1", "newP1", "Changed-pass1");
		assertEquals("success", changed.getString("status"));
		assertEquals("30014", changed.getString("SuccessCode"));
		assertEquals("true", queryOne("SELECT PROPVALUE FROM ZDBSysProp WHERE PROPKEY = ?", "zrop.administrator.password.changed"));
	}

	@Test
	public void passwordChangeRefusesShortOrUnconfirmedPasswords() throws Exception {
		assertEquals("30060", post("TASK", "changepwd", "oldP", "admin", "newP", "short", "newP1", "short").getString("ErrorCode"));
		assertEquals("30047", post("TASK", "changepwd", "oldP", "admin", "newP", "Changed-pass1", "newP1", "Changed-pass2").getString("ErrorCode"));
	}

	@Test
	public void addedWithMailCodeGivesItsSuccessMessage() throws Exception {
		ZropCodeMessage sent = ZropCodeMessage.ZROP_USER_ADD_SUCCESS_SENDMAIL;
		assertEquals(sent.getMessage(), ZropCodeMessage.getI18nKey(sent.getCode()));
	}

	@Test
	public void paymentErrorsHaveTheirOwnNumbers() throws Exception {
		Map<Integer, String> names = new HashMap<>();
		for (Field field : ZDBPaymentErrorCodes.class.getFields()) {
			ZDBErrorCode code = (ZDBErrorCode) field.get(null);
			assertNull(code.errorName + " shares its number with " + names.get(code.errorCode), names.put(code.errorCode, code.errorName));
		}
	}
}
