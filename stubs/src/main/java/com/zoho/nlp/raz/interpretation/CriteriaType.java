// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.interpretation;

public enum CriteriaType
{
	ABS_MONTH, ABS_QUARTER, ABS_WEEK, DATE, DATE_TIME, DAY, FULLDATE, HOUR, INDIVIDUAL_VALUES, MONTH, QUARTER, RANGE, RANKING, RANKING_PCT, WEEK, WEEKDAY, YEAR
}
