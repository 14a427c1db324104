package com.zoho.reports.analytics.lazyload;

/** Names of the lazy loading of a chart's later parts (thresholds computed after the chart is drawn). */
public interface ZATaskConstants
{
	/** The setting that allows lazy loading on this server. */
	String LAZY_LOAD_ENABLE_PROPERTY = "zdb.chart.lazyload.enable";
	/** The request parameter by which the client asks for it. */
	String LAZY_LOAD_PARAM = "LAZYLOAD";
}
