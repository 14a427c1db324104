package com.adventnet.zoho.db.common;

import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * The admin actions that load the geo database: the tables of places, zip codes or polygons from
 * an uploaded dump, and from those tables the geo data kept in Redis.
 */
public class GeoDBDumpController implements ZRGeocodingConstants {

	private static final Logger LOGGER = Logger.getLogger(GeoDBDumpController.class.getName());

	/**
	 * Replaces the rows of the geo tables that the action loads (LOADGEODBTABLES: places and the
	 * Redis dump table, LOADGEOZIPCODETABLES: zip codes, LOADGEOPOLYGONTABLES: polygons; the
	 * FORZROP forms alike) with those of the uploaded zip, one CSV file per table named after it,
	 * its first line the column names. Each table is replaced in one transaction.
	 */
	public static void loadGeodataByAction(ZDBRequest req, HttpServletResponse response, File uploadFile, String action) throws Exception {
		Set<String> tables = getTablesOfAction(action.replace("FORZROP", ""));
		StringBuilder result = new StringBuilder();
		try (ZipFile zip = new ZipFile(uploadFile)) {
			for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
				String name = new File(entry.getName()).getName();
				if (entry.isDirectory() || !name.toLowerCase().endsWith(".csv")) {
					continue;
				}
				String table = name.substring(0, name.length() - 4).toLowerCase();
				if (!tables.contains(table)) {
					result.append("Skipped ").append(name).append(": not a table of ").append(action).append('\n');
					continue;
				}
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
					result.append(table).append(": ").append(loadTable(table, reader)).append(" rows loaded\n");
				}
			}
		}
		LOGGER.log(Level.INFO, "Geo data loaded by {0}: {1}", new Object[]{action, result});
		response.setContentType("text/plain; charset=UTF-8");
		response.getWriter().print(result);
	}

	/**
	 * Loads the geo data kept in Redis from the geo tables: places (with zip codes when
	 * UPDATEZIPCODE=true), countries and their states, the places known by another name, the
	 * special countries and, with UPDATEPOLYGON=true, the polygons.
	 */
	public static void updateRedisDump(ZDBRequest req, HttpServletResponse response) throws Exception {
		StringBuilder result = new StringBuilder();
		RedisGeoAPI.updateRedisDump(result, req.getBooleanParam("UPDATEZIPCODE", false));
		RedisGeoAPI.updateCountrySateMapDet(result);
		RedisGeoAPI.updateInvalidLocByVariantToRedis(result);
		RedisGeoAPI.updateSplCountries(result);
		if (req.getBooleanParam("UPDATEPOLYGON", false)) {
			RedisGeoAPI.updatePolygonDataTORedis(result);
		}
		response.setContentType("text/plain; charset=UTF-8");
		response.getWriter().print(result);
	}

	static Set<String> getTablesOfAction(String action) {
		Set<String> tables = new HashSet<String>();
		if ("LOADGEOPOLYGONTABLES".equals(action)) {
			tables.addAll(GEOROLEVSPOLYTABLENAMEMAP.values());
			tables.addAll(GEODUMPPOLYGON_COLSLIST.keySet());
		} else {
			for (String table : GEOROLEVSTABLENAMEMAP.values()) {
				if (table.toLowerCase().contains("zipcode") == "LOADGEOZIPCODETABLES".equals(action)) {
					tables.add(table);
				}
			}
			if ("LOADGEODBTABLES".equals(action)) {
				tables.add("zrgeoredisdump");
			}
		}
		Set<String> lowerCase = new HashSet<String>();
		for (String table : tables) {
			lowerCase.add(table.toLowerCase());
		}
		return lowerCase;
	}

	/**
	 * Replaces the table's rows with the CSV's; values go in as parameters, numbers as numbers and
	 * empty values as null. Answers the number of rows loaded.
	 */
	private static int loadTable(String table, BufferedReader reader) throws Exception {
		CSVParser parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build().parse(reader);
		String[] columns = parser.getHeaderNames().toArray(new String[0]);
		for (String column : columns) {
			if (!column.matches("\\w+")) {
				throw new IllegalArgumentException("Invalid column name " + column + " in " + table);
			}
		}
		Connection conn = new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER).getConnection();
		boolean autoCommit = conn.getAutoCommit();
		try {
			conn.setAutoCommit(false);
			int[] types = new int[columns.length];
			try (Statement st = conn.createStatement()) {
				ResultSetMetaData md = st.executeQuery("SELECT " + String.join(",", columns) + " FROM " + table + " WHERE 1=0").getMetaData();
				for (int i = 0; i < columns.length; i++) {
					types[i] = md.getColumnType(i + 1);
				}
				st.executeUpdate("DELETE FROM " + table);
			}
			String marks = String.join(",", java.util.Collections.nCopies(columns.length, "?"));
			int count = 0;
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " (" + String.join(",", columns) + ") VALUES (" + marks + ")")) {
				for (CSVRecord record : parser) {
					for (int i = 0; i < columns.length; i++) {
						String value = i < record.size() ? record.get(i) : "";
						if (value.isEmpty()) {
							ps.setNull(i + 1, types[i]);
						} else if (isNumeric(types[i])) {
							ps.setBigDecimal(i + 1, new BigDecimal(value.trim()));
						} else {
							ps.setString(i + 1, value);
						}
					}
					ps.addBatch();
					if (++count % 1000 == 0) {
						ps.executeBatch();
					}
				}
				ps.executeBatch();
			}
			conn.commit();
			return count;
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			conn.setAutoCommit(autoCommit);
			conn.close();
		}
	}

	private static boolean isNumeric(int sqlType) {
		switch (sqlType) {
			case Types.BIGINT: case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
			case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
				return true;
			default:
				return false;
		}
	}
}
