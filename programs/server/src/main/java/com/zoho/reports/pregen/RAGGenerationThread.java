package com.zoho.reports.pregen;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Writes the metadata documents of the queued workspaces that an assistant retrieves from (RAG): one
 * plain text document per table, with its name, its columns and the tables it is related to, kept in
 * ZARAGMetaDocument in place of the workspace's earlier documents. The job is the workspace id.
 * Nothing in the program says more of what the documents hold; this is their plainest form, and
 * turning them into vectors is left to the assistant's service.
 */
public class RAGGenerationThread extends PregenQueueWorker
{
	static final String TABLE = "ZARAGMetaDocument";

	public RAGGenerationThread(String clusterId, long startTime, int queueType)
	{
		super(clusterId, startTime, queueType);
	}

	@Override
	protected void process(String job) throws Exception
	{
		Long dbId = Long.valueOf(job);
		ZRGraphModel graph = ZRGraphUtil.createGraphModel(dbId);
		Map<Long, Object[]> tables = ZRGraphUtil.getTableDetByTableObjId(graph);
		Map<Long, StringBuilder> columns = new LinkedHashMap<Long, StringBuilder>();
		Persistence persistence = ZDBPersistenceUtil.getPersistence();
		if (!tables.isEmpty())
		{
			Long[] tableIds = ZRGraphUtil.getTableIds(graph).toArray(new Long[0]);
			DataObject cols = persistence.get("ColumnDetails", new Criteria(new Column("ColumnDetails", "TABLE_ID"), tableIds, QueryConstants.IN));
			Iterator<Row> it = cols.getRows("ColumnDetails");
			while (it.hasNext())
			{
				Row col = it.next();
				Object name = col.get("DISPLAY_NAME") != null ? col.get("DISPLAY_NAME") : col.get("COLUMN_NAME");
				StringBuilder list = columns.computeIfAbsent(((Number) col.get("TABLE_ID")).longValue(), k -> new StringBuilder());
				list.append(list.length() > 0 ? ", " : "").append(name);
			}
		}
		persistence.delete(new Criteria(new Column(TABLE, "DBID"), dbId, QueryConstants.EQUAL));
		DataObject docs = new WritableDataObject();
		long now = System.currentTimeMillis();
		for (Map.Entry<Long, Object[]> table : tables.entrySet())
		{
			Object[] det = table.getValue();
			Long tableId = (Long) det[1];
			StringBuilder doc = new StringBuilder("Table ").append(det[2]);
			doc.append(". Columns: ").append(columns.getOrDefault(tableId, new StringBuilder()));
			StringBuilder related = new StringBuilder();
			Set<Long> relatedIds = ZRGraphUtil.getRelatedTablesId(graph, tableId);
			for (Long relatedId : relatedIds)
			{
				Object[] relatedDet = ZRGraphUtil.getTableDetByTableId(graph, relatedId);
				related.append(related.length() > 0 ? ", " : "").append(relatedDet[2]);
			}
			if (related.length() > 0)
			{
				doc.append(". Related tables: ").append(related);
			}
			Row row = new Row(TABLE);
			row.set("DBID", dbId);
			row.set("OBJID", table.getKey());
			row.set("DOCUMENT", doc.append('.').toString());
			row.set("MODIFIED_TIME", now);
			docs.addRow(row);
		}
		if (!tables.isEmpty())
		{
			persistence.add(docs);
		}
	}
}
