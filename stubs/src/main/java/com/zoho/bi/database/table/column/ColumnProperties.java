// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.database.table.column;

public class ColumnProperties
{
}
