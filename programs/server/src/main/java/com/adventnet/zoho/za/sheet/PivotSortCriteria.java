/*
 * Turns one pivot sort criterion into sort settings: it finds the positions matching key and
 * records either a value-column sort position or, for each position, the tokenized original form
 * of val. With no match it sets discontinue and stops.
 */
package com.adventnet.zoho.za.sheet;

import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.operation.ZAOperation;

public class PivotSortCriteria extends PivotCriteriaHandler {

    PivotSortCriteria(String key, ChartContext ctx){
        super(key,ctx);
    }

     @Override
    void handleCriteria() throws Exception{
    	int [] idxs = PivotUtil.getCriteriaMatchPos(key,ctx);
    			if(idxs==null){
         		discontinue = true;
         	    return;
         	   }

    			int j;
    			for( j=0;j<idxs.length;j++ ){
    			   // With several matches, the last position ends up in valPos.
    			   if(val.startsWith("-V-")){
    			   valPos = idxs[j];
    			    showValueAsSorted = PivotUtil.getCrContainsCustOpr(key, ctx);
    			   }
    			   else{
    			     if(val.contains("&hyp;")){
    			       val = val.replace("&hyp;", "-");
    			       }

    			     ZAOperation opInst = ctx.getZAOperation(idxs[j]);
    			   String origVal = opInst.getOrigValFromString(val,opInst.getOpCode()).toString();
    			   valMap.put(idxs[j],PivotUtil.getTokenizedKey(origVal));
    			   }
    	 	   }
         }

     }
