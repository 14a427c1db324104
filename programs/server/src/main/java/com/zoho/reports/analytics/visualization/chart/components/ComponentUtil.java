package com.zoho.reports.analytics.visualization.chart.components;

/**
 * Hands out the one ComponentFactory of the server.
 */
public class ComponentUtil
{
	private static final ComponentFactory FACTORY = new ComponentFactory();

	public static ComponentFactory getFactoryInstance()
	{
		return FACTORY;
	}
}
