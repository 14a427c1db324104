/*
 * Provides the JSON key names, chart type labels and configured limits that the usage metrics
 * classes get by extending this class. Every member is a package-private instance field, so each
 * subclass instance carries its own copy.
 */
package com.adventnet.zoho.db.onpremise.usageMetrics;

import com.adventnet.zoho.db.util.ZDBGeneralUtil;

public class UsageMetricsConstants{
	String hostName="HOSTNAME";
	String component_type="COMPONENT_TYPE";
	String installationPath="INSTALLATION_PATH";
	String isMetricsAvailable="IS_METRICS_AVAILABLE";
	String upTime="UPTIME";
	String cstore="CSTORE";
	String appserver="APPSERVER";
	String redis="REDIS";
	String database="DATABASE";
	/**
	 * Both limits are read from configuration each time an instance is built, with defaults of 10
	 * and 5. A non-numeric value makes Long.valueOf throw, which fails construction of any
	 * subclass.
	 */
	Long workspacelimit=Long.valueOf(ZDBGeneralUtil.getPropFromConfiguration("zrop.usage.metrics.workspace.limit", "10"));
	Long userslimit=Long.valueOf(ZDBGeneralUtil.getPropFromConfiguration("zrop.usage.metrics.users.limit", "5"));
	String type="type";
	String dataStr="data";
	String series_data="seriesData";
	String chart_type="chartType";
	String column_data="columnData";
	String data_index="dataindex";
	String column_name="columnname";
	String data_type="datatype";
	String ordinal="ordinal";
	String numeric="numeric";
	String success="success";
	String failure="failure";
	String status="status";
	String result="result";
	String used="Used";
	String free="Free";
	String unused="UnUsed";
	String name="name";
	String deadlocks="deadlocks";
	String rows="rows";
	String connections="connections";
	String size="size";
	String maxRange="maxRange";
	String users="Users";
	String bar="bar";
	String pie="pie";
	String dial="dial";
}
