package com.adventnet.zoho.za.rel.model;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.rel.model.internal.TableComparator;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A criteria written with the display names of tables and columns ("Sales"."Region" = 'East'),
 * as a share or a report keeps it, resolved against the database's tables: the tables and columns
 * it names and its text with their own names.
 */
public class CriteriaConfig
{
    /** A quoted table name, a dot and a quoted column name; double quotes or backticks. */
    static final Pattern REF = Pattern.compile("([\"`])((?:(?!\\1).)+)\\1\\s*\\.\\s*([\"`])((?:(?!\\3).)+)\\3");

    private final String criteria;
    private final ZRGraphModel graphModel;
    /** Per reference in the text: its start, end, table name and column name (null when not known). */
    private final List<Object[]> refs = new ArrayList<Object[]>();
    private final Set<Long> columnIds = new LinkedHashSet<Long>();

    /** The criteria of a view, against the tables of the view's database. */
    public CriteriaConfig(String criteria, Long objId, ZDBRequest req) throws Exception
    {
        this(criteria, ZDBCacheAPI.getConfig(objId, req).getGraphModel(req), req);
    }

    public CriteriaConfig(String criteria, ZRGraphModel graphModel, ZDBRequest req) throws Exception
    {
        this.criteria = criteria;
        this.graphModel = graphModel;
        Matcher m = REF.matcher(criteria);
        while (m.find())
        {
            Object[] tabDet = graphModel.getTabDetByDispName(m.group(2));
            if (tabDet == null)
            {
                tabDet = graphModel.getTabDetByName(m.group(2));
            }
            Object[] col = null;
            if (tabDet != null)
            {
                ViewConfig vc = ZDBCacheAPI.getConfig((Long) tabDet[3], req);
                col = vc.allViewColLCaseDispNameMap.get(m.group(4).toLowerCase());
                col = col == null ? vc.viewColNameMap.get(m.group(4)) : col;
            }
            if (col != null)
            {
                columnIds.add((Long) col[0]);
            }
            refs.add(new Object[] {m.start(), m.end(), tabDet == null ? null : tabDet[0], col == null ? null : col[1]});
        }
    }

    /** The tables named, the one that looks up to the others first. */
    public List<String> getSortedTableNameList()
    {
        Set<String> names = new LinkedHashSet<String>();
        for (Object[] ref : refs)
        {
            if (ref[2] != null)
            {
                names.add((String) ref[2]);
            }
        }
        List<ZRTable> tables = new ArrayList<ZRTable>();
        for (String name : names)
        {
            tables.add(new ZRTable(name));
        }
        Collections.sort(tables, new TableComparator(graphModel));
        List<String> sorted = new ArrayList<String>();
        for (ZRTable t : tables)
        {
            sorted.add(t.getTableName());
        }
        return sorted;
    }

    /** The ids of the columns named. */
    public Set<Long> getColumnIds()
    {
        return columnIds;
    }

    /** The criteria with the tables' and columns' own names. */
    public String getDBCriteria()
    {
        return rewrite(null);
    }

    /** The criteria as a WHERE condition on the tables' aliases (by table name); null when a table it names has none. */
    public String getWhereSQL(Map<String, String> tableAliasMap)
    {
        for (Object[] ref : refs)
        {
            if (ref[2] == null || !tableAliasMap.containsKey(ref[2]))
            {
                return null;
            }
        }
        return rewrite(tableAliasMap);
    }

    private String rewrite(Map<String, String> aliases)
    {
        StringBuilder sb = new StringBuilder();
        int last = 0;
        for (Object[] ref : refs)
        {
            int start = (Integer) ref[0];
            sb.append(criteria, last, start);
            if (ref[2] == null || ref[3] == null)
            {
                sb.append(criteria, start, (Integer) ref[1]);
            }
            else
            {
                String table = aliases == null ? "\"" + ref[2] + "\"" : aliases.get(ref[2]);
                String column = (String) ref[3];
                sb.append(table).append('.').append(column.startsWith("\"") ? column : "\"" + column + "\""); // the name may be stored quoted
            }
            last = (Integer) ref[1];
        }
        sb.append(criteria.substring(last));
        return sb.toString();
    }
}
