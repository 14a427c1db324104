package com.zoho.reports.framework.query;

import com.adventnet.zoho.db.grid.DataSetIterator;
import com.adventnet.zoho.db.grid.LargeDataSetHandler;
import com.adventnet.zoho.db.grid.ResultSetWrapper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Rows of a query as a table model, with the paging figures of the window they belong to: start
 * and end index, page length and the total record count. A model with a large data set handler
 * holds one batch at a time and is walked batch by batch.
 */
public class TableDatasetModel extends AbstractTableModel
{
	protected List tableData = new ArrayList();
	protected List<String> columnNames = new ArrayList<>();
	protected long startIndex = 0;
	protected long endIndex = 0;
	protected long actualStartIndex = 0;
	protected int pageLength = 0;
	protected int totalRecordsCount = 0;
	private LargeDataSetHandler largeDataSetHandler;

	/** Starts the model afresh, with no rows or columns. */
	public void createInstance()
	{
		tableData = new ArrayList();
		columnNames = new ArrayList<>();
	}

	/** Replaces the rows with the rows of the result set and takes its column labels. */
	public void loadFrom(ResultSet rs) throws Exception
	{
		ResultSetMetaData meta = rs.getMetaData();
		int count = meta.getColumnCount();
		columnNames = new ArrayList<>();
		for (int i = 1; i <= count; i++)
		{
			columnNames.add(meta.getColumnLabel(i));
		}
		tableData = new ArrayList();
		while (rs.next())
		{
			tableData.add(getRowData(rs, count));
		}
	}

	/** Replaces the rows with the next batch of the wrapped result set. */
	public void updateModel(ResultSetWrapper rsWrap) throws Exception
	{
		ResultSet rs = rsWrap.getResultSet();
		int count = rs.getMetaData().getColumnCount();
		if (columnNames.isEmpty())
		{
			for (int i = 1; i <= count; i++)
			{
				columnNames.add(rs.getMetaData().getColumnLabel(i));
			}
		}
		tableData = new ArrayList();
		while (rsWrap.next())
		{
			tableData.add(getRowData(rs, count));
		}
	}

	/** The current row of the result set as a list of its values. */
	public List getRowData(ResultSet rs, int columnCount) throws Exception
	{
		List row = createRow(columnCount);
		for (int i = 1; i <= columnCount; i++)
		{
			row.add(rs.getObject(i));
		}
		return row;
	}

	public List createRow(int columnCount)
	{
		return new ArrayList(columnCount);
	}

	public void addRow(List row)
	{
		tableData.add(row);
	}

	/** Hands the rows from startIndex to endIndex to the iterator; a streamed model hands every batch of its query. */
	public void iterateInBatches(DataSetIterator ite, int startIndex, int endIndex) throws Exception
	{
		if (largeDataSetHandler != null)
		{
			largeDataSetHandler.iterateInBatches(ite);
		}
		else
		{
			ite.iterate(this, startIndex, endIndex);
		}
	}

	public void setLargeDataSetHandler(LargeDataSetHandler handler)
	{
		this.largeDataSetHandler = handler;
	}

	@Override
	public int getRowCount()
	{
		return tableData.size();
	}

	@Override
	public int getColumnCount()
	{
		if (!columnNames.isEmpty())
		{
			return columnNames.size();
		}
		return tableData.isEmpty() ? 0 : ((List) tableData.get(0)).size();
	}

	@Override
	public String getColumnName(int column)
	{
		return column < columnNames.size() ? columnNames.get(column) : super.getColumnName(column);
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		return ((List) tableData.get(row)).get(column);
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		((List) tableData.get(row)).set(column, value);
		fireTableCellUpdated(row, column);
	}

	public long getStartIndex()
	{
		return startIndex;
	}

	public void setStartIndex(long startIndex)
	{
		this.startIndex = startIndex;
	}

	public long getEndIndex()
	{
		return endIndex;
	}

	public void setEndIndex(long endIndex)
	{
		this.endIndex = endIndex;
	}

	public int getActualStartIndex()
	{
		return (int) actualStartIndex;
	}

	public void setActualStartIndex(long actualStartIndex)
	{
		this.actualStartIndex = actualStartIndex;
	}

	public int getPageLength()
	{
		return pageLength;
	}

	public void setPageLength(int pageLength)
	{
		this.pageLength = pageLength;
	}

	public int getTotalRecordsCount()
	{
		return totalRecordsCount;
	}

	public void setTotalRecordsCount(int totalRecordsCount)
	{
		this.totalRecordsCount = totalRecordsCount;
	}
}
