package com.adventnet.zoho.za.operation;

/**
 * The SQL that gives the week of a date as year * 100 + week, for weeks that start on any day and
 * years that start in any month. A week belongs to the year that holds at least four of its days
 * (the fourth day of the week decides); its number counts the weeks from the year's first day. A
 * fiscal year is named by the year it ends in.
 */
public class FiscalWeekYearQueryGenrator
{
	private final int weekStartDay;
	private final int startMonth;
	private final String dateCol;

	/** weekStartDay 1 (Sunday) to 7 (Saturday); startMonth 1 to 12; dateCol a SQL date. */
	public FiscalWeekYearQueryGenrator(int weekStartDay, int startMonth, String dateCol)
	{
		this.weekStartDay = weekStartDay;
		this.startMonth = startMonth;
		this.dateCol = dateCol;
	}

	public String getAbsoluteQuery()
	{
		// the fourth day of the date's week
		String day4 = "date_add(date(" + dateCol + "), INTERVAL (3-((DAYOFWEEK(" + dateCol + ")-" + weekStartDay + "+7)%7)) DAY)";
		String startYear = "(YEAR(" + day4 + ")-if(MONTH(" + day4 + ")<" + startMonth + ",1,0))";
		String yearStart = "STR_TO_DATE(concat(" + startYear + ",'-'," + startMonth + ",'-01'),'%Y-%m-%d')";
		String yearName = "(" + startYear + "+" + (startMonth > 1 ? 1 : 0) + ")";
		return "(" + yearName + "*100+FLOOR(DATEDIFF(" + day4 + "," + yearStart + ")/7)+1)";
	}
}
