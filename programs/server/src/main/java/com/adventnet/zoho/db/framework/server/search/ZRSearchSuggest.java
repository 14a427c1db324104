/*
 * Answers location lookups with JSON arrays written straight to the response body. The required
 * ZDBACTION parameter picks the branch: COUNTRIES_LISTFETCH returns country records with renamed
 * keys, and CUSTOM_PARLOC_SEARCH returns country names or state names depending on GEOROLE. All
 * data comes from ZRMapRedisUtil, and the method writes the body itself and returns null instead
 * of a forward.
 */
package com.adventnet.zoho.db.framework.server.search;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGeoErrorCodes;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.adventnet.zoho.za.zrmaps.mapAPI.ZRMapRedisUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.json.JSONArray;

public class ZRSearchSuggest extends DefaultViewController implements ZRGeocodingConstants, ZRGeoRedisConstants
{
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest httpServletrequest,
			HttpServletResponse response, String eventType) throws Exception
	{
		// The header is set before any write so that every branch's body is sent as UTF-8 JSON.
		response.setHeader("Content-Type", "application/json; charset=UTF-8");

		final HttpServletRequest httpRequest = viewCtx.getRequest();
		final ZDBRequest request = new ZDBRequestHttpImpl(httpRequest);

		// An action matching neither branch writes nothing, so the response body stays empty.
		String action = request.getRequiredParam("ZDBACTION");

		if(action.equals("COUNTRIES_LISTFETCH"))
		{
			JSONArray countryList = ZRMapRedisUtil.getAllCountryDet(request);
			String jsonString = countryList.toString();
			// Keys are renamed by plain text replacement on the serialized array, so
			// {"countryname":"India"} becomes {"label":"India"}; every matching substring is
			// replaced, values included.
			jsonString= jsonString.replaceAll("countryname", "label");
			jsonString= jsonString.replaceAll("countrygeonameid", "geonameid");
			jsonString= jsonString.replaceAll("iso_alpha2", "value");
			
			response.getWriter().write(jsonString);
		}
		else if(action.equals("CUSTOM_PARLOC_SEARCH"))
		{
			// A GEOROLE other than 1 or 2 falls through both checks and writes nothing.
			Integer geoRole = request.getRequiredIntParam("GEOROLE");
			
			// geo role 1 = country, 2 = state
			if(geoRole.intValue() == 1)
			{
				Set<String> countryList = ZRMapRedisUtil.getCountryNames(request);
				JSONArray countrysJson = new JSONArray(countryList);
				
				response.getWriter().write(countrysJson.toString());
			}
			else if(geoRole.intValue() == 2)
			{
				// The country is optional; when it is absent, the else branch returns every state.
				String parCountryLocName = request.getParam("COUNTRYLOCNAME");
				
				if(parCountryLocName != null)
				{
					// Tries the name as an exact country first. If it yields no ID, the name is
					// searched as role 1, which can match several countries.
					String countryGeoid = ZRMapRedisUtil.getCountryGeoIDByName(parCountryLocName);
					
					if(countryGeoid != null && !countryGeoid.isEmpty())
					{
						List countriesList = new ArrayList();
						countriesList.add(countryGeoid);
						
						List stateNames = ZRMapRedisUtil.getStatesNamesListByCountries(request, countriesList);
						
						response.getWriter().write(new JSONArray(stateNames).toString());
					}
					else
					{
						List<String> countryGeoIDs = ZRMapRedisUtil.getGeoIdsByRole(parCountryLocName, 1);
						
						if(countryGeoIDs != null && !countryGeoIDs.isEmpty())
						{
							List stateNamesJson = ZRMapRedisUtil.getStatesNamesListByCountries(request, countryGeoIDs);
							
							response.getWriter().write(new JSONArray(stateNamesJson).toString());
						}
						else
						{
							// An unmatched country name raises an error instead of returning an
							// empty array.
							throw new ZDBException(ZDBGeoErrorCodes.INVALID_COUNTRY_VALUE);
						}
					}
				}
				else
				{
					List<String> states = ZRMapRedisUtil.getStatesList(request);

					response.getWriter().write(new JSONArray(states).toString());
				}
			}
		}
		
		return null;
	}
}
