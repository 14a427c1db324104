/*
 * Gathers what one parsed expression uses: the distinct function names it calls, the argument list
 * of each call, the call entries themselves and a column list. isDynamicFunction upper-cases the
 * gathered names and checks them against the aggregate names that getFunctions returns;
 * getFunctions swaps in a longer list that adds MODE when isPGBuild or isUdfEnabled is true. The
 * two static helpers walk every argument of every stored argument list. Each argument is
 * lower-cased and has its double quotes handled before it is looked up in a column details map
 * whose Object[] values hold a Long column id at index 0 and a String at index 1.
 */
package com.adventnet.zoho.db.parser;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.util.ZDBCommonMaps;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FunctionsInfo
{
    /**
     * Distinct function names kept in insertion order; the duplicate check is case-sensitive, so
     * "sum" and "SUM" are both kept.
     */
    private ArrayList<String> funcList = new ArrayList<>();
    /**
     * Holds one entry per addFunctionArg call, and each entry is one call's argument list; both
     * static helpers read every argument in it.
     */
    private ArrayList<ArrayList> funcArgs = new ArrayList<>();
    /**
     * This list is static and shared by all instances, so when getFunctions replaces it the change
     * is seen by every FunctionsInfo.
     */
    public static List functions = ZDBCommonMaps.getUnmodifiableList( new Object[]{"SUM", "AVG", "MIN", "MAX", "COUNT", "STDDEV", "VARIANCE", "VAR_POP", "VAR_SAMP", "SUMIF", "AVGIF", "COUNTIF", "STD", "STDDEV_POP", "STDDEV_SAMP", "COUNT_WB", "MEAN", "MEDIAN", "PERCENTILE", "DISTINCTCOUNT"});
    /**
     * Raw list that can hold String expressions and FunctionCalls objects side by side, depending
     * on which overload added them.
     */
    private ArrayList funCallList = new ArrayList();
    private ArrayList<String> colList = new ArrayList<>();

    public void addFunCallList(String expr)
    {
        this.funCallList.add(expr);
    }

    public void addFunCallList(FunctionCalls fn)
    {
        this.funCallList.add(fn);
    }

    public void addFunCallList(ArrayList exprList)
    {
        this.funCallList.addAll(exprList);
    }

    public ArrayList getFunCallList()
    {
        return this.funCallList;
    }

    public void addFunctionInList(String function)
    {
        if (!this.funcList.contains(function))
        {
            this.funcList.add(function);
        }
    }

    /**
     * The list given here replaces the field as it is, so the duplicate check in addFunctionInList
     * is never applied to its entries.
     */
    public void setFunctionInList(ArrayList functionsList)
    {
        this.funcList = functionsList;
    }

    public void addFunctionArg(ArrayList fnArg)
    {
        this.funcArgs.add(fnArg);
    }

    /**
     * Returns the field itself, not a copy, so any changes the caller makes show up in this
     * object.
     */
    public ArrayList getFunctionList()
    {
        return this.funcList;
    }

    public ArrayList getArgsList()
    {
        return this.funcArgs;
    }

    public void setColumnsInList(ArrayList columnsList)
    {
        this.colList = columnsList;
    }

    public ArrayList getColumnsList()
    {
        return this.colList;
    }

    /**
     * On the widened branch, each call builds a fresh list and assigns it to the shared static
     * field; otherwise the default list from the declaration is returned.
     */
    public List getFunctions()
    {
        if(ZDBGeneralUtil.isPGBuild() || ZDBGeneralUtil.isUdfEnabled())
       {
        functions =  ZDBCommonMaps.getUnmodifiableList( new Object[]{"SUM", "MEAN", "MODE", "MEDIAN", "AVG", "MIN", "MAX", "COUNT", "STDDEV",
                                                                            "STDDEV_POP", "STDDEV_SAMP", "VARIANCE", "VAR_POP", "VAR_SAMP", "SUMIF", "AVGIF", "COUNTIF", "STD", "COUNT_WB", "PERCENTILE", "DISTINCTCOUNT"});
        }

       return functions;
    }

    /**
     * Returns true at the first name found in getFunctions after upper-casing. For example,
     * ["round","avg"] gives true because "avg" becomes "AVG". An empty list gives false.
     */
    public boolean isDynamicFunction()
    {
        ArrayList<String> functionList = this.funcList;
        int len = functionList.size();
        
        if(len==0)
        {
            return false;
        }
        
        for (int i = 0; i < len; i++)
        {
            if (getFunctions().contains(functionList.get(i).toUpperCase()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Each matched column name maps to colDetails[1]. A name that appears in several argument
     * lists is stored only once, with the same value each time.
     */
    public static HashMap colNameVsColumnId(FunctionsInfo fi, HashMap colDetMap)
    {
        HashMap<String,String> colNameVsId = new HashMap<>();
        ArrayList<ArrayList> argList = fi.getArgsList();
        for( int i=0;i<argList.size();i++)
        {
            for(Object arg : argList.get(i))
            {
                // String.valueOf turns a null argument into "null". The result is lower-cased and
                // passed to removeEnclosedChars with a double quote, so the key can match the
                // lower-case keys of colDetMap.
                String colName = ZDBParseUtil.removeEnclosedChars(String.valueOf(arg).toLowerCase(),"\"");
                if(colDetMap.containsKey(colName))
                {
                    Object[] colDetails = (Object[]) colDetMap.get(colName);
                    colNameVsId.put(colName,(String)colDetails[1]);
                }
            }
        }
        return colNameVsId;
    }

     /**
      * Unlike colNameVsColumnId, this keeps duplicates: it adds one id for each matching argument
      * occurrence. It throws DERIVED_FIELD_INVALID_FORMULA when nothing matches, and also when
      * there are no arguments at all.
      */
     public static ArrayList getRefferedColumnIds(FunctionsInfo fi, HashMap colDetMap)
    {
        ArrayList<Long> refcolIds = new ArrayList<>();
        ArrayList<ArrayList> argList = fi.getArgsList();
        for(int i=0;i<argList.size();i++)
        {
            for(Object arg : argList.get(i))
            {
                String colName = ZDBParseUtil.removeEnclosedChars(String.valueOf(arg).toLowerCase(), "\"");
                if(colDetMap.containsKey(colName))
                {
                    Object[] colDetails = (Object[])colDetMap.get(colName);
                    refcolIds.add((Long)colDetails[0]);
                }
            }
        }
        if(refcolIds.isEmpty())
        {
            throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA, new Object[]{""}, null);
        }
        return refcolIds;
    }
	
	}
