package com.zoho.reports.connector;

import com.zoho.reports.framework.query.SQLQueryAPI;

/**
 * The steps of a stage history, each one statement on the report's tables: the first time of each
 * deal, the rows of the deals touched by the import, each stage's duration (time to the next
 * stage) and velocity (time since the deal's first stage), in milliseconds, and the results
 * written back. A row of the working table remembers the table row it came from (ZR_ROWID).
 */
public class StageHistory
{
	private static String q(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private static void run(String name, Object[][] values) throws Exception
	{
		SQLQueryAPI.execute(SQLQueryAPI.getSQLString(name, values), null);
	}

	/** Each deal of the table or of the import with the first time it was modified. */
	public static void doCreateAndLoadPotentialMinDateTable(String minTable, String potIdType, String potIdMinCol, String modTimeMinCol, String potIdCol, String modTimeCol, String tableName, String importTempTable, Long zuid, String modTimeType) throws Exception
	{
		run("ZRStageHistDropTable", new Object[][] {{"TABLE", q(minTable)}});
		run("ZRStageHistCreateMinTable", new Object[][] {{"TABLE", q(minTable)}, {"POTIDCOL", q(potIdMinCol)}, {"POTIDTYPE", "DATETIME".equals(potIdType) ? "TIMESTAMP" : potIdType}, {"MODCOL", q(modTimeMinCol)}, {"MODTYPE", "DATETIME".equals(modTimeType) ? "TIMESTAMP" : modTimeType}});
		run("ZRStageHistLoadMinTable", new Object[][] {{"TABLE", q(minTable)}, {"SRCPOTID", q(potIdCol)}, {"SRCMOD", q(modTimeCol)}, {"SOURCE", q(tableName)}, {"IMPORT", q(importTempTable)}});
	}

	/** The rows of the table whose deals the import touched. */
	public static void doCreateAndLoadSyncPotential(String stageTable, String tableName, String minTable, String potIdCol, String potIdMinCol, String durationCol, String modTimeCol) throws Exception
	{
		run("ZRStageHistDropTable", new Object[][] {{"TABLE", q(stageTable)}});
		run("ZRStageHistCreateStageTable", new Object[][] {{"TABLE", q(stageTable)}, {"SOURCE", q(tableName)}, {"POTIDCOL", q(potIdCol)}, {"MINTABLE", q(minTable)}, {"MINPOTID", q(potIdMinCol)}});
	}

	public static void doDurationCalc(String stageTable, String modTimeCol, String potIdCol, String durationCol) throws Exception
	{
		run("ZRStageHistDuration", new Object[][] {{"TABLE", q(stageTable)}, {"MODCOL", q(modTimeCol)}, {"POTIDCOL", q(potIdCol)}, {"DURCOL", q(durationCol)}, {"DIFF", "n.next_time - s." + q(modTimeCol)}});
	}

	/** As doDurationCalc, for times kept as dates. */
	public static void doDurationCalcDateAsDate(String stageTable, String modTimeCol, String potIdCol, String durationCol) throws Exception
	{
		run("ZRStageHistDuration", new Object[][] {{"TABLE", q(stageTable)}, {"MODCOL", q(modTimeCol)}, {"POTIDCOL", q(potIdCol)}, {"DURCOL", q(durationCol)}, {"DIFF", "CAST(EXTRACT(EPOCH FROM (n.next_time - s." + q(modTimeCol) + ")) * 1000 AS BIGINT)"}});
	}

	public static void doVelocityCalc(String stageTable, String minTable, String potIdCol, String potIdMinCol, String velocityCol, String modTimeCol, String modTimeMinCol) throws Exception
	{
		run("ZRStageHistVelocity", new Object[][] {{"TABLE", q(stageTable)}, {"MINTABLE", q(minTable)}, {"POTIDCOL", q(potIdCol)}, {"MINPOTID", q(potIdMinCol)}, {"VELCOL", q(velocityCol)}, {"DIFF", "s." + q(modTimeCol) + " - m." + q(modTimeMinCol)}});
	}

	/** As doVelocityCalc, for times kept as dates. */
	public static void doVelocityCalcDateAsDate(String stageTable, String minTable, String potIdCol, String potIdMinCol, String velocityCol, String modTimeCol, String modTimeMinCol) throws Exception
	{
		run("ZRStageHistVelocity", new Object[][] {{"TABLE", q(stageTable)}, {"MINTABLE", q(minTable)}, {"POTIDCOL", q(potIdCol)}, {"MINPOTID", q(potIdMinCol)}, {"VELCOL", q(velocityCol)}, {"DIFF", "CAST(EXTRACT(EPOCH FROM (s." + q(modTimeCol) + " - m." + q(modTimeMinCol) + ")) * 1000 AS BIGINT)"}});
	}

	/** Writes the durations and velocities back to the table's rows, and drops the working table. */
	public static void doUpdateInImportTemp(String tableName, String stageTable, String durationCol, String velocityCol) throws Exception
	{
		run("ZRStageHistWriteBack", new Object[][] {{"TABLE", q(tableName)}, {"STAGETABLE", q(stageTable)}, {"DURCOL", q(durationCol)}, {"VELCOL", q(velocityCol)}});
		run("ZRStageHistDropTable", new Object[][] {{"TABLE", q(stageTable)}});
	}
}
