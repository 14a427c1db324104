package com.adventnet.zoho.za;

/** Column sub types the analysis treats apart, as the Integer sub type ids of the columns. */
public interface ZAMetaTypes
{
	/** A date kept without its time (ZDBUserDefinedTypeAPI.DATE_AS_DATE). */
	Integer DATE_AS_DATE = 15;
}
