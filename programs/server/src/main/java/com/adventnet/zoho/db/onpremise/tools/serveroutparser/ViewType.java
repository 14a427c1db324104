package com.adventnet.zoho.db.onpremise.tools.serveroutparser;

import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;

/**
 * The names of the view types that the server log records by number.
 */
public class ViewType {

	/** The display name of the view type with the given number, e.g. "3" gives "Pivot View"; any other text is returned as it is. */
	public static String getViewType(String type) {
		try {
			int index = Integer.parseInt(type.trim());
			if (index >= 0 && index < ZDBMetaDataConstants.TYPE_DISPLAY_NAMES.length) {
				return ZDBMetaDataConstants.TYPE_DISPLAY_NAMES[index];
			}
		} catch (NumberFormatException e) {
			// not a view type number
		}
		return type;
	}
}
