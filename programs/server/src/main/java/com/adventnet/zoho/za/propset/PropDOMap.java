/*
 * Loads the property rows of a DataObject into a three-level map: property name, then instance id,
 * then a type code ("zdbd", "zdbs", "zdbc", "zdbf", "zdbm", "zdbt"), then the value. The
 * constructor reads each property table once. Each put method turns one row into a value object,
 * and setPropDOMapValues inserts it. getValue and getInstMap read the result back. Because each
 * table writes its own type code, one name and instance can hold values of several types side by
 * side.
 */
package com.adventnet.zoho.za.propset;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.za.ZAUIConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PropDOMap implements ZAUIConstants {

    /**
     * Nested maps are created on first insert and never removed; a missing level means no row
     * supplied that name, instance or type.
     */
    private HashMap<String, HashMap<Object, HashMap<String, Object>>> propDOMap = new HashMap<String, HashMap<Object, HashMap<String, Object>>>();

    public PropDOMap(DataObject data) throws DataAccessException {
        Iterator<Row> doublePropItr = data.getRows("ZADoubleProp");
        Iterator<Row> stringPropItr = data.getRows("ZAStringProp");
        Iterator<Row> colorPropItr = data.getRows("ZAColorProp");
        Iterator<Row> fontPropItr = data.getRows("ZAFontProp");
        Iterator<Row> multiValuePropItr = data.getRows("ZAMultiValueProp");
        Iterator<Row> tholdInstItr = data.getRows("ZATholdInst");
        ZAMultiValueProp userPropValue = null;
        Row doublePropRow;
        while (doublePropItr.hasNext()) {
            doublePropRow = doublePropItr.next();
            putDoubleProp(doublePropRow);
        }
      Row stringPropRow ;
         while (stringPropItr.hasNext()) {
            stringPropRow = stringPropItr.next();
            putStringProp(stringPropRow);
        }
       Row colorPropRow;
          while (colorPropItr.hasNext()) {
            colorPropRow = colorPropItr.next();
            putColorProp(colorPropRow);
        }
       Row fontPropRow ;
       while (fontPropItr.hasNext()) {
            fontPropRow = fontPropItr.next();
            putFontProp(fontPropRow);
        }
        Row multiValuePropRow ;
        // All multi-value rows share one ZAMultiValueProp, created only when at least one such row
        // exists, so putMultiValueProp never receives null from this constructor.
        if(multiValuePropItr.hasNext()){
            userPropValue = new ZAMultiValueProp();
        }
        while (multiValuePropItr.hasNext()) {
            multiValuePropRow = multiValuePropItr.next();
            putMultiValueProp(multiValuePropRow,userPropValue);
        }
        Row tholdInstRow;
        while (tholdInstItr.hasNext()) {
            tholdInstRow = tholdInstItr.next();
            putTholdProp(tholdInstRow);
        }
    }
    
    /**
     * These tables hold the instance id in column 1, the property name in 2 and the value from
     * column 3 onward; a later row with the same name and instance replaces an earlier one.
     */
    private void putDoubleProp(Row r) {
        Object doubleInstID = r.get(1);
        String doublePropName = (String) r.get(2);
        Double doublePropValue = (Double) r.get(3);
        setPropDOMapValues(doublePropName, doubleInstID, "zdbd", doublePropValue);
    }
   private void putStringProp(Row r) {
        Object stringInstID = r.get(1);
        String stringPropName = (String) r.get(2);
        String stringPropValue = (String) r.get(3);
        setPropDOMapValues(stringPropName, stringInstID, "zdbs", stringPropValue);
    }
    private void putColorProp(Row r) {
        Object colorInstID = r.get(1);
        String colorPropName = (String) r.get(2);
        String colorType = (String) r.get(3);            
        // The ZAColorProp constructor turns these integer colors into java.awt.Color objects.
        Integer sColor = (Integer) r.get(4);
        Integer eColor = (Integer) r.get(5);
        ZAColorProp colorPropValue = new ZAColorProp(colorPropName,colorType,sColor,eColor);
        setPropDOMapValues(colorPropName, colorInstID,  "zdbc", colorPropValue);    
    }
    
    private void putFontProp(Row r ) {
        Object fontInstID = r.get(1);
        String fontPropName = (String) r.get(2);
        String fontName = (String) r.get(3);
        Integer fontSize = (Integer) r.get(4);
        String fontStyle = (String) r.get(5);
        Integer fColor = (Integer) r.get(6);
        ZAFontProp fontPropValue = new ZAFontProp(fontPropName,fontName,fontStyle,fontSize,fColor);
        setPropDOMapValues(fontPropName, fontInstID,  "zdbf", fontPropValue);            
    }
    
    private void putTholdProp(Row row){
        Object tholdInstID = row.get(1);
        String tholdPropName = (String) row.get(2);
        // Threshold rows carry a column id in 3, a second column id in 4, the operator in 5 and
        // the aot value in 6.
        String aot = (String) row.get(6);
        String oper = (String) row.get(5);
        Long colId = (Long) row.get(3);
        Long fColId = (Long) row.get(4);
        ZATholdProp tholdPropValue = new ZATholdProp(tholdPropName,  oper, aot, colId,fColId);
        setPropDOMapValues(tholdPropName, tholdInstID,  "zdbt", tholdPropValue);            
    }
    
    private void putMultiValueProp(Row r,ZAMultiValueProp userPropValue ) {
        
        // Multi-value rows use a different layout: instance id in column 2, value in 3, name in 4.
        // The map stores whatever list addProp returns for this name and value.
        Object userInstID = r.get(2);
        String userPropName = (String) r.get(4);
        String propValue =  (String) r.get(3);            
        List<String> multiPropVal =  userPropValue.addProp(userPropName, propValue);
        setPropDOMapValues(userPropName, userInstID,  "zdbm", multiPropVal);
        
    }
    
    /**
     * Returns null when the name is unknown, when instanceId is null, when the instance has no
     * entry, or when that type was never set. Example: after setPropDOMapValues("w", 5L, "zdbd",
     * 2.0), getValue("w", 5L, "zdbd") gives 2.0 and getValue("w", 5L, "zdbs") gives null.
     */
    public Object getValue(String name, Object instanceId, String propType) {
        Object propValue;
        HashMap<Object, HashMap<String, Object>> instMap = this.getInstMap(name);
        if (instMap != null) {
            if (instanceId == null) {
                return null;
            }
            HashMap<String, Object> typeMap = instMap.get(instanceId);
            if (typeMap != null) {
                propValue = typeMap.get(propType);
                return propValue;
            }
        }
        return null;
    }
    
    public HashMap<Object, HashMap<String, Object>> getInstMap(String name) {
        return propDOMap.get(name);
    }

    /**
     * A null instId yields null even if an entry is stored under the null key, so
     * setPropDOMapValues then builds a fresh type map and replaces that entry.
     */
    private HashMap<String, Object> getTypeMap(HashMap<Object, HashMap<String, Object>> instMap, Object instId) {
        if (instId != null) {
            return instMap.get(instId);
        }
        return null;
    }
    /**
     * Inserts at whatever depth is missing: an unknown name gets a new instance map, an unknown
     * instance gets a new type map, and an existing type key is overwritten. Example: ("w", 5,
     * "zdbd", 2.0) followed by ("w", 5, "zdbs", "x") gives {w: {5: {zdbd: 2.0, zdbs: x}}}.
     */
    public void setPropDOMapValues(String propName, Object instId, String propType, Object propValue) {
        HashMap<Object, HashMap<String, Object>> instMap = this.getInstMap(propName);
        if (instMap != null) {
            HashMap<String, Object> typeMap = this.getTypeMap(instMap, instId);
            if (typeMap != null) {
                typeMap.put(propType, propValue);
            } else {
                HashMap<String, Object> newTypeMap = new HashMap<String, Object>();
                newTypeMap.put(propType, propValue);
                instMap.put(instId, newTypeMap);
            }
        } else {
            HashMap<String, Object> newTypeMap = new HashMap<String, Object>();
            newTypeMap.put(propType, propValue);
            HashMap<Object, HashMap<String, Object>> newInstMap = new HashMap<Object, HashMap<String, Object>>();
            newInstMap.put(instId, newTypeMap);
            propDOMap.put(propName, newInstMap);
        }
    }
    public Iterator<String> getPropNameItr(){
        // Walks the live key set in HashMap order, which is unspecified.
        return propDOMap.keySet().iterator();
    }
}
