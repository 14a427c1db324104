// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.raz.interpretation;

import java.util.Locale;

/**
 * Names of the interpretation's enums as the report API writes them.
 */
public class InterpretationUtil
{
	/** The report type and chart type of a visualization: PIVOT gives {"pivot", null}, CHART__BAR {"chart", "bar"}. */
	public static String[] getVisualizationTypeInString(VisualizationType type)
	{
		String[] parts = new String[2];
		if (type == null || type == VisualizationType.UNKNOWN)
		{
			return parts;
		}
		String[] split = type.name().toLowerCase(Locale.ENGLISH).split("__", 2);
		parts[0] = split[0];
		if (split.length > 1)
		{
			parts[1] = split[1];
		}
		return parts;
	}

	/** The filter type in lower case (INDIVIDUAL_VALUES gives "individual_values"); null for null. */
	public static String getCriteriaTypeInString(CriteriaType type)
	{
		return type == null ? null : type.name().toLowerCase(Locale.ENGLISH);
	}
}
