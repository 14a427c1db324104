package com.adventnet.zoho.za.cloneutil;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

/**
* This class is used to clone ZA and associated
* DataObjects. The IDs will be unique within the
* cloned Data Object.
*/
public class ZADOCloneUtil
{
	public static DataObject ZADOClone(DataObject config)throws Exception
	{
		DataObject clonedConfig = (DataObject)config.clone();

		Iterator itr = clonedConfig.getRows("ZAViewColInst");
		Row pkRow = null;
		int counter = 0 ;
		while(itr.hasNext()){
			pkRow = (Row)itr.next();
			// Look up the linked rows before pkRow is renumbered, because both lookups are keyed
			// by pkRow.
			Row refRow = clonedConfig.getRow("ZARange",pkRow);
			Row vcExprRow = clonedConfig.getRow("ZAViewColExpr",pkRow);
			// New IDs run 0, 1, 2, ... in iteration order.
			Long counterVal =  new Long(counter++);
			pkRow.set(1,counterVal);
			if(refRow != null)
				refRow.set(1,counterVal);
			if (vcExprRow != null)
				vcExprRow.set(2,counterVal);
		}
		return clonedConfig;
	}
}
