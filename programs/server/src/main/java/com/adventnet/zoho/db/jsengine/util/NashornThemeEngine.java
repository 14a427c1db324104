/*
 * Evaluates a JavaScript source once in its own script engine and keeps the engine, cast to
 * Invocable, together with three global objects that the script defines, so Java code can call
 * functions on them. On a script error, every reference is set to null, and a null functionInvoker
 * marks an unusable instance. The volatile busy flag is only stored here; callers set and read it
 * to choose among several instances.
 */
package com.adventnet.zoho.db.jsengine.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class NashornThemeEngine
{
    private ScriptEngine engine = null;
    public Object zdbColorUtil = null;
    public Object zrGridColorUtil = null;
    public Object widgetThemeUtil = null;
    public Invocable functionInvoker = null;
    /**
     * volatile lets a flag written by one thread be seen by another that reads it without holding
     * a lock.
     */
    private volatile boolean engineBusy = false;
    private static Logger logger = Logger.getLogger(ZRThemeUtilJSEngine.class.getName());

    public NashornThemeEngine(String script)
    {
    	engine = new ScriptEngineManager().getEngineByExtension("js");

    	try
    	{
    	    engine.eval(script);
    	    
    	    zdbColorUtil = engine.get("ZDBColorUtil");
    	    zrGridColorUtil = engine.get("ZRGridColorUtil");
    	    widgetThemeUtil = engine.get("WidgetThemeUtil");
    	    functionInvoker = (Invocable)engine;
    	}
    	catch(ScriptException se)
        {
    	    nullifyObjects();

    	    logger.log(Level.SEVERE, "Nashorn Engine: JavaScript file not evaluated due to an error in the script",  se);
        }
    }

    public void nullifyObjects()
    {
        engine = null;
	    zdbColorUtil = null;
	    zrGridColorUtil = null;
	    widgetThemeUtil = null;
	    functionInvoker = null;
    }

    public boolean isEngineBusy()
    {
        return engineBusy;
    }

    public void setEngineBusyStatus(boolean flag)
    {
        engineBusy = flag;
    }
}
