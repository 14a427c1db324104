/*
 * Loads the current user's recent items through a named query into 9-slot arrays. transData then
 * rewrites each row in place, and the list becomes the view model.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.List;

/**
 * It provides the method to show recently accessed items
 */

public class ListRecentItemsController extends DefaultViewController implements JavaScriptConstants
{
	public void updateViewModel(ViewContext viewCtx) throws Exception 
	{
		String sql  = SQLQueryAPI.getSQLString( "ZDBRecentItems",new Object[][] { {"USER_ZUID", ZDBSecurityAPI.getZUID() } } );
		List<Object[]> recentItems = SQLQueryAPI.getAsListOfFillableArray(sql,9,null);

		transData(recentItems);
		viewCtx.setViewModel(recentItems);
	}

	/**
	 * Columns 3 and 5 are trimmed into the spare slots 7 and 8. The integer in column 2 must be a
	 * valid index into TYPES, otherwise an ArrayIndexOutOfBoundsException is thrown.
	 */
	public void transData(List<Object[]> tdm)
	{
		int j = tdm.size();

		for(int i = 0; i < j ; i++)
		{
			Object[] row = tdm.get(i);

			String dispName = (String)row[3];
			String trimmed = ZDBGeneralUtil.getTrimmedString( dispName, 12, 9 );
			row[7] = trimmed;
			
			
			dispName = (String)row[5];
			trimmed = ZDBGeneralUtil.getTrimmedString( dispName, 12, 9 );

			row[8] = trimmed;

			// Replace the numeric type with its display name
			row[2] = ZDBMetaDataConstants.TYPES[((Integer)row[2]).intValue()];
		}
	}
}
