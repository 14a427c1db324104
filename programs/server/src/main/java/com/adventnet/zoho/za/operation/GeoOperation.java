package com.adventnet.zoho.za.operation;

/**
 * Groups on a column that holds places (countries, states, cities, latitudes…) for map charts.
 */
public class GeoOperation extends GroupByOperation
{
	public GeoOperation(String operation)
	{
		super(operation);
	}

	public boolean isGeoCol()
	{
		return true;
	}
}
