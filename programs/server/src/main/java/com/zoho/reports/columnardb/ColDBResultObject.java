package com.zoho.reports.columnardb;

/**
 * The result of a read through ColDBQueryAPI, with where it was read.
 */
public class ColDBResultObject
{
	private final Object resultDataObject;
	private final boolean fromColumnStore;
	private final long timeTaken;

	public ColDBResultObject(Object resultDataObject, boolean fromColumnStore, long timeTaken)
	{
		this.resultDataObject = resultDataObject;
		this.fromColumnStore = fromColumnStore;
		this.timeTaken = timeTaken;
	}

	public Object getResultDataObject()
	{
		return resultDataObject;
	}

	public boolean isFromColumnStore()
	{
		return fromColumnStore;
	}

	/** Milliseconds the read took. */
	public long getTimeTaken()
	{
		return timeTaken;
	}
}
