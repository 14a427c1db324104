// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.interpretation;

public enum WindowFunctionType
{
	DIFFERENCE, DIFFERENCE_PERCENTAGE, GROUP_100_PERCENTAGE, MOVING_AVERAGE, MOVING_MAXIMUM, MOVING_MINIMUM, MOVING_SUM, NORMAL, PREVIOUS_PERCENTAGE, RUNNING_TOTAL, TOTAL_PERCENTAGE
}
