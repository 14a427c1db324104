/*
 * Defines shared integer codes for column data types, integer positions for column detail fields,
 * and text values for column alignment; it holds only constants.
 */
package com.adventnet.zoho.client.report;

public interface IntegrationConstants
{
	  /**
	   * Lies outside the 1 to 19 range used by the real type codes, so it cannot collide with any
	   * valid type.
	   */
	  public static final int	INVALIDTYPE				= -2;
	  public static final int	PLAIN					= 1;	//Single Line text box.
	  public static final int	MULTI_LINE				= 2;	//multi line text box.
	  public static final int	EMAIL					= 3;	//email.
	  public static final int	NUMBER					= 4;	//numeric.
	  public static final int	POSITIVE_NUMBER			= 5;	//positive numbers.
	  public static final int	DECIMAL_NUMBER			= 6;	//decimal numbers.
	  public static final int	CURRENCY				= 7;	//currency.
	  public static final int	PERCENT					= 8;	//percent.
	  public static final int	DATE					= 9;	//date.
	  public static final int	BOOLEAN					= 10;	//boolean. 
	  public static final int	FKCOL					= 11;	//Foreign key column.
	  public static final int	DATATYPE				= 12;
	  public static final int	AUTO					= 13;
	  public static final int	REFCOL					= 14;	//reference column.
	  public static final int	FORMULA					= 15;
	  public static final int	DEFAULT					= 16;	//default.
	  public static final int	NAVIG					= 17;
	  public static final int	AUTO_NUMBER				= 18;
	  public static final int	URL						= 19;	// Url
	  /**
	   * Detail positions run without gaps from 0 to 10 and reuse numbers taken by type codes, so
	   * values from the two groups must not be mixed.
	   */
	  public static final int	COL_DET_NAME			= 0;
	  public static final int	COL_DET_ID				= 1;
	  public static final int	COL_DET_TYPE			= 2;
	  public static final int	COL_DET_ALIGN			= 3;
	  public static final int	COL_DET_DECIMALPLACES	= 4;
	  public static final int	COL_DET_CURRENCYFRMT	= 5;
	  public static final int	COL_DET_THOUS_SEP		= 6;
	  public static final int	COL_DET_DECIMAL_SEP		= 7;
	  public static final int	COL_DET_DATE_FRMT		= 8;
	  public static final int	COL_DET_NEGATIVE_SYM	= 9;
	  public static final int	COL_DET_LENGTH			= 10;
	  /**
	   * Alignment is kept as capitalised text rather than an integer code, unlike the groups
	   * above.
	   */
	  public static final String	ALIGN_LEFT				= "Left";
	  public static final String	ALIGN_CENTER			= "Center";
	  public static final String	ALIGN_RIGHT		= "Right";
}
