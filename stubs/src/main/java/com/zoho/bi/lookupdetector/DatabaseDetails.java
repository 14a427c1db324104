// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.lookupdetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/** The description of a database that lookups are looked for in: its tables, their columns and the relations it has. */
public class DatabaseDetails
{
	/** A database: its tables by name and its relations by id. */
	public static class Database
	{
		public String databaseName;
		public HashMap<String, Table> dbTableList;
		public HashMap<String, Relation> relations;

		public Database(String databaseName, HashMap<String, Table> dbTableList, HashMap<String, Relation> relations)
		{
			this.databaseName = databaseName;
			this.dbTableList = dbTableList;
			this.relations = relations;
		}
	}

	/** A table: its columns by name and the names of the tables it is related to. */
	public static class Table
	{
		public String tableName;
		public HashMap<String, Column> tableColumns;
		public Set<String> relatedTables;

		public Table(String tableName, HashMap<String, Column> tableColumns, Set<String> relatedTables)
		{
			this.tableName = tableName;
			this.tableColumns = tableColumns;
			this.relatedTables = relatedTables;
		}
	}

	/** A column: its base type (STRING, NUMBER or OTHER), its constraint ("Unique" when its values are) and the ids of the relations it is in. */
	public static class Column
	{
		public String columnName;
		public String dataType;
		public String constraint;
		public ArrayList<String> relatedIds;

		public Column(String columnName, String dataType, String constraint, ArrayList<String> relatedIds)
		{
			this.columnName = columnName;
			this.dataType = dataType;
			this.constraint = constraint;
			this.relatedIds = relatedIds;
		}
	}

	/** A relation from a column of the source table to a column of the target table. */
	public static class Relation
	{
		public enum Cardinality
		{
			ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE
		}

		public String sourceTable;
		public String sourceColumn;
		public String targetTable;
		public String targetColumn;
		public Cardinality relCard;
	}
}
