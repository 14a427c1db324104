/*
 * Turns stored chart properties into JSON for the client and supplies font defaults and a helper
 * for saving instances. getZDBPropSetJSON joins each property table to ZAPropInstance through its
 * surrogate key. It writes each row under its property name and the key
 * ZDBAnalysisUtil.getVCIInstRefKey returns for the instance, tagged with the same type codes
 * PropTypeDefn lists. getDefaultPropAsJSON emits font defaults in a flat INSTID/PROPNAME form
 * instead. getSurrogateKeyAsID is the write-side counterpart: it creates one ZAPropInstance row
 * per instance key in a WritableDataObject and records its id in a map the caller owns.
 */
package com.adventnet.zoho.za.propset;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAMathUtil;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.ZDBAnalysisUtil;
import com.adventnet.zoho.za.util.JSONRespGenerator;
import com.zoho.reports.framework.conversion.EscapeUtil;

import java.awt.Font;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZDBPropSet implements ZAUIConstants {
    
    /**
     * Builds nine font defaults, each tagged with instance "DEFAULT" and type "zdbf"; the Font
     * constants come from ZAUIConstants, and array order follows the order of the put calls.
     */
    public static JSONArray getDefaultPropAsJSON() throws Exception{
        JSONArray defPropJSON = new JSONArray();
        defPropJSON.put(
        getDefFontPropDiv("chart.xAxis.labelFont",TITLE_FONT,"zdbf")
        );  
        defPropJSON.put(
          getDefFontPropDiv("chart.yAxis.labelFont",TITLE_FONT,"zdbf")
        );  
        defPropJSON.put(
          getDefFontPropDiv("chart.dataLabelFont",DEFAULT_FONT,"zdbf")
        );         
        defPropJSON.put(           
          getDefFontPropDiv("chart.xAxis.tickFont",AXIS_BOLD_FONT,"zdbf")
        );          
        defPropJSON.put(  
          getDefFontPropDiv("chart.yAxis.tickFont",AXIS_BOLD_FONT,"zdbf")
        );
        defPropJSON.put(
          getDefFontPropDiv("funnel.conversion.font",CONVERSION_LABEL_FONT,"zdbf")
        );
        defPropJSON.put(
          getDefFontPropDiv("legend.title.font",LEG_TITLE_FONT,"zdbf")
        );
        defPropJSON.put(
          getDefFontPropDiv("legend.value.font",LEG_VALUE_FONT,"zdbf")
        );
        defPropJSON.put(
          getDefFontPropDiv("ring.total.font",DEFAULT_FONT,"zdbf")
        );
        return defPropJSON;
    }
    
    /**
     * The size is the integer point size from getSize and the style comes from getFontStyleStr;
     * propType is copied as given.
     */
    public static JSONObject getDefFontPropDiv(String propName,Font fontObj,String propType) throws Exception {
            JSONObject json = new JSONObject();
            json.put("INSTID", "DEFAULT");
            json.put("PROPNAME", propName);
            json.put("FONTNAME", fontObj.getName());
            json.put("FONTSIZE", fontObj.getSize());  
            json.put("FONTSTYLE", getFontStyleStr(fontObj));
            json.put("PROPTYPE", propType);
            return json;
    }
    /**
     * A null value gives an empty string, so callers can concatenate attributes without checks.
     * Otherwise the result is a leading space, the name, an equals sign and the HTML-escaped value
     * in double quotes.
     */
    public static String addAttr(String attrName ,Object attrValue){
        String str = "";
        if(attrValue != null){
            str += " "+attrName+"=\""+EscapeUtil.escSplCharsAsHTML(attrValue)+"\"";
        }
        return str;
    }

    public static String getFontStyleStr(Font fontObj) {
        int style = fontObj.getStyle()  ;
        String fontStyle ="plain" ;
        // Only exact styles match: a bold-italic font has style Font.BOLD | Font.ITALIC, which
        // equals neither constant, so it is reported as "plain".
        if(style == Font.BOLD){
            fontStyle = "bold";
        }else if(style == Font.ITALIC){
            fontStyle = "italic" ;
        }
        return fontStyle ;
    }    
    public static JSONObject getZDBPropSetJSON(ChartContext ctx,DataObject data,HashMap<String,String> vcInstMap) throws Exception{

        Iterator<Row> it = data.getRows("ZAPropertySet");
        Iterator<Row> propInstItr = data.getRows("ZAPropInstance");
        Iterator<Row> doublePropItr = data.getRows("ZADoubleProp");
        Iterator<Row> stringPropItr = data.getRows("ZAStringProp");
        Iterator<Row> colorPropItr = data.getRows("ZAColorProp");
        Iterator<Row> fontPropItr = data.getRows("ZAFontProp");
        Iterator<Row> multiValuePropItr = data.getRows("ZAMultiValueProp");        
        Iterator<Row> tholdInstItr = data.getRows("ZATholdInst");
        Row doublePropRow,stringPropRow,colorPropRow,fontPropRow,multiValuePropRow,tholdInstRow;
        String doubleInstID,stringInstID,colorInstID,fontInstID,userInstID,tholdInstID;
        Double  doublePropValue;
        Integer fontSize,fColor,sColor,eColor;
        String fontName,fontStyle,fontColor,startColor,endColor;
        String stringPropName,stringPropValue,doublePropName;
        String colorPropName,colorType;
        String fontPropName;
        String userPropName,userPropValue;
        String tholdPropName,operation,aot;
        Long colId,fColId;
        
        // maps the surrogate instance key to the instance name
        HashMap<Object,String> surKeyVsInstIdMap = new HashMap<Object,String>();
        // Column 1 of ZAPropInstance is the surrogate key that property rows reference, and column
        // 2 is the instance name; property rows whose key is missing from this map are skipped
        // below.
        while(propInstItr.hasNext()){
            Row propInstRow = propInstItr.next();
            surKeyVsInstIdMap.put(propInstRow.get(1), (String)propInstRow.get(2));
        }
        JSONObject propJSON = new JSONObject();
        // The inner loops share iterators created once above, so each property row is read at most
        // once across all property-set rows.
        while (it.hasNext()) {
            it.next();
           
                while(doublePropItr.hasNext()){
                    doublePropRow = doublePropItr.next();
                    doubleInstID = surKeyVsInstIdMap.get(doublePropRow.get(1));
                    if( doubleInstID != null) {
                        doublePropName = (String)doublePropRow.get(2);
                        doublePropValue = (Double) doublePropRow.get(3);
                        String value = doublePropValue.toString();
                        // Threshold and pie data-label values go through ZAMathUtil.remDecimalZero
                        // instead of Double.toString, which renders five as "5.0"; the name only
                        // has to contain either text to match.
                        if(doublePropName.contains("chart.threshold") || doublePropName.contains("chart.pie.dataItemLabel")) {
                            value = ZAMathUtil.remDecimalZero(doublePropValue);
                        }
                        String [] path = new String[]{
                             doublePropName,ZDBAnalysisUtil.getVCIInstRefKey(vcInstMap,doubleInstID)  
                        };
                        JSONRespGenerator.enterJSONObjVal(propJSON,path,"zdbd",value);
                    }
                }
                
                while(stringPropItr.hasNext()){
                    stringPropRow = stringPropItr.next();
                    stringInstID = surKeyVsInstIdMap.get(stringPropRow.get(1));
                    if( stringInstID != null) {
                        stringPropName = (String)stringPropRow.get(2);
                        stringPropValue = (String) stringPropRow.get(3);
                        String [] path = new String[]{
                             stringPropName,ZDBAnalysisUtil.getVCIInstRefKey(vcInstMap,stringInstID)  
                        };
                        JSONRespGenerator.enterJSONObjVal(propJSON,path,"zdbs",stringPropValue);
                        
                    }
                }
                while(colorPropItr.hasNext()){
                    colorPropRow = colorPropItr.next();
                    colorInstID = surKeyVsInstIdMap.get(colorPropRow.get(1));
                    if(colorInstID != null) {
                        colorPropName = (String)colorPropRow.get(2);
                        colorType = (String) colorPropRow.get(3);            
                        sColor = (Integer) colorPropRow.get(4);
                        // Colors are sent as decimal integer strings, so 16711680 stays "16711680"
                        // rather than a hex code; the array order is type, start, end.
                        startColor = sColor.toString();
                        eColor = (Integer) colorPropRow.get(5);
                        endColor = eColor.toString();
                        JSONArray clrJSON = new JSONArray();
                        clrJSON.put(colorType);
                        clrJSON.put(startColor);
                        clrJSON.put(endColor);
                        String [] path = new String[]{
                             colorPropName,ZDBAnalysisUtil.getVCIInstRefKey(vcInstMap,colorInstID)  
                        };
                        JSONRespGenerator.enterJSONObjVal(propJSON,path,"zdbc",clrJSON);  
                    }
                }
                while(fontPropItr.hasNext()){
                    fontPropRow = fontPropItr.next();
                    fontInstID = surKeyVsInstIdMap.get(fontPropRow.get(1));
                    if(fontInstID != null) {
                        fontPropName = (String)fontPropRow.get(2);
                        fontName = (String) fontPropRow.get(3);
                        fontSize = (Integer) fontPropRow.get(4);
                        fontStyle = (String)fontPropRow.get(5);
                        fColor = (Integer) fontPropRow.get(6);
                        fontColor = fColor.toString();
                        // The element order name, size, style, color matches the fn, fs, fsl, clr
                        // names PropTypeDefn gives the client.
                        JSONArray fontJSON = new JSONArray();
                        fontJSON.put(fontName);
                        fontJSON.put(fontSize);
                        fontJSON.put(fontStyle);
                        fontJSON.put(fontColor);
                        JSONRespGenerator.enterJSONObjVal(propJSON,new String[]{
                            fontPropName,ZDBAnalysisUtil.getVCIInstRefKey(vcInstMap,fontInstID)  
                        },"zdbf",fontJSON);
                    }
                }
                while(multiValuePropItr.hasNext()){
                    multiValuePropRow = multiValuePropItr.next();
                    // Multi-value rows keep the instance key in column 2, the value in 3 and the
                    // name in 4, unlike the other tables.
                    userInstID = surKeyVsInstIdMap.get(multiValuePropRow.get(2));
                    if(userInstID != null) {
                        userPropName = (String) multiValuePropRow.get(4);
                        userPropValue =  (String) multiValuePropRow.get(3);   
                        // The literal value "Unknown" is sent to the client as "--NULL--".
                        userPropValue = userPropValue.equals("Unknown") ? "--NULL--" : userPropValue;
                        JSONObject curJSON = JSONRespGenerator.getCurrentJSONObj(propJSON,new String[]{
                             userPropName,ZDBAnalysisUtil.getVCIInstRefKey(vcInstMap,userInstID)  
                        });
                        JSONArray multiValArr;
                        // Values for the same name and instance accumulate in one "zdbm" array in
                        // row order instead of replacing each other.
                        if(curJSON.has("zdbm")){
                            multiValArr = curJSON.getJSONArray("zdbm");
                            multiValArr.put(userPropValue);
                        }else{
                            multiValArr = new JSONArray();
                            multiValArr.put(userPropValue);
                            curJSON.put("zdbm",multiValArr);
                        }    
                    }
                }
                
                while(tholdInstItr.hasNext()){
                    tholdInstRow = tholdInstItr.next();
                    tholdInstID = surKeyVsInstIdMap.get(tholdInstRow.get(1));
                    if(tholdInstID != null) { 
                        tholdPropName = (String)tholdInstRow.get(2);
                        colId = (Long)tholdInstRow.get(3);
                        fColId = (Long)tholdInstRow.get(4);
                        operation = (String)tholdInstRow.get(5);
                        aot =(String)tholdInstRow.get(6);    
                        // Null column ids stay null in the array rather than becoming text. The
                        // order column, second column, operator, aot matches cno, fno, op, aot in
                        // PropTypeDefn.
                        String columnId = colId != null ? colId.toString() : null ;
                        String fColumnId = fColId != null ? fColId.toString() : null ;
                        JSONArray tholdJSON = new JSONArray();
                        tholdJSON.put(columnId);
                        tholdJSON.put(fColumnId);
                        tholdJSON.put(operation);
                        tholdJSON.put(aot);
                        JSONRespGenerator.enterJSONObjVal(propJSON,new String[]{
                            tholdPropName,ZDBAnalysisUtil.getVCIInstRefKey(vcInstMap,tholdInstID)  
                        },"zdbt",tholdJSON);
                     
                    }
                    
                }
                
                
        }
        
        return propJSON;

    }  
    public static Object getSurrogateKeyAsID(WritableDataObject dao,String instKey,Object propSetId,HashMap<String,Object> instKeyVsIdMap) throws DataAccessException{
            // Creates a row only for an instance key not yet in the map, so repeated calls with
            // one key share a single row. With a null propSetId and an unknown key, nothing is
            // added and null is returned.
            if(instKeyVsIdMap.get(instKey) ==  null  && propSetId != null){
                Row surrogateRow = new Row("ZAPropInstance");
                surrogateRow.set(2, instKey);
                surrogateRow.set(4, "");
                surrogateRow.set(3, propSetId);
                dao.addRow(surrogateRow);
                // The map keeps the row's column 1 value, which later property rows use as their
                // instance reference; the caller must pass the same map across calls to keep one
                // row per key.
                instKeyVsIdMap.put(instKey, surrogateRow.get(1));
            }
            return instKeyVsIdMap.get(instKey);
        }  
	
}
