package com.adventnet.zoho.za.rel.model;

/**
 * How a measure's values are shown across the rows (its window function): the function's code
 * (0 the actual values, others such as the share of the total or a running total), and the column
 * and the position (the whole, the row, the column…) it is worked out against. A function may be
 * applied on the result of another, the secondary one.
 */
public class WindowFnProp
{
	private final int funCode;
	private final Long baseColId;
	private final String baseColPos;
	private final String baseColFn;
	private WindowFnProp secondary;

	public WindowFnProp(Integer funCode, Long baseColId, String baseColPos, String baseColFn)
	{
		this.funCode = funCode == null ? 0 : funCode;
		this.baseColId = baseColId;
		this.baseColPos = baseColPos;
		this.baseColFn = baseColFn;
	}

	public int getFunCode()
	{
		return funCode;
	}

	public Long getBaseColId()
	{
		return baseColId;
	}

	public String getBaseColPos()
	{
		return baseColPos;
	}

	public String getBaseColFn()
	{
		return baseColFn;
	}

	/** The function applied on this one's result, or null. */
	public WindowFnProp getSecondaryWindowFnProp()
	{
		return secondary;
	}

	public void setSecondaryWindowFnProp(WindowFnProp secondary)
	{
		this.secondary = secondary;
	}
}
