// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.raz.narrationEngine.dataHolder;

import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.interpretation.VisualizationType;

/**
 * An interpretation with the visualization the report engine applied and its columns in report order.
 */
public class RAZQueryWithChartInfo extends RAZQuery
{
	private VisualizationType visualizationTypeAppliedInGraphEngine;

	public RAZQueryWithChartInfo(RAZQuery query)
	{
		super(query.getDimensions(), query.getMeasures(), query.getCriteria(), query.getVisualizationType(), query.getInterpretedQuery());
	}

	public VisualizationType getVisualizationTypeAppliedInGraphEngine()
	{
		return visualizationTypeAppliedInGraphEngine;
	}

	public void setVisualizationTypeAppliedInGraphEngine(VisualizationType type)
	{
		this.visualizationTypeAppliedInGraphEngine = type;
	}

	/** Replaces the dimensions by the given ones, in report order. */
	public void addDimensionsWithChartInfo(Dimension[] dimensions)
	{
		this.dimensions = dimensions;
	}

	/** Replaces the measures by the given ones, in report order. */
	public void addMeasuresWithChartInfo(Measure[] measures)
	{
		this.measures = measures;
	}
}
