/*
 * Declares the error codes raised by chart, pivot and drill-down operations as shared constants.
 */
package com.adventnet.zoho.za;

import com.adventnet.zoho.db.common.ZDBErrorCode;

public interface ZAChartErrorCodes {
	
	/**
	 * Each code pairs a number with a symbolic name, a message resource key and a final value of
	 * 400 or 500. The numbers here run consecutively from 7601 to 7611 without repeats.
	 * CY_DIM_CHART and the two PIVOT codes use zrpt.javaerr.pivot keys, while the drill-down codes
	 * use zrpt.javaerr.chart.drilldown keys.
	 */
	public static final ZDBErrorCode CY_DIM_CHART = new ZDBErrorCode(7601,"DIMENSION_SETTNG_AFTER_CHART_GENERATION","zrpt.javaerr.pivot.cy_dim_chart",500);
	public static final ZDBErrorCode PIVOT_COL_DATA_EXCEED = new ZDBErrorCode(7602,"COLUMN_DATA_DISTINCT_VAL_EXCEEDED_LIMIT","zrpt.javaerr.pivot.pivot_col_data_exceed",400);
	public static final ZDBErrorCode PIVOT_CELLS_DATA_EXCEED = new ZDBErrorCode(7603,"ROW_DATA_DISTINCT_VAL_EXCEEDED_LIMIT","zrpt.javaerr.pivot.pivot_cells_data_exceed",400);
	public static final ZDBErrorCode DRILLDOWN_ERROR = new ZDBErrorCode(7604,"DRILLDOWN_ERROR","zrpt.javaerr.chart.drilldown.drillfailed",500);
	public static final ZDBErrorCode DRILLDOWN_NOT_PRESENT = new ZDBErrorCode(7605,"DRILLDOWN_NOT_PRESENT","zrpt.javaerr.chart.drilldown.nonext_Drilllevel",400);
	public static final ZDBErrorCode DRILLDOWN_NOTSUPPORTED = new ZDBErrorCode(7606,"DRILLDOWN_NOTSUPPORTED","zrpt.javaerr.chart.drilldown.notsupported",500);
	public static final ZDBErrorCode DRILLDOWN_PATHCHANGED = new ZDBErrorCode(7607,"DRILLDOWN_PATHCHANGED","zrpt.javaerr.chart.drilldown.pathchanged",500);
	public static final ZDBErrorCode DRILLDOWN_PATHREMOVED = new ZDBErrorCode(7608,"DRILLDOWN_PATHREMOVED","zrpt.javaerr.chart.drilldown.pathremoved",500);
	public static final ZDBErrorCode DRILLDOWN_OP_NOTSUPPORTED = new ZDBErrorCode(7609,"DRILLDOWN_OP_NOTSUPPORTED","zrpt.javaerr.chart.drilldown.opnotsupported",500);
	public static final ZDBErrorCode DRILLDOWN_NO_PERMISSION = new ZDBErrorCode(7610,"DRILLDOWN_NO_PERMISSION","zrpt.javaerr.chart.drilldown.nopermission",400);
	public static final ZDBErrorCode DRILLDOWN_NULL_DATE = new ZDBErrorCode(7611,"DRILLDOWN_NULL_DATE","zrpt.javaerr.chart.drilldown.null_date",400);
	
}
