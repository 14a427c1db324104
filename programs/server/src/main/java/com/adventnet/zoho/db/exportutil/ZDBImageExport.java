package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

import java.util.ArrayList;

/**
 * Checks and settings of the image export of a view.
 */
public class ZDBImageExport
{
	/** The image export's parameters that are kept as the user's export settings, under IMG_&lt;name&gt;. */
	private static final String[] SETTINGS = {"WIDTH", "HEIGHT", "TITLE", "DESCRIPTION", "LEGEND", "SHOWUFCR", "SHOWDRILLFLOW", "EXPORTAS", "ZOHO_PWD_LOGO_OPTION"}; //No I18N

	/**
	 * The powered-by logo option (ZOHO_PWD_LOGO_OPTION) may be given only where the view's database
	 * shows that logo at all; elsewhere it is refused.
	 */
	public static void allowedPwdLogoOptInImg(Long viewId, ZDBRequest request) throws Exception
	{
		if(request.getOptionalIntParam("ZOHO_PWD_LOGO_OPTION") == null)
		{
			return;
		}
		Long dbId = (Long) ZDBCacheAPI.getConfig(viewId, request).viewDet[6];
		ZDBDomainMap dm = request.getDomainMap();
		if(!dm.showPwdLogo(true, ZDBCacheAPI.getDBConfig(dbId, request), request))
		{
			throw new ZDBException(ZDBExportErrorCodes.PWD_LOGO_PERM_ALLOWED);
		}
	}

	/** The database of the view the request names (OBJID). */
	public static Long getDBIdFromObjId(ZDBRequest request) throws Exception
	{
		Long viewId = request.getRequiredLongParam("OBJID");
		return (Long) ZDBCacheAPI.getConfig(viewId, request).viewDet[6];
	}

	/**
	 * Puts the image export's parameters on the request as export settings, rows of {name, value,
	 * zuid}, which the export servlet stores for a signed-in user.
	 */
	public static void setExportSettings(ZDBRequestHttpImpl request)
	{
		Long zuid = ZDBSecurityAPI.getZUID();
		ArrayList<Object[]> settings = new ArrayList<>();
		for(String name : SETTINGS)
		{
			String value = request.getParameter(name);
			if(value != null)
			{
				settings.add(new Object[]{"IMG_" + name, value, zuid}); //No I18N
			}
		}
		if(!settings.isEmpty())
		{
			request.setAttribute("EXPORTSETTINGS", settings.toArray(new Object[0][]));
		}
	}
}
