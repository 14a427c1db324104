/*
 * Writes log records through one java.util.logging logger and credits each record to the calling
 * class and method read from the stack. It also keeps per-request log tags in a HashMap stored on
 * the servlet request under the attribute "_custom_fields". Every tag setter takes the same
 * read-modify-write path: it fetches the request's map or a fresh one, puts its "_c_zg_" keys,
 * then stores the map back. Overloads without a request argument get one from
 * SecurityUtil.getCurrentRequest(); when that is null, the fresh map is filled and then dropped.
 */
package com.zoho.gadgets.server.util.logger;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.gadgets.server.exception.GadgetsServerException;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class GadgetsLogger {
	/**
	 * Every record goes through this one logger; logp supplies the caller's class and method
	 * explicitly, so records still show where they came from.
	 */
	public static final Logger LOGGER = Logger.getLogger(GadgetsLogger.class.getName());

	/**
	 * Logs e at SEVERE with no message text, then rethrows it when it is a GadgetsServerException
	 * so that type keeps propagating; any other exception is only logged and the call returns
	 * normally.
	 */
	public static void logException(Exception e) throws GadgetsServerException{
		// index 2 of the stack trace is the method that called this logger
		StackTraceElement objCurrentClass[] = Thread.currentThread().getStackTrace();
		// Index 2 is right only when application code calls these methods directly; routing them
		// through another helper adds a frame and credits the record to that helper.
		StackTraceElement objCaller = objCurrentClass[2];
		LOGGER.logp(Level.SEVERE, objCaller.getClassName(), objCaller.getMethodName(), null, e);
		if(e instanceof GadgetsServerException){
			throw (GadgetsServerException)e;
		}
	}

	/**
	 * Same rethrow rule as logException, so a catch of Exception can pass everything here and
	 * still let GadgetsServerException propagate, now with message as the record text.
	 */
	public static void logExceptionMessage(String message, Exception e) throws GadgetsServerException {
		StackTraceElement objCurrentClass[] = Thread.currentThread().getStackTrace();
		StackTraceElement objCaller = objCurrentClass[2];
		LOGGER.logp(Level.SEVERE, objCaller.getClassName(), objCaller.getMethodName(), message, e);
		if(e instanceof GadgetsServerException){
			throw (GadgetsServerException)e;
		}
	}

	/**
	 * msg is a logging pattern whose {0} takes param, e.g. logInfo("user {0} signed in", "abc")
	 * logs "user abc signed in".
	 */
	public static void logInfo(String msg, Object param) throws GadgetsServerException{
		StackTraceElement objCurrentClass[] = Thread.currentThread().getStackTrace();
		StackTraceElement objCaller = objCurrentClass[2];
		LOGGER.logp(Level.INFO, objCaller.getClassName(), objCaller.getMethodName(), msg, param);
	}

	/**
	 * An argument whose static type is Object[] selects this overload, so its elements fill {0},
	 * {1} and so on in order; the single-Object overload would put the whole array into {0}.
	 */
	public static void logInfo(String msg, Object params[]) throws GadgetsServerException{
		StackTraceElement objCurrentClass[] = Thread.currentThread().getStackTrace();
		StackTraceElement objCaller = objCurrentClass[2];
		LOGGER.logp(Level.INFO, objCaller.getClassName(), objCaller.getMethodName(), msg, params);
	}

	public static void logInfo(String msg) throws GadgetsServerException{
		StackTraceElement objCurrentClass[] = Thread.currentThread().getStackTrace();
		StackTraceElement objCaller = objCurrentClass[2];
		// msg goes in as the parameter of a fixed "{0}" pattern, so braces or quotes inside msg
		// print as written instead of being parsed as placeholders.
		LOGGER.logp(Level.INFO, objCaller.getClassName(), objCaller.getMethodName(), "{0}", msg);
	}
	
	
		private static HashMap getLogCustomFields(){
	        return getLogCustomFields(SecurityUtil.getCurrentRequest());
	    }
		
		/**
		 * Returns the map already on the request, so callers' puts change the stored map directly;
		 * a new empty map is made only when request is null or the attribute is absent. An
		 * attribute of another type fails the cast with ClassCastException.
		 */
		private static HashMap getLogCustomFields(HttpServletRequest request){
	        HashMap retObj = null;
	        Object customFieldsObj = null;

	        if(request != null) {
	            customFieldsObj = request.getAttribute("_custom_fields");
	        }

	        if(customFieldsObj != null) {
	            retObj = (HashMap) customFieldsObj;
	        } else {
	            retObj = new HashMap();
	        }

	        return retObj;
	    }
		
		private static void setLogCustomFields(HashMap customFields){
	        setLogCustomFields(SecurityUtil.getCurrentRequest(), customFields);
	    }

		/**
		 * A null request or a null map leaves the attribute as it was.
		 */
		private static void setLogCustomFields(HttpServletRequest request, HashMap customFields){
	        if(request != null && customFields != null) {
	            request.setAttribute("_custom_fields", customFields);
	        }
	    }
		
		/**
		 * Builds the trace id from SecurityUtil.getCurrentRequestID() and
		 * System.currentTimeMillis(), and a second call on the same request replaces the earlier
		 * id; unlike the other setters, it acts on the request passed in.
		 */
		public static void setTraceId(HttpServletRequest request) {
		    HashMap customFields = getLogCustomFields(request);
		    customFields.put("_c_zg_trace_id", SecurityUtil.getCurrentRequestID() + System.currentTimeMillis());
		    setLogCustomFields(request, customFields);
		}

		public static String getTraceId() {
		    return getTraceId(null);
		}

		/**
		 * A null request falls back to SecurityUtil's current request; returns null when no trace
		 * id was set, and casts the stored value to String.
		 */
		public static String getTraceId(HttpServletRequest request) {
		    HashMap fields = null;

		    if(request != null) {
		        fields = getLogCustomFields(request);
		    } else {
		        fields = getLogCustomFields();
		    }

		    if(fields != null && fields.containsKey("_c_zg_trace_id")) {
		        return (String) fields.get("_c_zg_trace_id");
		    }

		    return null;
		}

		/**
		 * Repeated calls overwrite the previous _c_zg_zuid; a null zuid stores a null value under
		 * the key rather than removing it.
		 */
		public static void setZuidField(String zuid){
	        HashMap customFields = getLogCustomFields();
	        customFields.put("_c_zg_zuid", zuid);
	        setLogCustomFields(customFields);
	    }

		public static void setThirdPartyIdField(String id){
	        HashMap customFields = getLogCustomFields();
	        customFields.put("_c_zg_tpid", id);
	        setLogCustomFields(customFields);
	    }

		public static void setIntegrationDetail(String zservice, String integrationName){
	        HashMap customFields = getLogCustomFields();
	        customFields.put("_c_zg_zservice", zservice);
	        customFields.put("_c_zg_integration", integrationName);
	        setLogCustomFields(customFields);
	    }

		public static void setZuidFieldWithIntegration(String zuid, String zservice, String integrationName){
	        HashMap customFields = getLogCustomFields();
	        customFields.put("_c_zg_zuid", zuid);
	        customFields.put("_c_zg_zservice", zservice);
	        customFields.put("_c_zg_integration", integrationName);
	        setLogCustomFields(customFields);
	    }

		/**
		 * Sets four tags at once; unlike setTrackerFields, a null tpId here overwrites any earlier
		 * _c_zg_tpid.
		 */
		public static void setZuidFieldAndTPIdWithIntegration(String zuid, String tpId, String zservice, String integrationName){
	        HashMap customFields = getLogCustomFields();
	        customFields.put("_c_zg_zuid", zuid);
	        customFields.put("_c_zg_zservice", zservice);
	        customFields.put("_c_zg_integration", integrationName);
	        customFields.put("_c_zg_tpid", tpId);
	        setLogCustomFields(customFields);
	    }

		public static void setTPIdWithIntegration(String tpId, String zservice, String integrationName){
	        HashMap customFields = getLogCustomFields();
	        customFields.put("_c_zg_zservice", zservice);
	        customFields.put("_c_zg_integration", integrationName);
	        customFields.put("_c_zg_tpid", tpId);
	        setLogCustomFields(customFields);
	    }

		public static void setFeatureField(String feature){
	        HashMap customFields = getLogCustomFields();
	        customFields.put("_c_zg_feature", feature);
	        setLogCustomFields(customFields);
	    }

		public static void setSignupField(String signupFrom){
	        HashMap customFields = getLogCustomFields();
	        customFields.put("_c_zg_signup", signupFrom);
	        setLogCustomFields(customFields);
	    }

		/**
		 * Writes zuid, zservice, integration and feature even when they are null, but the
		 * third-party id only when non-null, so an id set earlier survives:
		 * setThirdPartyIdField("t1") followed by setTrackerFields(u, null, s, i, f) leaves
		 * _c_zg_tpid as "t1".
		 */
		public static void setTrackerFields(String zuid,String tpId, String zservice, String integrationName, String feature){
	        HashMap customFields = getLogCustomFields();
	        customFields.put("_c_zg_zuid", zuid);
	        customFields.put("_c_zg_zservice", zservice);
	        customFields.put("_c_zg_integration", integrationName);
	        customFields.put("_c_zg_feature", feature);
	        if(tpId != null){
	        	customFields.put("_c_zg_tpid", tpId);
	        }
	        setLogCustomFields(customFields);
	    }

		
		public static void setInvalidRequest(String integration){
	        HashMap customFields = getLogCustomFields();
	        customFields.put("_c_zg_invalidrequest", integration);
	        setLogCustomFields(customFields);
	    }
		
		/**
		 * Stores the string "true", not a Boolean, so the tag's value is text.
		 */
		public static void setOutlookAPICallToLogs(){
	        HashMap customFields = getLogCustomFields();
	        customFields.put("_c_zg_outlookapi", "true");
	        setLogCustomFields(customFields);
	    }
}
