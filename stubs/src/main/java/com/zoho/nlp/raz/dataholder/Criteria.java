// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.raz.datamodel.meta.MetaDataInformation;
import com.zoho.nlp.raz.interpretation.CriteriaType;
import com.zoho.nlp.raz.interpretation.Function;

/**
 * A filter of an interpreted query: the column, the kind of filter, its values and whether they
 * are kept or left out.
 */
public class Criteria extends Column
{
	private final CriteriaType criteriaType;
	private final String[] criteriaValue;
	private final boolean criteriaIncluded;

	public Criteria(MetaDataInformation metaDataInformation, Function function, CriteriaType criteriaType, String[] criteriaValue, boolean criteriaIncluded)
	{
		super(metaDataInformation, function, SortType.DEFAULT, false);
		this.criteriaType = criteriaType;
		this.criteriaValue = criteriaValue;
		this.criteriaIncluded = criteriaIncluded;
	}

	public CriteriaType getCriteriaType()
	{
		return criteriaType;
	}

	public String[] getCriteriaValue()
	{
		return criteriaValue;
	}

	public boolean isCriteriaIncluded()
	{
		return criteriaIncluded;
	}
}
