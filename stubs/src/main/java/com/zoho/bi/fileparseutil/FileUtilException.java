// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.fileparseutil;

/** A file that could not be turned into CSV, with the error code that tells why (and, for too many columns, how many there were). */
public class FileUtilException extends Exception
{
	/** An error code, numbered as the application numbers its import errors. */
	public static final class ErrorCode
	{
		public final int errorCode;
		public final String errorName;

		private ErrorCode(int errorCode, String errorName)
		{
			this.errorCode = errorCode;
			this.errorName = errorName;
		}
	}

	public static final ErrorCode XML_PARSER_FAILED = new ErrorCode(2301, "XML_PARSER_FAILED");
	public static final ErrorCode XLS_PARSER_FAILED = new ErrorCode(2302, "XLS_PARSER_FAILED");
	public static final ErrorCode NUMBER_OF_FIELDS_EXCEEDS_SIZE = new ErrorCode(2317, "NUMBER_OF_FIELDS_EXCEEDS_SIZE");
	public static final ErrorCode JSON_PARSER_FAILED = new ErrorCode(2320, "JSON_PARSER_FAILED");
	public static final ErrorCode FILE_NOT_FOUND = new ErrorCode(2329, "FILE_NOT_FOUND");
	public static final ErrorCode FILE_EXCEEDS_IMPORT_LINES = new ErrorCode(2333, "FILE_EXCEEDS_IMPORT_LINES");
	public static final ErrorCode FILE_EMPTY = new ErrorCode(2334, "FILE_EMPTY");
	public static final ErrorCode INVALID_COLUMNS_SELECTED = new ErrorCode(8105, "INVALID_COLUMNS_SELECTED");

	public final ErrorCode errCode;
	/** The number found where a limit was passed (the columns of a file with too many), else 0. */
	public final long count;

	public FileUtilException(ErrorCode errCode, String message, long count, Throwable cause)
	{
		super(errCode.errorName + ": " + message, cause);
		this.errCode = errCode;
		this.count = count;
	}

	public FileUtilException(ErrorCode errCode, String message)
	{
		this(errCode, message, 0, null);
	}
}
