package com.adventnet.zoho.db.onpremise.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.BeforeClass;
import org.junit.Test;

/** The upgrade steps that run named SQL without values, each as its handler runs it, over rows of the steps' tables (the database layer and settings as the scheduled tasks have them). */
public class OPMigrationStepsTest
{
	private static final long ID = System.nanoTime() % 1000000000L;

	@BeforeClass
	public static void start() throws Exception
	{
		ScheduledRun.start();
	}

	private static void sql(String sql) throws Exception
	{
		SQLQueryAPI.execute(sql, null);
	}

	private static Object first(String sql) throws Exception
	{
		return SQLQueryAPI.getFirstValue(sql, null);
	}

	@Test
	public void anUpgradeFromBefore6400AddsTheOperationsAndGivesSmartsheetConnectorsTheirAuthMode() throws Exception
	{
		sql("DELETE FROM ZAOperations WHERE OPERATION = 'MEDIAN'");
		sql("INSERT INTO ConnectorDBInfo (CONNDBINFOID, SERVICENAME) VALUES (" + ID + ", 'smartsheet'), (" + (ID + 1) + ", 'smartsheet')");
		sql("INSERT INTO ConnOAuthInfo (CONNDBINFOID, PROPKEY, PROPVALUE) VALUES (" + ID + ", 'token', 'x')");
		OPMigrationHandler.getMigrationHandler(6300L).migrate();
		assertEquals(48L, ((Number) first("SELECT COUNT(*) FROM ZAOperations")).longValue());
		assertEquals("OAuth", first("SELECT AUTHMODE FROM ConnectorDBInfo WHERE CONNDBINFOID = " + ID));
		assertNull(first("SELECT AUTHMODE FROM ConnectorDBInfo WHERE CONNDBINFOID = " + (ID + 1)));
	}

	@Test
	public void theKeyMigrationRenamesAConnectorKeyAndKeepsItsValueEncrypted() throws Exception
	{
		sql("INSERT INTO ConnOAuthInfo (CONNDBINFOID, PROPKEY, PROPVALUE) VALUES (" + (ID + 7) + ", 'zr.sf.client.id', 'client-7')");
		OPMigrationHandler4000.getInstance().ZAOPKeys_Migration();
		assertEquals("client-7", EARUtil.decrypt(first("SELECT PROPVALUE FROM ConnOAuthInfo WHERE CONNDBINFOID = " + (ID + 7) + " AND PROPKEY = 'sf.consumer.key'")));
	}

	@Test
	public void theComboChartKindsTakeTheirNamesAndTheNewKindsAndKeysStandOnce() throws Exception
	{
		sql("UPDATE ZAComboChartType SET NAME = 'SPLINE' WHERE ID = 2");
		assertTrue(OPMigrationHandler4300.getInstance().updateAndAddComboChartMap());
		assertEquals("AREA", first("SELECT NAME FROM ZAComboChartType WHERE ID = 2"));
		assertEquals(5L, ((Number) first("SELECT COUNT(*) FROM ZAComboChartType")).longValue());
		assertEquals(1L, ((Number) first("SELECT COUNT(*) FROM ZAMultiValueKey WHERE KEYNAME = 'BUBBLEPIE'")).longValue());
	}

	@Test
	public void aGADConnectionTakesTheEmailOfItsConnectorExtension() throws Exception
	{
		sql("INSERT INTO GADConnectorExtn (CONNDBINFOID, EMAIL) VALUES (" + (ID + 11) + ", 'ads@example.com')");
		sql("INSERT INTO ZRGADConnInfo (CONNDBINFOID) VALUES (" + (ID + 11) + ")");
		OPMigrationHandler4300.getInstance().ZAM10GADMigration();
		assertEquals("ads@example.com", first("SELECT EMAIL FROM ZRGADConnInfo WHERE CONNDBINFOID = " + (ID + 11)));
	}

	@Test
	public void aDashboardLosesItsThemeRowsWithoutAKeyAndItsElementsGetExpandEnabled() throws Exception
	{
		sql("INSERT INTO ZDBDBObject (ID, NAME, TYPE, LASTCONFIGMODTIME) VALUES (" + ID + ", 'Dash', 3, 0), (" + (ID + 1) + ", 'Other', 3, 0)");
		sql("INSERT INTO ZDBDashboardCSS (DASHBOARDID, PROPKEY, PROPVALUE) VALUES (" + ID + ", 'undefined', '1'), (" + ID + ", 'background', '#fff'), (" + (ID + 1) + ", 'type', '2')");
		sql("INSERT INTO ZDBDashboardConfig (DASHBOARDID, VIEWID) VALUES (" + ID + ", " + ID + ")");
		OPMigrationHandler5100.getInstance().ZA_M92_Migration();
		assertEquals("background", first("SELECT STRING_AGG(PROPKEY, ',') FROM ZDBDashboardCSS WHERE DASHBOARDID = " + ID));
		assertTrue(((Number) first("SELECT LASTCONFIGMODTIME FROM ZDBDBObject WHERE ID = " + ID)).longValue() > 0);
		assertEquals(0L, ((Number) first("SELECT LASTCONFIGMODTIME FROM ZDBDBObject WHERE ID = " + (ID + 1))).longValue());
		assertEquals("true", first("SELECT EXPENABLE FROM ZDBDashboardConfig WHERE DASHBOARDID = " + ID));
	}

	@Test
	public void dataPrepConnectorsGetTheOwnerAndTabularViewsLoseColumnsThatAreGone() throws Exception
	{
		sql("INSERT INTO ZDBDatabase (ID, NAME, OWNER_ZUID) VALUES (" + ID + ", 'WS', 77)");
		sql("INSERT INTO ConnectorDBInfo (CONNDBINFOID, DBID, SERVICENAME) VALUES (" + (ID + 2) + ", " + ID + ", 'dataprep')");
		sql("INSERT INTO ZDBDBObject (ID, NAME, TYPE) VALUES (" + (ID + 2) + ", 'TV', 1)");
		sql("INSERT INTO ZDBColumn (ID, PARENTVIEWID) VALUES (" + ID + ", " + ID + ")");
		sql("INSERT INTO ZDBViewColumn (VIEWID, COLUMNID) VALUES (" + (ID + 2) + ", " + ID + "), (" + (ID + 2) + ", " + (ID + 1) + ")");
		OPMigrationHandler5050.getInstance().ZA_M84Migration();
		OPMigrationHandler5050.getInstance().ZA_M87Migration();
		assertEquals(77L, ((Number) first("SELECT ZUID FROM ConnectorDBInfo WHERE CONNDBINFOID = " + (ID + 2))).longValue());
		assertEquals(String.valueOf(ID), String.valueOf(first("SELECT STRING_AGG(CAST(COLUMNID AS TEXT), ',') FROM ZDBViewColumn WHERE VIEWID = " + (ID + 2))));
		assertTrue(((Number) first("SELECT LASTCONFIGMODTIME FROM ZDBDBObject WHERE ID = " + (ID + 2))).longValue() > 0);
	}

	@Test
	public void aVariableWithTheAllValueIsOfTheAllValuesTypeAndEveryVariableIsRecordedInTheNewModel() throws Exception
	{
		sql("INSERT INTO ZRVariables (VARID, DBID, VARNAME) VALUES (" + ID + ", " + ID + ", 'Region'), (" + (ID + 1) + ", " + ID + ", 'Team')");
		sql("INSERT INTO ZRVariableValues (VARID, VALUE) VALUES (" + ID + ", '__All__Value'), (" + (ID + 1) + ", 'East')");
		OPMigrationHandler4500.getInstance().zdbVariableNewModelMigration();
		assertEquals("2,1", first("SELECT STRING_AGG(CAST(VARIABLETYPE AS TEXT), ',' ORDER BY VARID) FROM ZRVariables WHERE DBID = " + ID));
		assertEquals(2L, ((Number) first("SELECT COUNT(*) FROM ZRUserVariable WHERE DBID = " + ID)).longValue());
	}

	@Test
	public void itomColumnsGetTheirFieldNamesAndPercentageValuesTheirLabel() throws Exception
	{
		sql("INSERT INTO ConnectorDBInfo (CONNDBINFOID, SERVICENAME) VALUES (" + (ID + 3) + ", 'opm')");
		sql("INSERT INTO ConnectorModuleInfo (CONNDBINFOID, OBJID) VALUES (" + (ID + 3) + ", " + (ID + 3) + ")");
		sql("INSERT INTO ZDBColumn (ID, PARENTVIEWID) VALUES (" + (ID + 3) + ", " + (ID + 3) + ")");
		sql("INSERT INTO ColumnDetails (COLUMN_ID, DISPLAY_NAME) VALUES (" + (ID + 3) + ", 'Average Value')");
		sql("INSERT INTO ZAWidgetConfig (VIEWID, POSITION, POSITIONKEY, VALUE) VALUES (" + ID + ", 'opr1', 'OPERATION', 'PERCENTOFPREV'), (" + ID + ", 'opr1', 'LABEL', 'Difference'), (" + ID + ", 'opr2', 'OPERATION', 'DIFFOFPREV'), (" + ID + ", 'opr2', 'LABEL', 'Difference')");
		OPMigrationHandler4440.getInstance().itomConnColDetailsMigration();
		OPMigrationHandler6000.getInstance().ZA_M166_CatchupMigration();
		assertEquals("Average Value", first("SELECT FIELDNAME FROM ConnColDetails WHERE COLUMNID = " + (ID + 3)));
		assertEquals("% of Difference,Difference", first("SELECT STRING_AGG(VALUE, ',' ORDER BY POSITION) FROM ZAWidgetConfig WHERE VIEWID = " + ID + " AND POSITIONKEY = 'LABEL'"));
	}

	@Test
	public void anOPMConnectionGetsEveryDefaultModuleSelectedInPlaceOfItsOldSelection() throws Exception
	{
		sql("INSERT INTO OPMDBInfo (CONNDBINFOID, BUILDNUMBER) VALUES (" + (ID + 10) + ", 12000)");
		sql("INSERT INTO ConnSelModules (CONNDBINFOID, MODULEIDENTIFIER) VALUES (" + (ID + 10) + ", 'OPM Alarms')");
		OPMigrationHandler4590.getInstance().opmDefaultModulesMigration();
		assertEquals(7L, ((Number) first("SELECT COUNT(*) FROM ConnSelModules WHERE CONNDBINFOID = " + (ID + 10))).longValue());
	}

	@Test
	public void theImportedJiraProjectsOfOneConnectionKeepDistinctIds() throws Exception
	{
		sql("INSERT INTO JiraImportedProjIds (ID, CONNDBINFOID) VALUES (" + ID + ", " + ID + "), (" + (ID + 1) + ", " + ID + ")");
		OPMigrationHandler4650.getInstance().ZA_M74_Migration();
		assertEquals(2L, ((Number) first("SELECT COUNT(DISTINCT ID) FROM JiraImportedProjIds WHERE CONNDBINFOID = " + ID)).longValue());
	}

	@Test
	public void anUpgradeTo6000GivesALiveConnectionItsWorkspacesPropsAndTableNames() throws Exception
	{
		long db = ID + 5, conn = ID + 6;
		sql("INSERT INTO ZDBDatabase (ID, NAME, STATUS, ZSOID, CREATEDBYSERVICE) VALUES (" + db + ", 'Live', 1, 1, 'zdbintegremotedb')");
		sql("INSERT INTO ZADCConnection (ID, DBID, ISLIVECONNECTION) VALUES (" + conn + ", " + db + ", true)");
		sql("INSERT INTO ZDBDataBaseProps (DBID, PROPKEY, PROPVALUE) VALUES (" + db + ", 'ANALYTICSQUERYTIMEOUT', '30')");
		sql("INSERT INTO ZDBDBObject (ID, NAME, TYPE, DBID) VALUES (" + db + ", 'Orders', 0, " + db + ")");
		sql("INSERT INTO ZDBTable (ID, OBJID) VALUES (" + db + ", " + db + ")");
		sql("INSERT INTO TableDetails (TABLE_ID, TABLE_NAME) VALUES (" + db + ", 'orders_" + db + "')");
		OPMigrationHandler6000.getInstance().ZA_M166_CatchupMigration();
		assertEquals("30", first("SELECT PROPVALUE FROM ZADCConnectionProps WHERE CONNID = " + conn + " AND PROPKEY = 'ANALYTICSQUERYTIMEOUT'"));
		assertEquals("orders_" + conn, first("SELECT TABLE_NAME FROM TableDetails WHERE TABLE_ID = " + db));
	}

	@Test
	public void aViewModeFilterWithoutAUsableWidthLosesIt() throws Exception
	{
		sql("INSERT INTO ZAVMFilters (VIEWID, WIDTH) VALUES (" + ID + ", 0), (" + ID + ", 120)");
		OPMigrationHandler5000.getInstance().ZA_M76_Migration();
		assertEquals("120", first("SELECT STRING_AGG(CAST(WIDTH AS TEXT), ',') FROM ZAVMFilters WHERE VIEWID = " + ID));
	}

	@Test
	public void aLiveBigQueryConnectionWithoutADatabaseLeavesTheNextOneItsLocation() throws Exception
	{
		sql("INSERT INTO ZRCloudDBDataSource (CONNECTIONID, SERVICENAME, CONNTYPE, DBID) VALUES (" + (ID + 8) + ", '11', 1, NULL), (" + (ID + 9) + ", '11', 1, " + (ID + 9) + ")");
		sql("INSERT INTO ZDBDataBaseProps (DBID, PROPKEY, PROPVALUE) VALUES (" + (ID + 9) + ", 'GBQLOCATION', 'EU')");
		OPMigrationHandler6400.postDataMigration();
		assertEquals("EU", EARUtil.decrypt(first("SELECT ENCRYPTED_DATALOCATION FROM ZRCloudDBDataSource WHERE CONNECTIONID = " + (ID + 9))));
	}
}
