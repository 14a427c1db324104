package com.adventnet.zoho.za.rel.model;

/**
 * A moving calculation of a measure (function code 8): each value worked out over a window of the
 * rows before and after it.
 */
public class MovingCalcProp extends WindowFnProp
{
	private final Integer previousRows;
	private final Integer nextRows;
	private final Boolean includeCurrent;
	private final Boolean partialWindow;
	private final Integer calcType;

	public MovingCalcProp(Integer funCode, Long baseColId, String baseColPos, String baseColFn, Integer previousRows, Integer nextRows, Boolean includeCurrent, Boolean partialWindow, Integer calcType)
	{
		super(funCode, baseColId, baseColPos, baseColFn);
		this.previousRows = previousRows;
		this.nextRows = nextRows;
		this.includeCurrent = includeCurrent;
		this.partialWindow = partialWindow;
		this.calcType = calcType;
	}

	public Integer getPreviousRows()
	{
		return previousRows;
	}

	public Integer getNextRows()
	{
		return nextRows;
	}

	public Boolean isIncludeCurrent()
	{
		return includeCurrent;
	}

	public Boolean isPartialWindow()
	{
		return partialWindow;
	}

	public Integer getCalcType()
	{
		return calcType;
	}
}
