// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.mapper;

import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.querydetails.QDEntityType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Helpers for mapped report queries. */
public final class RAZMapperUtil
{
	private RAZMapperUtil()
	{
	}

	/** The entities of the combination by the part they play, in their order; a part no entity plays has no entry. */
	public static Map<QDEntityType, List<RAZEntityInfo>> getEntityTypeVSEntityInfo(MapperCombination combination)
	{
		Map<QDEntityType, List<RAZEntityInfo>> byType = new LinkedHashMap<>();
		for (EntityInfo entityInfo : combination.getEntityInfos())
		{
			byType.computeIfAbsent(entityInfo.getQdEntityType(), k -> new ArrayList<>()).add((RAZEntityInfo) entityInfo);
		}
		return byType;
	}
}
