package com.adventnet.zoho.za.drilldown;

import java.util.Map;

/** What a chart at its drill level offers: the level, its criteria and where it may be drilled further. */
public class DrillDownInfo
{
	int drillLevel;
	Map<Integer, DrillCritDetails.DrillCriteria> drillCritMap;
	boolean nextDrillAllowed;
	boolean cyclicDrillReached;
	boolean xyCatDrillable;
	boolean clrDrillable;
	boolean xyDynDrillable;
	boolean clrDynDrillable;
	boolean xpathDrill;
	boolean clrCritIgnoreable;
	boolean dynDrillReqPerm;
	String drillCritInfo;

	public Integer getDrillLevel()
	{
		return drillLevel;
	}

	public Map<Integer, DrillCritDetails.DrillCriteria> getDrillCritMap()
	{
		return drillCritMap;
	}

	public Boolean isNextDrillAllowed()
	{
		return nextDrillAllowed;
	}

	public Boolean isCyclicDrillReached()
	{
		return cyclicDrillReached;
	}

	public boolean isXYCatDrillable()
	{
		return xyCatDrillable;
	}

	public boolean isClrDrillable()
	{
		return clrDrillable;
	}

	/** A click on the chart drills when the colour axis or the category axis drills. */
	public boolean isChartDrillable()
	{
		return clrDrillable || xyCatDrillable || clrDynDrillable || xyDynDrillable;
	}

	public boolean isxyDynDrillable()
	{
		return xyDynDrillable;
	}

	public boolean isclrDynDrillable()
	{
		return clrDynDrillable;
	}

	public boolean isXpathDrill()
	{
		return xpathDrill;
	}

	public boolean isClrCritIgnoreable()
	{
		return clrCritIgnoreable;
	}

	public boolean isdyndrillreqperm()
	{
		return dynDrillReqPerm;
	}

	/** The drill path (as the client sends it back with the next drill). */
	public String getDrillCritInfo()
	{
		return drillCritInfo;
	}
}
