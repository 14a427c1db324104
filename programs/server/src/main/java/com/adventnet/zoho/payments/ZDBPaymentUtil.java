package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the payment module: reading plan and add-on limits out of the rows the caches hold,
 * building the parameter strings sent to the store and reading its replies, dates in the forms the
 * billing records use, and the requests that background payment jobs run with.
 */
public class ZDBPaymentUtil
{
	private static final Logger LOGGER = Logger.getLogger(ZDBPaymentUtil.class.getName());

	/** The form in which billing dates are stored, e.g. "05 Mar 2024". */
	public static final String BILLING_DATE_FORMAT = "dd MMM yyyy";

	/** The form in which the store sends its dates. */
	public static final String STORE_DATE_FORMAT = "yyyy-MM-dd";

	/** A request for payment jobs that run outside any user's request. */
	public static ZDBRequest getDummyRequest()
	{
		return ZDBRequest.getDummyRequest("PAYMENTS", "payments@mail.example", "PAYMENTS", -4L);
	}

	/** A request for a job that runs as the given user. */
	public static ZDBRequest getDummyUserRequest(String fullName, String emailId, long zuId)
	{
		return ZDBRequest.getDummyRequest(fullName, emailId, null, zuId);
	}

	private static Object valueAt(Object[] arr, int idx)
	{
		return (arr == null || idx < 0 || idx >= arr.length) ? null : arr[idx];
	}

	/** The value at idx as a long; 0 for a missing or empty value. */
	public static long getLongValueFromArray(Object[] arr, int idx)
	{
		Object val = valueAt(arr, idx);
		if (val == null)
		{
			return 0L;
		}
		if (val instanceof Number)
		{
			return ((Number) val).longValue();
		}
		String str = val.toString().trim();
		return str.length() == 0 ? 0L : new BigDecimal(str).longValue();
	}

	/** The value at idx as an int; 0 for a missing or empty value. */
	public static int getIntValueFromArray(Object[] arr, int idx)
	{
		return (int) getLongValueFromArray(arr, idx);
	}

	/** A fractional limit (such as an add-on share) at idx, truncated to an int. */
	public static int getDoubleToIntValueFromArray(Object[] arr, int idx)
	{
		return (int) getDoubleValueFromArray(arr, idx);
	}

	/** A fractional limit at idx, truncated to a long. */
	public static long getDoubleToLongValueFromArray(Object[] arr, int idx)
	{
		return (long) getDoubleValueFromArray(arr, idx);
	}

	private static double getDoubleValueFromArray(Object[] arr, int idx)
	{
		Object val = valueAt(arr, idx);
		if (val == null)
		{
			return 0d;
		}
		if (val instanceof Number)
		{
			return ((Number) val).doubleValue();
		}
		String str = val.toString().trim();
		return str.length() == 0 ? 0d : Double.parseDouble(str);
	}

	/** A flag at idx: Boolean true, a non-zero number or the text "true" (or "1"); else false. */
	public static boolean getBooleanValueFromArray(Object[] arr, int idx)
	{
		Object val = valueAt(arr, idx);
		if (val == null)
		{
			return false;
		}
		if (val instanceof Boolean)
		{
			return (Boolean) val;
		}
		if (val instanceof Number)
		{
			return ((Number) val).intValue() != 0;
		}
		String str = val.toString().trim();
		return str.equalsIgnoreCase("true") || str.equals("1");
	}

	/** The array's elements in a new list, in order. */
	public static ArrayList convertArrayToList(Object[] arr)
	{
		ArrayList list = new ArrayList();
		if (arr != null)
		{
			list.addAll(Arrays.asList(arr));
		}
		return list;
	}

	public static <K> ArrayList<K> getKeyListFromMap(Map<K, ?> map)
	{
		return map == null ? new ArrayList<K>() : new ArrayList<K>(map.keySet());
	}

	/** Rounds half up to the given number of decimal places: 10.125 gives 10.13. */
	public static double roundDouble(double value, int places)
	{
		return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/** A count with grouping separators, e.g. 1500000 gives "1,500,000". */
	public static String getFormattedNumber(Number number)
	{
		return NumberFormat.getNumberInstance(Locale.US).format(number);
	}

	/** The time as a billing date, e.g. "05 Mar 2024". */
	public static String getReportsCreatedDateString(long time)
	{
		return new SimpleDateFormat(BILLING_DATE_FORMAT, Locale.US).format(new Date(time));
	}

	/** A date sent by the store ("2024-03-05", optionally followed by a time) as a billing date. */
	public static String getDateString(String storeDate) throws Exception
	{
		if (storeDate == null || storeDate.trim().length() == 0)
		{
			return storeDate;
		}
		String date = storeDate.trim();
		if (date.length() > STORE_DATE_FORMAT.length())
		{
			date = date.substring(0, STORE_DATE_FORMAT.length());
		}
		return getDateString(date, STORE_DATE_FORMAT, BILLING_DATE_FORMAT);
	}

	/** The date re-written from one form to another. */
	public static String getDateString(String date, String fromFormat, String toFormat) throws Exception
	{
		Date parsed = new SimpleDateFormat(fromFormat, Locale.US).parse(date);
		return new SimpleDateFormat(toFormat, Locale.US).format(parsed);
	}

	/** The date (in fromFormat) moved on by the given days, written in toFormat. */
	public static String getExtendedTrialDate(String date, String fromFormat, long days, String toFormat) throws Exception
	{
		Date parsed = new SimpleDateFormat(fromFormat, Locale.US).parse(date);
		Date extended = new Date(parsed.getTime() + days * 24L * 60 * 60 * 1000);
		return new SimpleDateFormat(toFormat, Locale.US).format(extended);
	}

	/** The plan name in the request's language; the stored name when no translation exists. */
	public static String geti18nPlanName(ZDBRequest req, String planName)
	{
		if (planName == null)
		{
			return null;
		}
		String key = "zrpt.pricing.plan." + planName.trim().toLowerCase(Locale.ENGLISH).replace(' ', '.');
		String val = I18NAPI.getValForRequest(req, key);
		return (val == null || val.equals(key)) ? planName : val;
	}

	/**
	 * The store's customer parameters, in the order the store reads them: {zuid, profile id, e-mail
	 * id, plan id, action, mode}.
	 */
	public static StringBuilder storeParamBuilder(Object[] custInfo) throws Exception
	{
		String[] names = { "zuid", "profileid", "emailid", "planid", "action", "mode" };
		StringBuilder strBuf = new StringBuilder();
		for (int i = 0; i < names.length && i < custInfo.length; i++)
		{
			if (i == 0)
			{
				addNewParam(strBuf, names[i], String.valueOf(custInfo[i]));
			}
			else
			{
				appendParam(strBuf, names[i], custInfo[i] == null ? "" : String.valueOf(custInfo[i]));
			}
		}
		return strBuf;
	}

	/** Starts a parameter string with name=value. */
	public static void addNewParam(StringBuilder strBuf, String name, String value) throws Exception
	{
		strBuf.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}

	/** Adds &name=value to a parameter string. */
	public static void appendParam(StringBuilder strBuf, String name, String value) throws Exception
	{
		if (strBuf.length() > 0)
		{
			strBuf.append('&');
		}
		strBuf.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}

	/**
	 * Prepares a form POST: the body length comes from "ContentLength" in extProp, every other entry
	 * of extProp goes out as a request header.
	 */
	public static void initConnection(HttpURLConnection urlCon, Properties extProp) throws Exception
	{
		urlCon.setRequestMethod("POST");
		urlCon.setDoOutput(true);
		urlCon.setDoInput(true);
		urlCon.setUseCaches(false);
		urlCon.setConnectTimeout(60000);
		urlCon.setReadTimeout(120000);
		urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		if (extProp != null)
		{
			for (Enumeration<?> names = extProp.propertyNames(); names.hasMoreElements();)
			{
				String name = (String) names.nextElement();
				if (name.equals("ContentLength"))
				{
					urlCon.setRequestProperty("Content-Length", extProp.getProperty(name));
				}
				else
				{
					urlCon.setRequestProperty(name, extProp.getProperty(name));
				}
			}
		}
	}

	/** The store's reply line, name=value pairs joined by '&', as properties. */
	public static Properties convertToProperties(String line) throws Exception
	{
		Properties prop = new Properties();
		if (line == null)
		{
			return prop;
		}
		for (String pair : line.trim().split("&"))
		{
			if (pair.length() == 0)
			{
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			prop.setProperty(URLDecoder.decode(name.trim(), "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return prop;
	}

	/**
	 * Starts the trial of the plan at planIdx for a user who signed up through an integrated service;
	 * the store decides whether the trial is granted.
	 */
	public static void enableTrialForIntegUser(int planIdx, String integService, long zuId, ZDBRequest req, boolean isExtendTrial) throws Exception
	{
		long planId = ZDBPaymentCache.getPlanId(planIdx);
		long trialPlanId = ZDBPaymentCache.getTrialPlanId(planId);
		LOGGER.log(Level.INFO, "Trial of plan {0} requested for ZUID {1} through {2}", new Object[] { trialPlanId, zuId, integService });
		ZDBStoreActions.trialPlanForUser(zuId, trialPlanId, req, false, isExtendTrial);
	}

	public static String getTrialExtendedFailMail(long zuId, Exception ex, ZDBRequest req)
	{
		return getFailMail("Extending the trial failed.", zuId, ex, req);
	}

	public static String getSDPTrialExtendedFailMail(long zuId, Exception ex, ZDBRequest req)
	{
		return getFailMail("Extending the trial of a ServiceDesk Plus integrated user failed.", zuId, ex, req);
	}

	private static String getFailMail(String title, long zuId, Exception ex, ZDBRequest req)
	{
		StringWriter trace = new StringWriter();
		if (ex != null)
		{
			ex.printStackTrace(new PrintWriter(trace));
		}
		StringBuilder msg = new StringBuilder(title).append("\n\n");
		msg.append("ZUID : ").append(zuId).append('\n');
		if (req != null)
		{
			msg.append("Email : ").append(req.getEmailId()).append('\n');
		}
		msg.append("Time : ").append(new Date()).append("\n\n");
		msg.append(trace);
		return msg.toString();
	}
}
