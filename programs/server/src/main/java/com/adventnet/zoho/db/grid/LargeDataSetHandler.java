package com.adventnet.zoho.db.grid;

import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TableDatasetModel;

import java.sql.ResultSet;
import java.util.List;

/**
 * Streams a query's rows into a TableDatasetModel in batches of up to MAX_SIZE rows and hands each
 * batch to a DataSetIterator. Construction registers this handler on the model.
 */
public class LargeDataSetHandler implements SQLQueryAPI.ResultSetHandler {
    protected final String sql;
    protected final String dummySQL; // SQL to which a custom limit is appended in initialize
    protected final Object nameSpace;
    private static final int MAX_SIZE = 5000;
    protected TableDatasetModel tdm = null;
    protected int limit; // row limit appended to the dummy SQL in initialize
    private final String killMessage;
    private final boolean isKillable;
    
    private List<Integer> selColIndexMap = null;

    /**
     * 
     * @param tdm TableDatasetModel instance being used to stream data to the UI
     * @param sql SQL being called
     * @param nameSpace NameSpace on which the SQL is being called
     */
    public LargeDataSetHandler(TableDatasetModel tdm , String sql , Object nameSpace) {
        // The real SQL doubles as the dummy SQL with limit 0, so initialize runs it with " limit
        // 0".
        this(tdm, sql, nameSpace,sql,0);
    }
    
    public LargeDataSetHandler(TableDatasetModel tdm , String sql , Object nameSpace , String dummySQL, int limit) {
        this(tdm,sql,nameSpace,dummySQL,limit,false,null);
    }

    public LargeDataSetHandler(final TableDatasetModel tdm , final String sql , Object nameSpace , String dummySQL, int limit , boolean isKillable,String killMessage) {
        this.tdm=tdm;
        this.sql=sql;
        this.nameSpace = nameSpace;
        tdm.setLargeDataSetHandler(this);
        this.dummySQL=dummySQL; 
        this.limit=limit;
        this.killMessage=killMessage;
        this.isKillable=isKillable;
    }

    public void initialize() throws Exception{
        initialize(null);
    }

    public void initialize(String countSQL) throws Exception{
        /*
         * update the DataSetModel with the limited dummy SQL and populate the TableDatasetModel
         */
        String emptySQL=dummySQL;
        // Only SQL wrapped in parentheses at both ends keeps the limit inside them. With limit 10,
        // "(select a from t)" becomes "(select a from t limit 10)", while "select a from t"
        // becomes "select a from t limit 10".
        boolean containsClosingBracket=emptySQL.startsWith("(") && emptySQL.endsWith(")");
        if(containsClosingBracket) {
            //checking for parentheses and removing it
            emptySQL=emptySQL.substring(0,emptySQL.length()-1);
        }
        emptySQL+=" limit "+limit; 
        if(containsClosingBracket) {
            emptySQL+=")";
        }
        // This model-setup query uses a killable adapter with the export time cap. The streaming
        // query in iterateInBatches uses a non-killable adapter with -1.
        SQLQueryAPI.updateDataSetModel(tdm,emptySQL,countSQL,SQLQueryAPI.getAdapter(nameSpace, this.isKillable, this.killMessage, MonitorSlowQueries.CLOUD_SQL_EXPORT_MAX_TIME, LargeDataSetHandler.class.getName(),null));
    }

    /**
     * 
     * @param ite iterator called for each batch of rows
     * @throws Exception 
     */
    public void iterateInBatches(DataSetIterator ite) throws Exception {
        SQLQueryAPI.executeQueryAndStreamResult(sql, this , ite, SQLQueryAPI.getAdapter(nameSpace,false,null,-1, null,null));
    }

    @Override
    public Object handleResult(ResultSet rs , Object context) throws Exception {
        DataSetIterator ite = (DataSetIterator) context;
        ResultSetWrapper rsWrap = new ResultSetWrapper(rs,MAX_SIZE);

        // The loop runs at least once, so an empty result still calls the iterator with 0 rows.
        // Indexes restart at 0 per batch while the actual start index accumulates; for 12000 rows
        // in full batches it is 0, 5000 and 10000.
        do{
            tdm.updateModel(rsWrap);
            setIndexes(0);
            ite.iterate(tdm, 0, tdm.getRowCount());
            tdm.setActualStartIndex(tdm.getActualStartIndex()+tdm.getRowCount());
            rsWrap.reInit();
        }while(rsWrap.isNextPossible());

        // Rows reach the caller only through the iterator; nothing is returned.
        return null;
    }

    public String getKillMessage(){
        return killMessage;
    }

    /**
     * The total count is the current batch's size, not the overall total. An empty model gives an
     * end index of startIndex - 1.
     */
    public void setIndexes(long  startIndex) throws Exception {
        tdm.setStartIndex(startIndex);
        tdm.setEndIndex(startIndex+tdm.getRowCount()-1);
        tdm.setTotalRecordsCount(tdm.getRowCount());
    }

    /**
     * Null until setSelColIndex is called.
     */
    public List<Integer> getSelColIndex(){
        return selColIndexMap;
    }

    public void setSelColIndex(List<Integer> selColIndexMap){
        this.selColIndexMap = selColIndexMap;
    }
}
