// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.raz.narrationEngine.dataHolder;

import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.SortType;

/**
 * A dimension as placed in the report made for it: whether it is a formula column and the sort the report applies.
 */
public class DimensionChartInfoHolder extends Dimension
{
	private final Boolean formulaColumn;
	private SortType sortTypeApplied;

	public DimensionChartInfoHolder(Dimension column, Boolean formulaColumn)
	{
		super(column.getMetaDataInformation(), column.getFunction(), column.getSortType(), column.isTableAlone());
		this.formulaColumn = formulaColumn;
	}

	public Boolean isFormulaColumn()
	{
		return formulaColumn;
	}

	public SortType getSortTypeApplied()
	{
		return sortTypeApplied;
	}

	public void setSortTypeApplied(SortType sortTypeApplied)
	{
		this.sortTypeApplied = sortTypeApplied;
	}
}
