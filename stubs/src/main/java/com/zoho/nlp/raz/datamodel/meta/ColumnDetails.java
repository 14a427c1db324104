// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.meta;

import com.zoho.nlp.finder.dbmeta.ColumnType;
import java.io.Serializable;

/** A column of the data model, named with its table. */
public abstract class ColumnDetails implements Serializable
{
	private static final long serialVersionUID = 1L;

	public abstract Long getColumnID();

	public abstract String getColumnName();

	public abstract ColumnType getColumnType();

	public abstract NLPTable getTable();
}
