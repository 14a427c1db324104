/*
 * Base runtime exception that ties each error to a GadgetsErrorCode, from which both the HTTP
 * status and a string code are read, plus an optional detail string set fluently after
 * construction. The nested enum pairs each code with a description and an HTTP status, and its
 * constant name doubles as the error code string.
 */
package com.zoho.gadgets.server.exception;

/**
 * Base class for all exceptions from the Gadgets server.
 */

public class GadgetsServerException extends RuntimeException{

	private GadgetsErrorCode error;

	private String additionalDetail;

	public GadgetsServerException(GadgetsErrorCode error) {

		this.error = error;
	}

	public GadgetsErrorCode getError() {

		return this.error;
	}

	public int getHTTPErrorCode() {

		return this.error.getHttpErrorCode();
	}

	public String getErrorCode() {

		return this.error.getErrorCode();
	}

	public String getExceptionAdditionalDetail(){

		return this.additionalDetail;
	}

	/**
	 * Returns this so a detail can be attached inside the throw expression, e.g. throw new
	 * GadgetsServerException(GadgetsErrorCode.SER4003).setAdditionalDetail(name).
	 */
	public GadgetsServerException setAdditionalDetail(String additionalDetail) {

		this.additionalDetail = additionalDetail;
		return this;
	}

	public static enum GadgetsErrorCode{

		SER500("Internal Server Error", 500),
		SER5001("Invalid Configuration", 500),
		SER5002("Invalid Operation", 500),
		SER5003("IAM Error", 500),

		SER4001("No Service info", 400),
		SER4002("Invalid Request Body", 400),
		SER4003("Invalid Param or Param missing", 400),

		SER401("Unauthorized", 401),
		SER4011("Invalid or malformed or expired authorization", 401),
		SER4012("Service not authorized to perform this action", 401),
		SER4013("Service configuration not done either in producer or consumer", 401),

		SER4041("End point not found", 404),

		/**
		 * INTEG maps to HTTP 200; ExternalServiceException overrides getHTTPErrorCode to report
		 * the external call's own status instead.
		 */
		INTEG("Integration Error", 200);
		private final String description;
		private final int httpErrorCode;

		/**
		 * Instantiates new error code instance.
		 * 
		 * @param description
		 *            - Text representation of the code.
		 * @param statusCode
		 *            - HTTP status code.
		 */
		private GadgetsErrorCode(String description, int statusCode) {
			this.description = description;
			this.httpErrorCode = statusCode;
		}

		public String getDescription() {
			return this.description;
		}

		/**
		 * Returns the constant name, e.g. SER4041 for the 404 code, so renaming a constant changes
		 * this string.
		 */
		public String getErrorCode() {
			return this.name();
		}

		public int getHttpErrorCode() {
			return this.httpErrorCode;
		}

	}

}
