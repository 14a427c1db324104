/*
 * Sorts chart values so that entries in a custom sort list come first, in list order, and all
 * others follow in the order of a base comparator. The base comparator comes from the operation at
 * the sort index, or is passed in directly. Calling setSortIdx switches compare from comparing
 * whole values to comparing one element of Object[] rows.
 */
package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.IndexHashList;
import com.adventnet.zoho.za.ZAErrorCodes;
import com.adventnet.zoho.za.customsort.ZACustomSortUtil;

public class ZACSDataComparator extends ZACompUtil.ZAComparator implements ZAErrorCodes
{
	/**
	 * A value of -1 means compare receives bare values rather than rows.
	 */
	int catIdx = -1;
	ZACompUtil.ZAComparator cpr;
	IndexHashList custOrderList ;
	
	public ZACSDataComparator(ChartContext ctx ) throws Exception
	{
		this.cpr =  ctx.getZAOperation(ctx.getSortDetails().getSortIdx()).getComparator();
		this.custOrderList = ZACustomSortUtil.getCustOrderList(ctx);
		// nullVal is inherited and set from the chart's null value for data.
		this.nullVal = ctx.getNullValueForData();
	}
	
	public ZACSDataComparator(ChartContext ctx, Long csId, int sortIdx) throws Exception{
		this.cpr =  ctx.getZAOperation(sortIdx).getComparator();
		this.custOrderList = ZACustomSortUtil.getCustOrderList(csId, ctx);
		this.nullVal = ctx.getNullValueForData();
	}
	
	public ZACSDataComparator(ZACompUtil.ZAComparator baseComparator, Long csId, ChartContext ctx ) throws Exception
	{
		this.cpr =  baseComparator;
		this.custOrderList = ZACustomSortUtil.getCustOrderList(csId, ctx);
		this.nullVal = ctx.getNullValueForData();
	}
	
	public void setSortIdx(int catIdx)
	{
		this.catIdx = catIdx;
	}
	
	// Values in the custom order come first, in that order; the rest follow, sorted by the base comparator
	protected int getCompVal(Object obj1, Object obj2)
	{
		// "--NULL--" is turned into null so it matches a null entry in the custom list and reaches
		// the base comparator as null.
		if("--NULL--".equals(obj1)) obj1 = null;
		if("--NULL--".equals(obj2)) obj2 = null;
		
		if(!(custOrderList.contains(obj1)) && !(custOrderList.contains(obj2)))
			return cpr.compare(obj1, obj2);
		else if(!(custOrderList.contains(obj1)))
			return 1;
		else if(!(custOrderList.contains(obj2)))
			return -1;
		else
		{
			// With the list [b, a], comparing a to b gives r1=1 and r2=0, so the result is 1 and b
			// sorts first.
			int r1 = custOrderList.indexOf(obj1);
			int r2 = custOrderList.indexOf(obj2);
			if(r1 > r2){ return 1; }
			else if(r1 < r2){ return -1; }
			else { return 0; }
		}
	}
	
	public int compare(Object o1, Object o2)
	{
		if(this.catIdx == -1)// compare the values themselves, not rows
		{
			return getCompVal(o1, o2);
		}
		else 
		{
			Object[] obArr1 = (Object[]) o1;
			Object[] obArr2 = (Object[]) o2;
			Object obj1 = obArr1[this.catIdx];
			Object obj2 = obArr2[this.catIdx];
			return getCompVal(obj1, obj2);
		}
	}

	@Override
	protected int zaCompare(Object o1, Object o2, String o1Str, String o2Str) {
		// Only compare is used for ordering here; neither compare nor getCompVal calls this
		// method, and it throws if reached.
		throw new RuntimeException("dummy comparator method called");
	}
}
