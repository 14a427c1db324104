/*
 * Runs theme and color helper functions written in JavaScript from Java. At class initialization,
 * initialize() reads one script file and builds engine1 and engine2 from it. Each public method
 * then borrows an engine through getEngine(), calls one named function on one script object, and
 * converts the result to a String or a Map. If loading fails, both fields stay null and every call
 * throws EngineNotInitializedException, because nothing retries the load.
 */
package com.adventnet.zoho.db.jsengine.util;

import com.adventnet.zoho.db.util.FilesListUtil;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Static facade over two NashornThemeEngine instances loaded from the same script. Every public
 * method takes an engine with getEngine() and clears its busy flag after the call, also when it throws.
 */
public class ZRThemeUtilJSEngine
{
    private static NashornThemeEngine engine1 = null;
    private static NashornThemeEngine engine2 = null;
    private static Logger logger = Logger.getLogger(ZRThemeUtilJSEngine.class.getName());

    /**
     * The type is private but appears in the throws clauses of the public methods, so callers
     * outside this class can only catch it as Exception.
     */
    private static class EngineNotInitializedException extends Exception
    {
        private EngineNotInitializedException()
        {
            super("Nashorn Engine: Engine not initialized. Cannot proceed further.");
        }
    }

    /**
     * The engine1 check under the class lock makes a repeated call do nothing once the engines
     * exist; the static initializer is the only caller.
     */
    private static synchronized void initialize()
    {
        if(engine1 != null)
        {
            return;
        }
        
        FileReader reader = null;
        BufferedReader bufReader = null;
        
    	try
    	{
    	    String expPath = "nashorn/exportEngine.js";
    	    String appContextPath = AppResources.getProperty("app.contextPath") + File.separator;
    	    // The file read is context path, separator, FilesListUtil.jsVersion, separator, then
    	    // whatever getHashedURL returns for nashorn/exportEngine.js.
    	    String filePath = appContextPath + FilesListUtil.jsVersion + File.separator + FilesListUtil.getHashedURL(expPath);
    	    reader = new FileReader(filePath);
    	    bufReader = new BufferedReader(reader);
    	    
    	    StringBuilder builder = new StringBuilder();
			String tmp;

			while((tmp = bufReader.readLine()) != null)
			{
			    // readLine drops line terminators, and appending \n restores the line boundaries
			    // that a // comment or automatic semicolon insertion needs to end where it did in
			    // the file.
			    builder.append(tmp).append("\n");
			}
    	    
			String script = builder.toString();
			
    	    // Only a file with no lines is empty here, since every line read adds at least \n. The
    	    // thrown Exception lands in the generic catch and leaves both engines null.
    	    if(script.isEmpty())
    	    {
    	        throw new Exception("Nashorn Engine: Script content is empty. May be error in file merge. Verify the file.");
    	    }
    	    
    	    // Two engines so that a second caller can proceed while the first one is busy
    	    engine1 = new NashornThemeEngine(script);
    	    // The NashornThemeEngine constructor handles ScriptException itself, so a broken
    	    // script still leaves both fields non-null with functionInvoker null, which
    	    // getEngine() checks separately.
    	    engine2 = new NashornThemeEngine(script);
    	}
    	catch(FileNotFoundException fnfe)
    	{
    	    // The failure is logged, not rethrown, so class initialization still completes and
    	    // later calls get EngineNotInitializedException.
    	    logger.log(Level.SEVERE, "Nashorn Engine: JS Engine cannot be started due to respective js file not found", fnfe);
    	}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Nashorn Engine: Some show stopper issue occured",  ex);
		}
    	finally
    	{
    	    try
    	    {
    	        // Each close is null-checked because a constructor can fail first; a missing file,
    	        // for example, leaves both readers null.
    	        if(reader != null)
    	        {
    	            reader.close();
    	        }

    	        if(bufReader != null)
    	        {
    	            bufReader.close();
    	        }
    	    }
    	    catch(IOException ioe)
    		{
    	        logger.log(Level.SEVERE, "Nashorn Engine:File reader for js file cannot be closed", ioe);
    	    }
    	}
    }
    
    static 
    {
        // This runs once, when the class is first initialized, so the first caller of any public
        // method pays for the file read and both script evaluations.
        initialize();
    }
    
    /**
     * Uses engine1 unless it is flagged busy, otherwise engine2. The chosen engine is marked busy,
     * and the caller uses it while holding its lock, so a call given a busy engine2 waits for it,
     * and clears the flag when done, also when the call throws.
     */
    private static synchronized NashornThemeEngine getEngine() throws EngineNotInitializedException
    {
        // Both fields are checked because an unchecked exception from the second constructor would
        // leave engine1 set and engine2 null.
        if(engine1 == null || engine2 == null)
        {
            throw new EngineNotInitializedException();
        }
        
        NashornThemeEngine engine = null;
        
        // Example with three overlapping calls: the first finds engine1 free and takes it. The
        // second and third both see engine1 busy and get engine2, so the third waits on engine2's
        // monitor until the second is done.
        if(engine1.isEngineBusy())
        {
            logger.log(Level.WARNING, "Nashorn Engine: Engine 1 is busy. Using Engine 2");
            engine = engine2;
        }
        else
        {
            engine = engine1;
        }

        // The flag is set while the class lock is held, so two callers can't both see engine1 free
        // and both take it.
        engine.setEngineBusyStatus(true);
        if(engine.functionInvoker == null)
        {
            throw new EngineNotInitializedException();
        }
        
        return engine;
    }

    /**
     * Every property value must itself be a script object convertible to String[]; any other value
     * throws ClassCastException. For example, {header: ['#fff', '#000']} becomes header mapped to
     * a two-element array.
     */
    private static Map<String, String[]> convertToMapOfStringArrays(ScriptObjectMirror mirror)
    {
        Map<String, String[]> map = new HashMap<>();
        
        for (String key : mirror.keySet())
        {
            map.put(key, ((ScriptObjectMirror)mirror.get(key)).to(String[].class));
        }

        return map;
    }
    
    /**
     * A property whose value arrives as Java null makes toString throw NullPointerException.
     */
    private static Map<String, String> convertToMapOfStrings(ScriptObjectMirror mirror)
    {
        Map<String, String> map = new HashMap<>();
        
        for (String key : mirror.keySet())
        {
            map.put(key, mirror.get(key).toString());
        }

        return map;
    }
    
    public static String getSuitableFontColor(String fontColor, String bgColor) throws NoSuchMethodException, ScriptException, EngineNotInitializedException
    {
        // Delegates with lessreadable set to false.
        return getSuitableFontColor(fontColor, bgColor, false);
    }
    
    public static String getSuitableFontColor(String fontColor, String bgColor, boolean lessreadable) throws NoSuchMethodException, ScriptException, EngineNotInitializedException
    {
        NashornThemeEngine engine = getEngine();
        synchronized(engine)
        {
            try
            {
                // Calling toString on the result means a JavaScript null result throws
                // NullPointerException here instead of returning null.
                String suitableFontColor = engine.functionInvoker.invokeMethod(engine.zdbColorUtil, "getSuitableFontColor", fontColor, bgColor, lessreadable).toString();
                return suitableFontColor;
            }
            finally
            {
                engine.setEngineBusyStatus(false);
            }
        }
    }
    
    public static Map<String, String[]> getColorsForTheme(String themeNo, String color, String fontColor, String bgColor, boolean isColorMerged) throws NoSuchMethodException, ScriptException, EngineNotInitializedException
    {
        NashornThemeEngine engine = getEngine();
        synchronized(engine)
        {
            try
            {
                // The function name is built from themeNo, so themeNo "3" calls
                // getColorsForTheme3. A theme with no matching script function makes invokeMethod
                // throw NoSuchMethodException.
                ScriptObjectMirror obj = (ScriptObjectMirror)(engine.functionInvoker.invokeMethod(engine.zrGridColorUtil, "getColorsForTheme" + themeNo, color, fontColor, bgColor, isColorMerged));
                Map<String, String[]> colorsMap = convertToMapOfStringArrays(obj);
                return colorsMap;
            }
            finally
            {
                engine.setEngineBusyStatus(false);
            }
        }
    }
    
    public static String getClassesForGridTheme(String themeNo, String color, String fontColor, String bgColor, boolean isColorMerged, String type, String className) throws NoSuchMethodException, ScriptException, EngineNotInitializedException
    {
        NashornThemeEngine engine = getEngine();
        synchronized(engine)
        {
            try
            {
                // The script receives className before type, the reverse of this method's own
                // parameter order.
                String themeClasses = engine.functionInvoker.invokeMethod(engine.zrGridColorUtil, "getStyleForThemeExport", themeNo, color, fontColor, bgColor, isColorMerged, className, type).toString();
                return themeClasses;
            }
            finally
            {
                engine.setEngineBusyStatus(false);
            }
        }
    }
    
    public static String getClassesForGridThemeForSnapshot(String themeNo, String color, String fontColor, String bgColor, boolean isColorMerged, String type, String className) throws NoSuchMethodException, ScriptException, EngineNotInitializedException
    {
        NashornThemeEngine engine = getEngine();
        synchronized(engine)
        {
            try
            {
                // Calls getStyleForTheme instead of getStyleForThemeExport, with the same
                // arguments plus a trailing false.
                String themeClasses = engine.functionInvoker.invokeMethod(engine.zrGridColorUtil, "getStyleForTheme", themeNo, color, fontColor, bgColor, isColorMerged, className, type, false).toString();
                return themeClasses;
            }
            finally
            {
                engine.setEngineBusyStatus(false);
            }
        }
    }
    
    public static String getGridColorBasedOnChildBg(String childBg) throws NoSuchMethodException, ScriptException, EngineNotInitializedException
    {
        NashornThemeEngine engine = getEngine();
        synchronized(engine)
        {
            try
            {
                // A cast instead of toString: a null result is returned as null, while a
                // non-string result throws ClassCastException.
                String gridClr = (String)engine.functionInvoker.invokeMethod(engine.zrGridColorUtil, "getGridColorBasedOnChildBg", childBg);
                return gridClr;
            }
            finally
            {
                engine.setEngineBusyStatus(false);
            }
        }
    }
    
    public static String getDashDescClr(String title) throws NoSuchMethodException, ScriptException, EngineNotInitializedException
    {
        NashornThemeEngine engine = getEngine();
        synchronized(engine)
        {
            try
            {
                String descClr = engine.functionInvoker.invokeMethod(engine.zrGridColorUtil, "getDashDescClr", title).toString();
                return descClr;
            }
            finally
            {
                engine.setEngineBusyStatus(false);
            }
        }
    }
    
    public static Map<String, String> getDefaultFontColors(String bgColor, String fontColor) throws NoSuchMethodException, ScriptException, EngineNotInitializedException
    {
        NashornThemeEngine engine = getEngine();
        synchronized(engine)
        {
            try
            {
                // This is the only method here that calls on widgetThemeUtil.
                ScriptObjectMirror fontColors = (ScriptObjectMirror)engine.functionInvoker.invokeMethod(engine.widgetThemeUtil, "getDefaultFontColors", bgColor, fontColor);
                Map<String, String> defaultFontColors = convertToMapOfStrings(fontColors);
                return defaultFontColors;
            }
            finally
            {
                engine.setEngineBusyStatus(false);
            }
        }
    }
}
