// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.mapper;

/** One way to map a question's entities to columns: the entities, how far apart their tables are and how many tables they use. */
public class MapperCombination
{
	private final EntityInfo[] entityInfos;
	private final Double distance;
	private final int tableCount;

	public MapperCombination(EntityInfo[] entityInfos, Double distance, int tableCount)
	{
		this.entityInfos = entityInfos;
		this.distance = distance;
		this.tableCount = tableCount;
	}

	public EntityInfo[] getEntityInfos()
	{
		return entityInfos;
	}

	public Double getDistance()
	{
		return distance;
	}
}
