package com.adventnet.zoho.za.propset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Properties with several values (ZAMultiValueProp rows): the values gathered by property name. */
public class ZAMultiValueProp {
    private final HashMap<String, List<String>> values = new HashMap<String, List<String>>();

    /** Adds a value to the property and returns all its values so far. */
    public List<String> addProp(String propName, String value) {
        List<String> list = values.get(propName);
        if (list == null) {
            list = new ArrayList<String>();
            values.put(propName, list);
        }
        list.add(value);
        return list;
    }
}
