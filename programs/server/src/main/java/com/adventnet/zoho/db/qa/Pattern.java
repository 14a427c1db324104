/*
 * Flattens a nested org.json object into a map from dotted key paths to leaf values, then turns
 * that map back into a single-level JSONObject. changePattern walks the object recursively and
 * fills hm. changeOrder must run after it, because it serializes hm through Gson into diff. hm is
 * never cleared, so repeated walks on one instance add to the same map.
 */
package com.adventnet.zoho.db.qa;

import com.google.gson.Gson;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

class Pattern {

    public JSONObject diff =null;
    /**
     * TreeMap hands the paths to Gson in sorted order; a repeated path overwrites the earlier
     * value.
     */
    public Map<Object,String> hm=new TreeMap();
    public  String changePattern (JSONObject obj,String parent) throws JSONException {
        String Parent = null;
        String temp=null;

        Iterator<?> it = obj.keys();
        while (it.hasNext()) {
            // Reset for each key so the string returned for a previous sibling does not become
            // this key's prefix.
            Parent =parent;
            String key = (String) it.next();

            if (key != null & obj.get(key) instanceof JSONObject && Parent == null) {
                Parent = changePattern((JSONObject) obj.get(key), key);
            } else
                {

                    if (key != null & obj.get(key) instanceof JSONObject) {
                       if (parent.equals(""))
                             Parent= changePattern((JSONObject) obj.get(key), key);
                       else
                           Parent=changePattern((JSONObject) obj.get(key), parent + "." + key);
                    } else {
                      // A leaf path is the bare key when parent is "", otherwise prefix plus key:
                      // parent "a", key "b", value 1 stores "a.b" -> "1" and leaves Parent as
                      // "a.b=1".
                      if(parent.equals(""))
                          temp=key;
                      else
                   temp = Parent + "." + key;
                        // This one path is stored with a fixed marker instead of its value.
                        if(temp.equals("seriesdata.chartdata.data"))
                                hm.put(temp,"data modified");
                        else
                          hm.put(temp,obj.get(key).toString());
                      Parent = Parent + "." + key + "="+obj.get(key).toString();
                    }

                }

        }
        // An empty nested object leaves Parent null, so its path is still recorded with "" and
        // returned as "path= ".
        if (Parent == null && parent.length()>0){
            hm.put(parent,"");
            Parent = parent + "= ";
        }
        return Parent;

    }

    public void changeOrder () throws JSONException {
        Gson gson = new Gson();
        String gsonstring = gson.toJson(hm);
        diff = new JSONObject(gsonstring);
    }

}
