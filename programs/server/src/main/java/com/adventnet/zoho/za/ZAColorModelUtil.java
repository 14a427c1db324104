/*
 * Builds, caches and looks up the chart color palettes of a database as nested JSON models. A
 * model holds CURPLT, the boolean flags DEFRGRAD and DEFMGRAD, and PLTS, which groups palette
 * arrays under SOLID, ONE and TWO next to a KEY map naming each array position. Palettes are
 * chosen by strings of the form TYPE__SUBTYPE, such as "SOLID__DEF", where a numeric subtype
 * points at a custom palette loaded from the database instead of a built-in one. Custom palettes
 * go through two caches: a per-request attribute and the process-wide COLORPALETTECACHE, which is
 * reloaded when the stored CLR_PLT_CHANGE time is newer than the cached stamp. updateModifiedTime
 * must be called after custom palettes change, or cached copies keep being served.
 */
package com.adventnet.zoho.za;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataValidator;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.propset.PropertyContext;
import com.zoho.reports.analytics.visualization.chart.json.JSOND3;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZAColorModelUtil {

    /**
     * Custom palette models keyed by database id, shared by all requests; an entry is replaced
     * when getAndSetClrPaletteCache reloads it and removed by clearCache once it has been idle too
     * long.
     */
    public static final ConcurrentHashMap<Long, ZAColorPaletteConfig> COLORPALETTECACHE = new ConcurrentHashMap<Long, ZAColorPaletteConfig>();
    /**
     * Request attribute names are this prefix plus the database id, e.g. dbId 42 gives
     * "CUST_PLT_42".
     */
    public static final String REQ_KEY_PREFIX  = "CUST_PLT_";

    private static final Logger LOGGER = Logger.getLogger(ZAColorModelUtil.class.getName());
    /**
     * Builds the full built-in model, with CURPLT set to the solid DEF palette. Any exception
     * while building yields an empty JSONObject rather than a partial model.
     */
    public static JSONObject initializeDefaultColorModel(){
        try{
            JSONObject defaultColorModel = new JSONObject();
            defaultColorModel.put("CURPLT","SOLID__DEF");

            JSONObject palettes = new JSONObject();
            JSONObject paletteKeys = initializePaletteKeys();

            JSONObject defSolidPalettes = initializeDefSolidPalettes();

            JSONObject defOnePalettes = initializeDefOnePalettes();

            JSONObject defTwoPalettes = initializeDefTwoPalettes();


            // All four groups share one layout: KEY gives the index of each field inside every
            // palette array of SOLID, ONE and TWO.
            palettes.put("KEY",paletteKeys);
            palettes.put("SOLID",defSolidPalettes);
            palettes.put("ONE",defOnePalettes);
            palettes.put("TWO",defTwoPalettes);


            defaultColorModel.put("PLTS",palettes);
            defaultColorModel.put("DEFRGRAD",false);
            defaultColorModel.put("DEFMGRAD" , false);

            return defaultColorModel;
        }catch (Exception exp){
            return new JSONObject();
        }
    }

    // Maps each palette attribute to its index inside a palette array
    private static JSONObject initializePaletteKeys() throws Exception{
        JSONObject paletteKeys = new JSONObject();
        paletteKeys.put("ISDEF", 0);
        paletteKeys.put("DISPNAME", 1);
        paletteKeys.put("CLRS",2);
        paletteKeys.put("BRTNS",3);
        paletteKeys.put("CNTRST",4);
        paletteKeys.put("TRANS",5);
        paletteKeys.put("RGRAD",6);
        paletteKeys.put("MGRAD",7);
        paletteKeys.put("STEPS",8);

        return paletteKeys;

    }

    /**
     * Each solid palette array fills only indexes 0 to 5 of the KEY layout (ISDEF, display name
     * key, comma-separated colors, brightness, contrast, transparency). RGRAD, MGRAD and STEPS are
     * absent, unlike in the ONE and TWO palettes.
     */
    public static JSONObject initializeDefSolidPalettes() throws Exception{

        JSONObject defSolidPalettes = new JSONObject();

        //Default default solid palette
        JSONArray defSolidPlt = new JSONArray();
        // ISDEF true marks a built-in palette; custom palettes from fillPltsToRespectiveType get
        // false here.
        defSolidPlt.put(true);
        defSolidPlt.put("zrpt.dbsettings.colormodel.js.zohorepdef");
        defSolidPlt.put("#fe6567,#bae490,#57a9fb,#fdcb5a,#f5669c,#fc9163,#5ebfc5,#bfbfbf,#80c25e,#cfa994,#8797bb,#c89b34,#c6d4b0,#d1acce,#dfae61,#64dda8,#9999cd,#c99b9b,#fda9b6,#abcacc,#367ea4,#674a60,#cb5ab6,#fed677,#dfdd70,#b6b4b5,#8fe3e3,#f9af7e,#9dcfb2,#868485,#ef686f,#afbcd6");
        // Brightness 50, contrast 50 and transparency 0, by the KEY indexes 3, 4 and 5; every
        // built-in palette in this class uses these three values.
        defSolidPlt.put(50);
        defSolidPlt.put(50);
        defSolidPlt.put(0);


        //Default light Pallette
        JSONArray lightSolidPlt = new JSONArray();
        lightSolidPlt.put(true);
        lightSolidPlt.put("zrpt.dbsettings.colormodel.js.zohoreplight");
        lightSolidPlt.put("#98dafc,#bae490,#b5b5b7,#fc9163,#ffd65a,#fe6567,#a78772,#638ca8,#dcdfce,#bfaf7c,#eb65a0,#747498,#984E43,#f9af7e,#f2eeaf,#d1c5b7,#14a79d,#d1acce,#ef686f,#677077,#d0ca04,#bbc4ef,#a99f62,#f1a917,#5a6962,#a3d59a,#dfae61,#bccbde,#ec725b,#8fe3e3,#fccdd3,#c2dde6");
        lightSolidPlt.put(50);
        lightSolidPlt.put(50);
        lightSolidPlt.put(0);

        //Default Dark pallette

        JSONArray darkSolidPlt = new JSONArray();
        darkSolidPlt.put(true);
        darkSolidPlt.put("zrpt.dbsettings.colormodel.js.zohorepdark");
        darkSolidPlt.put("#38d1c0,#5866c2,#fdaa29,#9860d0,#ef4f85,#7dcf41,#248fc2,#ef7650,#fcb840,#5b5b5b,#ec5357,#1aaa90,#293861,#bd45a7,#4d93c3,#75ae29,#292c33,#5d6c7b,#fd7e90,#7e683b,#52c0bc,#f9d048,#2856b0,#59a877,#35485f,#eb945e,#715fa2,#c13738,#efd730,#163a4e,#648c3e,#b02559");
        darkSolidPlt.put(50);
        darkSolidPlt.put(50);
        darkSolidPlt.put(0);

        //Business Palette
        JSONArray defBusinessPlt = new JSONArray();
        defBusinessPlt.put(true);
        defBusinessPlt.put("zrpt.dbsettings.colormodel.js.business");
        defBusinessPlt.put("#288ae1,#00caae,#e84d6d,#f9882c,#febb1f,#9172cc,#00c3e1,#93d926,#5870cd,#ac7a3c,#e3c077,#f5e2b5,#57cee8,#009a90,#006b61,#7f3d46,#c24234,#365484,#b6b068,#5a8f9a,#84cfb5,#38b564,#94fa86,#69b5d3,#b9c140,#e5d9b4,#979677,#696848,#90cfaf,#43d2ee,#9e76c2,#63636b");
        defBusinessPlt.put(50);
        defBusinessPlt.put(50);
        defBusinessPlt.put(0);

         //Cryola

        JSONArray defCryolaPlt = new JSONArray();
        defCryolaPlt.put(true);
        defCryolaPlt.put("zrpt.dbsettings.colormodel.js.cryola");
        defCryolaPlt.put("#ec6369,#f2c94a,#66dc9c,#50acee,#6a6fe8,#ab72eb,#ea7cc2,#bf639e,#92617e,#894c61,#ba5a5a,#ff6d6d,#ff8c6d,#e5c088,#ba8f5e,#927253,#d09838,#fbd954,#8ed774,#65a66a,#3d997a,#5ab6cf,#0e80a1,#256494,#3055a2,#665aa6,#ad60ae,#86597f,#634f61,#554254,#646464,#8b8b8b");
        defCryolaPlt.put(50);
        defCryolaPlt.put(50);
        defCryolaPlt.put(0);


        //CryolaMix
        JSONArray defCryolaMixPlt = new JSONArray();
        defCryolaMixPlt.put(true);
        defCryolaMixPlt.put("zrpt.dbsettings.colormodel.js.cryolamix");
        defCryolaMixPlt.put("#7bbc9a,#478cb6,#e9ba5f,#e46f55,#9d72c7,#6bbde0,#757594,#ad7b50,#a69f9c,#b1d465,#9c5373,#df7373,#eae2ba,#9582d5,#a09885,#868385,#e27fa4,#586f89,#fc938e,#5ba053,#9caeb6,#588286,#83b2d4,#c17d56,#8cd5b2,#47a0c6,#de6f9d,#e2ce5b,#d37560,#c8c7aa,#56b1b1,#ecb541");

        defCryolaMixPlt.put(50);
        defCryolaMixPlt.put(50);
        defCryolaMixPlt.put(0);

        //Prime
        JSONArray defPrimePlt = new JSONArray();
        defPrimePlt.put(true);
        defPrimePlt.put("zrpt.dbsettings.colormodel.js.prime");
        defPrimePlt.put("#4a86f2,#e84d6d,#fbba3c,#9866cd,#00caae,#f9539c,#57cee8,#5d7094,#e3c077,#ed7757,#a2e554,#ac7a3c,#5870cd,#e578c3,#c3d4ad,#38b564,#b9c140,#4ab7e2,#f1e1af,#7bc6ca,#3583b0,#d09a9c,#009a90,#ffd36d,#fa6e6e,#6986b6,#7ae5e3,#9e76c2,#acbbd6,#466caa,#d05b4e,#acbbd6");

        defPrimePlt.put(50);
        defPrimePlt.put(50);
        defPrimePlt.put(0);

        //Initialize defSolidPalettes
        defSolidPalettes.put("DEF" , defSolidPlt );
        defSolidPalettes.put("LIGHT" , lightSolidPlt );
        defSolidPalettes.put("DARK" , darkSolidPlt );
        defSolidPalettes.put("BUSINESS" , defBusinessPlt );
        defSolidPalettes.put("CRYOLA" , defCryolaPlt );
        defSolidPalettes.put("CRYOLAMIX" , defCryolaMixPlt );
        defSolidPalettes.put("PRIME" , defPrimePlt );

         return defSolidPalettes;

    }


    /**
     * Single-color palettes: each array has all nine KEY positions, a single color at index 2, and
     * RGRAD false, MGRAD false and STEPS 0 at indexes 6 to 8.
     */
    public static JSONObject initializeDefOnePalettes() throws Exception{

        JSONObject defOnePalettes = new JSONObject();

        JSONArray grey = new JSONArray();
        JSONArray blue = new JSONArray();
        JSONArray red = new JSONArray();
        JSONArray green = new JSONArray();
        JSONArray yellow = new JSONArray();
        JSONArray orange = new JSONArray();
        JSONArray pink = new JSONArray();
        JSONArray deepPurple = new JSONArray();
        JSONArray teal = new JSONArray();
        JSONArray purple = new JSONArray();

        grey.put(true);
        grey.put("zrpt.dbsettings.colormodel.js.grey");
        grey.put("#646464");
        grey.put(50);
        grey.put(50);
        grey.put(0);
        grey.put(false);
        grey.put(false);
        grey.put(0);

        blue.put(true);
        blue.put("zrpt.dbsettings.colormodel.js.blue");
        blue.put("#306995");
        blue.put(50);
        blue.put(50);
        blue.put(0);
        blue.put(false);
        blue.put(false);
        blue.put(0);

        red.put(true);
        red.put("zrpt.dbsettings.colormodel.js.red");
        red.put("#AA4230");
        red.put(50);
        red.put(50);
        red.put(0);
        red.put(false);
        red.put(false);
        red.put(0);

        green.put(true);
        green.put("zrpt.dbsettings.colormodel.js.green");
        green.put("#57862F");
        green.put(50);
        green.put(50);
        green.put(0);
        green.put(false);
        green.put(false);
        green.put(0);

        yellow.put(true);
        yellow.put("zrpt.dbsettings.colormodel.js.yellow");
        yellow.put("#b0a724");
        yellow.put(50);
        yellow.put(50);
        yellow.put(0);
        yellow.put(false);
        yellow.put(false);
        yellow.put(0);

        orange.put(true);
        orange.put("zrpt.dbsettings.colormodel.js.orange");
        orange.put("#b68928");
        orange.put(50);
        orange.put(50);
        orange.put(0);
        orange.put(false);
        orange.put(false);
        orange.put(0);

        pink.put(true);
        pink.put("zrpt.dbsettings.colormodel.js.pink");
        pink.put("#9d306c");
        pink.put(50);
        pink.put(50);
        pink.put(0);
        pink.put(false);
        pink.put(false);
        pink.put(0);

        deepPurple.put(true);
        deepPurple.put("zrpt.dbsettings.colormodel.js.deeppurple");
        deepPurple.put("#6939ab");
        deepPurple.put(50);
        deepPurple.put(50);
        deepPurple.put(0);
        deepPurple.put(false);
        deepPurple.put(false);
        deepPurple.put(0);

        teal.put(true);
        teal.put("zrpt.dbsettings.colormodel.js.teal");
        teal.put("#2e8374");
        teal.put(50);
        teal.put(50);
        teal.put(0);
        teal.put(false);
        teal.put(false);
        teal.put(0);


        purple.put(true);
        purple.put("zrpt.dbsettings.colormodel.js.purple");
        purple.put("#9f2e86");
        purple.put(50);
        purple.put(50);
        purple.put(0);
        purple.put(false);
        purple.put(false);
        purple.put(0);


        defOnePalettes.put("GREY",grey);
        defOnePalettes.put("BLUE",blue);
        defOnePalettes.put("RED",red);
        defOnePalettes.put("GREEN",green);
        defOnePalettes.put("YELLOW",yellow);
        defOnePalettes.put("ORANGE",orange);
        defOnePalettes.put("PINK",pink);
        defOnePalettes.put("DEEP_PURPLE",deepPurple);
        defOnePalettes.put("TEAL",teal);
        defOnePalettes.put("PURPLE",purple);

        return defOnePalettes;

    }


    /**
     * Palettes listed by two colors at index 2, except HEAT_PLT, which lists five.
     */
    public static JSONObject initializeDefTwoPalettes() throws Exception{

        JSONObject defTwoPalette = new JSONObject();

        JSONArray greyBlue = new JSONArray();
        JSONArray redGreen = new JSONArray();
        JSONArray blueGreen = new JSONArray();
        JSONArray greenOrange = new JSONArray();
        JSONArray redViolet = new JSONArray();
        JSONArray heatPlt = new JSONArray();

        greyBlue.put(true);
        greyBlue.put("zrpt.dbsettings.colormodel.js.greyblue");
        greyBlue.put("#888888,#449ff3");
        greyBlue.put(50);
        greyBlue.put(50);
        greyBlue.put(0);
        greyBlue.put(false);
        greyBlue.put(false);
        greyBlue.put(0);



        redGreen.put(true);
        redGreen.put("zrpt.dbsettings.colormodel.js.redgreen");
        redGreen.put("#bb3535,#338b5e");
        redGreen.put(50);
        redGreen.put(50);
        redGreen.put(0);
        redGreen.put(false);
        redGreen.put(false);
        redGreen.put(0);


        blueGreen.put(true);
        blueGreen.put("zrpt.dbsettings.colormodel.js.bluegreen");
        blueGreen.put("#3772aa,#67b039");
        blueGreen.put(50);
        blueGreen.put(50);
        blueGreen.put(0);
        blueGreen.put(false);
        blueGreen.put(false);
        blueGreen.put(0);


        greenOrange.put(true);
        greenOrange.put("zrpt.dbsettings.colormodel.js.greenorange");
        greenOrange.put("#5c9530,#f16700");
        greenOrange.put(50);
        greenOrange.put(50);
        greenOrange.put(0);
        greenOrange.put(false);
        greenOrange.put(false);
        greenOrange.put(0);


        redViolet.put(true);
        redViolet.put("zrpt.dbsettings.colormodel.js.redviolet");
        redViolet.put("#8f3833,#5c5db1");
        redViolet.put(50);
        redViolet.put(50);
        redViolet.put(0);
        redViolet.put(false);
        redViolet.put(false);
        redViolet.put(0);

        heatPlt.put(true);
        heatPlt.put("zrpt.dbsettings.colormodel.js.heatPlt");
        heatPlt.put("#11479d,#41bfba,#f5f7c7,#ffcb68,#f40023");
        heatPlt.put(50);
        heatPlt.put(50);
        heatPlt.put(0);
        heatPlt.put(false);
        // Index 7 is MGRAD, so HEAT_PLT is the only built-in palette with that flag set.
        heatPlt.put(true);
        heatPlt.put(0);

        defTwoPalette.put("GREY_BLUE",greyBlue);
        defTwoPalette.put("RED_GREEN",redGreen);
        defTwoPalette.put("BLUE_GREEN",blueGreen);
        defTwoPalette.put("GREEN_ORANGE",greenOrange);
        defTwoPalette.put("RED_VIOLET",redViolet);
        defTwoPalette.put("HEAT_PLT",heatPlt);

        return defTwoPalette;

    }

    /**
     * Parses a fresh copy of DEFAULT_COLOR_MODEL from its string form, so the renaming and merging
     * below never change the shared constant. The steps run in this order: rename and reorder the
     * solid palettes, merge the custom palettes of the database, then record the palette currently
     * chosen for it.
     */
    public static JSONObject getColorModelForDB(Long dbid, ZDBRequest req) throws Exception {
        String colorModel = ZAColorModelConstants.DEFAULT_COLOR_MODEL.toString();
        JSONObject defColorModel = new JSONObject(colorModel);
        updateNewPaletteNamesAndOrder(defColorModel, req);
        putCustomInfoIntoJSONObject(defColorModel, dbid, req);
        putCurDBColorConfigIntoJSONObject(defColorModel, dbid, req);
        return defColorModel;
    }

    /**
     * Mutates colorModel in place. pltIds and nameList are paired by position, so DEF gets the
     * first display name key and BUSINESS the second; both arrays must keep the same length. The
     * SOLID group is then rebuilt holding the same seven array objects in a new insertion order.
     */
    public static void updateNewPaletteNamesAndOrder(JSONObject colorModel, ZDBRequest req) throws Exception {
        JSONObject solidPlts = colorModel.getJSONObject("PLTS").getJSONObject("SOLID");
        JSONObject newSolidPlts = new JSONObject();

        JSONObject keys = colorModel.getJSONObject("PLTS").getJSONObject("KEY");
        String[] pltIds = {"DEF", "BUSINESS", "CRYOLA", "CRYOLAMIX"};
        String[] nameList = {"zrpt.dbsettings.colormodel.js.zohorepolddef", "zrpt.dbsettings.colormodel.js.zohorepdef", "zrpt.dbsettings.colormodel.js.hue", "zrpt.dbsettings.colormodel.js.cryola"};
        for(int i=0; i<pltIds.length; i++) {
            JSONArray pltDetails = solidPlts.getJSONArray(pltIds[i]);
            // JSONArray.put(index, value) overwrites the display name at index 1 rather than
            // appending.
            pltDetails.put(keys.getInt("DISPNAME"), nameList[i]);
        }
        newSolidPlts.put("BUSINESS", solidPlts.getJSONArray("BUSINESS"));
        newSolidPlts.put("LIGHT", solidPlts.getJSONArray("LIGHT"));
        newSolidPlts.put("DARK", solidPlts.getJSONArray("DARK"));
        newSolidPlts.put("DEF", solidPlts.getJSONArray("DEF"));
        newSolidPlts.put("CRYOLA", solidPlts.getJSONArray("CRYOLA"));
        newSolidPlts.put("CRYOLAMIX", solidPlts.getJSONArray("CRYOLAMIX"));
        newSolidPlts.put("PRIME", solidPlts.getJSONArray("PRIME"));
        // The replacement SOLID object holds only the seven keys listed above; running this after
        // the custom merge would drop any other SOLID entries present at that point.
        colorModel.getJSONObject("PLTS").put("SOLID", newSolidPlts);
    }

    /**
     * Stores the chosen palette id under DBCOLORCONFIG.CURPLT. It passes false for the
     * geo-heat-map flag, so only the non-heat-map choice is reported.
     */
    public static void putCurDBColorConfigIntoJSONObject(JSONObject defColorModel, Long dbId, ZDBRequest req) throws Exception{
        JSONObject curConfig = new JSONObject();

        DBConfig dc = ZDBCacheAPI.getDBConfig(dbId,req);
        String pltName = dc.getDBColorPalette(req, false);
        curConfig.put("CURPLT",pltName);
        defColorModel.put("DBCOLORCONFIG",curConfig);

    }

    /**
     * The custom model is fetched through the two-level cache and passed to JSOND3.appendJSON
     * together with the model being built.
     */
    public static void putCustomInfoIntoJSONObject(JSONObject defColorModel, Long dbId, ZDBRequest req) throws Exception {
        JSONObject customClrPalette = getAndSetClrPaletteCache(dbId, req);
        JSOND3.appendJSON(defColorModel, customClrPalette);
    }

    /**
     * Runs the ZRGetPaletteInfoForDB query and shapes its rows like the built-in model, but
     * without CURPLT. With no rows the SOLID, ONE and TWO groups are empty objects.
     */
    public static JSONObject getCustomColorPlts(long dbId, ZDBRequest req) throws Exception{
        String sql = SQLQueryAPI.getSQLString("ZRGetPaletteInfoForDB", new Object[][]{{"DBID", dbId}});
        ArrayList<Object[]> pltInfos = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
        JSONObject custPlts = new JSONObject();
        JSONObject solidPlts = new JSONObject();
        JSONObject onePlts = new JSONObject();
        JSONObject twoPlts = new JSONObject();
        fillPltsToRespectiveType(pltInfos, solidPlts, onePlts, twoPlts);
        JSONObject paletteKeys = initializePaletteKeys();
        JSONObject palettes = new JSONObject();

        palettes.put("KEY",paletteKeys);
        palettes.put("SOLID",solidPlts);
        palettes.put("ONE",onePlts);
        palettes.put("TWO",twoPlts);


        custPlts.put("PLTS",palettes);
        custPlts.put("DEFRGRAD",false);
        custPlts.put("DEFMGRAD" , false);

        return custPlts;

    }

    /**
     * Row columns: 0 is the palette id used as the JSON key, 1 the group type, 2 the display name,
     * 3 the colors, 4 to 6 brightness, contrast and transparency, and 7 to 9 are copied unchanged
     * into the RGRAD, MGRAD and STEPS positions. Rows whose type is not SOLID, ONE or TWO are
     * built and then dropped, and a later row with the same id and type replaces an earlier one.
     */
    public static void fillPltsToRespectiveType(ArrayList pltInfos, JSONObject solidPlts, JSONObject onePlts, JSONObject twoPlts) throws Exception {
        Iterator it = pltInfos.iterator();
        while(it.hasNext()) {
            Object[] pltInfo = (Object[]) it.next();
            JSONArray jsonPlt = new JSONArray();
            jsonPlt.put(false);
            jsonPlt.put(pltInfo[2].toString());
            jsonPlt.put(pltInfo[3].toString());
            // Columns 4 to 6 are parsed through their string form, so a non-numeric value throws
            // NumberFormatException and a null column throws NullPointerException, ending the
            // whole fill.
            jsonPlt.put(Long.parseLong(pltInfo[4].toString()));
            jsonPlt.put(Long.parseLong(pltInfo[5].toString()));
            jsonPlt.put(Long.parseLong(pltInfo[6].toString()));
            jsonPlt.put(pltInfo[7]);
            jsonPlt.put(pltInfo[8]);
            jsonPlt.put(pltInfo[9]);
            String type = pltInfo[1].toString();
            switch(type) {
                case "SOLID": solidPlts.put(pltInfo[0].toString(), jsonPlt); break;
                case "ONE": onePlts.put(pltInfo[0].toString(), jsonPlt); break;
                case "TWO": twoPlts.put(pltInfo[0].toString(), jsonPlt); break;
            }
        }
    }
    
    /**
     * Returns the KEY object held inside DEFAULT_COLOR_MODEL itself, not a copy, so callers should
     * only read it.
     */
    public static JSONObject getPltKey() throws Exception{
        JSONObject plt = ZAColorModelConstants.DEFAULT_COLOR_MODEL.getJSONObject("PLTS");
        return plt.getJSONObject("KEY");
    }

    /**
     * Looks first in the current request, then in COLORPALETTECACHE, and queries the palette rows
     * only when nothing is cached or the stored change time is newer than the cached stamp. For
     * example, with a stamp of 1000 and a stored time of 1500 the rows are reloaded and stamped
     * 1500. With no stored time both values are -1, and an existing entry is kept.
     */
    public static JSONObject getAndSetClrPaletteCache(Long dbId, ZDBRequest req) throws Exception {
        String reqKey = REQ_KEY_PREFIX+dbId;
        ZAColorPaletteConfig colorPaletteConfig = null;
        if(req != null) {
            colorPaletteConfig = (ZAColorPaletteConfig) req.getAttribute(reqKey);
        }
        // A hit in the request skips both the change-time query and the update of the last access
        // time.
        if(colorPaletteConfig != null) {
            return colorPaletteConfig.getCustColorPalettes();
        }
        colorPaletteConfig = COLORPALETTECACHE.get(dbId);
        long modifiedTime = -1;
        if(colorPaletteConfig != null) {
            modifiedTime = colorPaletteConfig.getModifiedTime();
        }
        // This query runs on every call that misses the request attribute, so each request checks
        // for changes at least once per database.
        long lastModifiedTime = getModifiedTime(dbId);
        if(colorPaletteConfig == null || (lastModifiedTime > modifiedTime)) {
            JSONObject custPlts = getCustomColorPlts(dbId, req);
            // The stamp is the stored change time read before the load, not the load time. A change
            // written while the load runs therefore has a newer time and forces another reload.
            modifiedTime = lastModifiedTime;
            colorPaletteConfig = new ZAColorPaletteConfig(custPlts, modifiedTime);
            COLORPALETTECACHE.put(dbId, colorPaletteConfig);
        }
        // clearCache reads this access time to decide whether the entry is idle.
        colorPaletteConfig.setLastAccessTime(System.currentTimeMillis());
        // Caching in the request means later calls in the same request skip the change-time query
        // entirely.
        if(req != null) req.setAttribute(reqKey, colorPaletteConfig);
        return colorPaletteConfig.getCustColorPalettes();
    }

    /**
     * Only removes the entry of the current request, so its next lookup checks the change time
     * again; COLORPALETTECACHE is left for that check to refresh. A null request does nothing.
     */
    public static void clearClrPltInfo(Long dbId, ZDBRequest req) throws Exception{
        if(req == null) {
            return;
        }
        String key = REQ_KEY_PREFIX+dbId;
        req.setAttribute(key,null);
    }

    /**
     * Removes entries whose last access is strictly more than cacheTimeLimit milliseconds ago;
     * e.g. with a limit of 600000 an entry last used 600001 ms ago is removed. Removing through
     * the values iterator of a ConcurrentHashMap is supported while other threads use the map.
     */
    public static void clearCache( long cacheTimeLimit ){
        Iterator<ZAColorPaletteConfig> colorPaletteConfigIte = COLORPALETTECACHE.values().iterator();
        while(colorPaletteConfigIte.hasNext()){
            ZAColorPaletteConfig colorPaletteConfig = colorPaletteConfigIte.next();
            long lastAccessTime = colorPaletteConfig.getLastAccessTime();
            if (System.currentTimeMillis()-lastAccessTime> cacheTimeLimit){
                LOGGER.log(Level.FINER, "Removing old color palette data {0}", lastAccessTime);
                colorPaletteConfigIte.remove();
            }
        }
    }


    /**
     * A palette set on the chart itself wins over the database choice. The chart transparency
     * property, which may be null, is passed on either way.
     */
    public static JSONObject getCurrentChartColorPalette(PropertyContext propCtx, long dbId, ZDBRequest req, boolean isImgMashUp, boolean isGeoHeatMap)throws Exception {
        String curPlt = propCtx.getStringProp("chart.palette", "static");
        String chartTrans = propCtx.getStringProp("chart.transparency", "static");
        if(curPlt != null)
        {
            return getColorInfo(curPlt, dbId, req, chartTrans);
        }
        return getCurrentDBColorPalette(dbId, req, chartTrans, isImgMashUp, isGeoHeatMap);
    }

    /**
     * isImgMashUp selects which DBConfig getter supplies the palette id.
     */
    public static JSONObject getCurrentDBColorPalette(long dbId, ZDBRequest req, String chartTrans, boolean isImgMashUp, boolean isGeoHeatMap) throws Exception
    {
        DBConfig dBConfig = ZDBCacheAPI.getDBConfig(dbId,req);
        String curPlt = (isImgMashUp) ? dBConfig.getDBColorPalette(req, isGeoHeatMap) : dBConfig.getDBColorPaletteForChartUI(req, isGeoHeatMap);
        return getColorInfo(curPlt, dbId, req, chartTrans);
    }

    /**
     * True only when neither the chart property nor the DB_COLOR_PALETTE property of the database
     * is set.
     */
    public static boolean isDefaultPaletteSetForChart(PropertyContext propCtx, long dbId, ZDBRequest req)throws Exception {
        DBConfig dBConfig = ZDBCacheAPI.getDBConfig(dbId,req);
        return ( propCtx.getStringProp("chart.palette", "static") == null && dBConfig.getDBProp("DB_COLOR_PALETTE") == null );
    }

    /**
     * Always resolves the built-in solid DEF palette with no transparency override; propCtx is not
     * read.
     */
    public static JSONObject getOldPlt(PropertyContext propCtx, long dbId, ZDBRequest req) throws Exception {
        String otherDefPlt = "SOLID__DEF";
        return getColorInfo(otherDefPlt, dbId, req, null);
    }

    /**
     * Both defaults ignore their other inputs and return the same two ids, chosen only by the
     * heat-map flag.
     */
    public static String getDefPlt(ZDBRequest req, boolean isGeoHeatMap) throws Exception{
        return isGeoHeatMap ? "TWO__HEAT_PLT" : "SOLID__BUSINESS";
    }

    public static String getDefPltForChartUI(boolean isGeoHeatMap) throws Exception{
        return isGeoHeatMap ? "TWO__HEAT_PLT" : "SOLID__BUSINESS";
    }

    /**
     * Splits the id at "__": "SOLID__DEF" gives type SOLID and subtype DEF, and "SOLID__12" gives
     * the custom palette 12. An id without "__" throws ArrayIndexOutOfBoundsException at elems[1],
     * and a missing subtype makes getJSONArray throw.
     */
    public static JSONObject getColorInfo(String curPlt, Long dbId, ZDBRequest req, String chartTrans)throws Exception
    {
        String[] elems = curPlt.split("__");
        String type = elems[0];
        String subType = elems[1];
        JSONArray curClrArr = new JSONArray();
        JSONArray curColorArray = new JSONArray();
        // Numeric sub types refer to custom palettes of the database
        if(ZDBDataValidator.isNumber(elems[1])) {
            JSONObject palettes = getAndSetClrPaletteCache(dbId,req).getJSONObject("PLTS");
            curColorArray = getCurColorArray(type, subType, palettes);
        }
        else {
            JSONObject palettes = ZAColorModelConstants.DEFAULT_COLOR_MODEL.getJSONObject("PLTS");
            curColorArray = getCurColorArray(type, subType, palettes);
        }

        JSONObject key = getPltKey();
        JSONObject colorInfo = new JSONObject();
        if(chartTrans != null)
        {
            // The array is copied through its string form before the transparency is set, so the
            // override never reaches the cached or constant palette. For example, chartTrans "30"
            // puts the string "30" at index 5 of the copy, where the stored array holds a number.
            String clrArr = curColorArray.toString();
            curClrArr = new JSONArray(clrArr);
            curClrArr.put(((int) key.get("TRANS")),chartTrans);
            colorInfo.put("DETAILS",curClrArr);
        }
        else
            colorInfo.put("DETAILS",curColorArray);

        // A fresh KEY map is returned, so callers may change it without touching the constant.
        JSONObject paletteKeys = initializePaletteKeys();
        colorInfo.put("TYPE",type);
        colorInfo.put("SUBTYPE" , subType);
        colorInfo.put("KEYS",paletteKeys);

        return colorInfo;
    }

    /**
     * Returns the stored array itself, not a copy. A type other than SOLID, ONE or TWO returns
     * null.
     */
    public static JSONArray getCurColorArray(String type, String subType, JSONObject palettes) throws Exception{
        switch(type){
            case "SOLID":
                JSONObject solid = palettes.getJSONObject("SOLID");
                JSONArray curDBPltClrs = solid.getJSONArray(subType);
                return curDBPltClrs;

            case "ONE":
                JSONObject one = palettes.getJSONObject("ONE");
                curDBPltClrs = one.getJSONArray(subType);
                return curDBPltClrs;

            case "TWO":
                JSONObject two = palettes.getJSONObject("TWO");
                curDBPltClrs = two.getJSONArray(subType);
                return curDBPltClrs;
        }
        return null;
    }

    /**
     * Reads the stored CLR_PLT_CHANGE time for the database; the cast assumes the query returns a
     * Long. A missing value gives -1, which matches the stamp getAndSetClrPaletteCache uses when
     * nothing is cached.
     */
    public static long getModifiedTime(Long DBID) throws Exception{
        String sql = SQLQueryAPI.getSQLString("ZDBGetPropModTime", new Object[][]{{"DBID", DBID},{"PROPNAME","CLR_PLT_CHANGE"}});
        Long modTime = (Long)SQLQueryAPI.getFirstValue(sql, null);
        if(modTime == null)
            return -1;
        return modTime;
    }

    /**
     * Other requests see the change on their next lookup only if modTime is greater than the stamp
     * already cached; an equal or smaller value leaves the cached palettes in use.
     */
    public static void updateModifiedTime(Long dbId, long modTime, ZDBRequest req) throws Exception{
       SQLQueryAPI.executeUpdate("ZDBUpdatePropModTime", new Object[][]{{"DBID", dbId},{"PROPNAME","CLR_PLT_CHANGE"},{"MODTIME", modTime}}, new RptSQLAdapter(dbId), true);
       // Clearing the entry of this request makes its next lookup check the change time again
       // instead of reusing the request copy.
       clearClrPltInfo(dbId, req);
    }
}
