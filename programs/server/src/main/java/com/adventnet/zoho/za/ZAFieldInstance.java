/*
 * Declares the contract for a field instance used with a ZAOperation. It has accessors for its
 * operation, view column, column metadata and display text, and for the tables and object ids it
 * draws from, plus a settable WindowFnProp. Many accessors declare throws Exception, so callers
 * must handle checked failures.
 */
package com.adventnet.zoho.za;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.rel.model.WindowFnProp;
import com.adventnet.zoho.za.rel.model.ZRTable;

import java.util.List;
import java.util.Set;

public interface ZAFieldInstance {

	public ZAOperation getZAOperation();

	public Object[] getViewCol();

	public List<Object[]> getColDetails() throws Exception;

	public List<Object[]> getColMetaList() throws Exception;

	public String getDisplayName() throws Exception;

	public boolean isStatFuncCol();

	public String getDisplayOperation(String displayField);

	public Long getId() throws Exception;

	public String getDisplayValueForLabel() throws Exception;

	public int getFieldType() throws Exception;

	/**
	 * Overload of getViewCol that takes a table id and, unlike the no-argument form, declares
	 * throws Exception.
	 */
	public Object[] getViewCol(int tableID) throws Exception;

	public String getDisplayColName() throws Exception;

	public void setWindowFnProp(WindowFnProp fprop);

	public WindowFnProp getWindowFnProp();

	public Long getTableObjId();

	public List<ZRTable> getTablesList() throws Exception;

	public boolean isCusJoinAggFormula();

	public Integer getGeoRole(Row row) throws Exception;

	public List<Long> getTableObjIdList();

	public boolean isMeasure();

	public String getTableName() throws Exception;

	public ZDBRequest getZDBRequest();

	public String getOperation();

	public Set<Long> getColId() throws Exception;

	public Long getReferenceRowId();

	public List<Long> getProcessingTableSet() throws Exception;

	/**
	 * Declared without public but still public and abstract, as every interface method is by
	 * default.
	 */
	boolean isExprCol();

}
