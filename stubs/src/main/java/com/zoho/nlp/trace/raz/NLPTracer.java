// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.trace.raz;

import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Traces the steps of a natural-language query, with their times, to the log (at FINE). */
public final class NLPTracer
{
	private static final Logger LOGGER = Logger.getLogger(NLPTracer.class.getName());

	private NLPTracer()
	{
	}

	public static void startMethodAction(String action, StringTrace note, boolean log)
	{
		if (log)
		{
			LOGGER.log(Level.FINE, "start {0}: {1}", new Object[] {action, note});
		}
	}

	public static void startMethodAction(String action, StringTrace note)
	{
		startMethodAction(action, note, true);
	}

	/** Ends the step with a note on its outcome. */
	public static void endMethodAction(String action, StringTrace note, StringTrace outcome)
	{
		LOGGER.log(Level.FINE, "end {0}: {1} ({2})", new Object[] {action, note, outcome});
	}

	public static void endMethodAction(String action, StringTrace note, long startTime, long endTime, TimeNotation unit, boolean log)
	{
		if (log)
		{
			LOGGER.log(Level.FINE, "end {0}: {1} ({2} {3})", new Object[] {action, note, endTime - startTime, unit});
		}
	}

	public static void exceptionEndMethodAction(String action, StringTrace note)
	{
		LOGGER.log(Level.FINE, "failed {0}: {1}", new Object[] {action, note});
	}

	public static void updatedModuleTimeLog(String module, long timeTaken)
	{
		LOGGER.log(Level.FINE, "{0} took {1} ms", new Object[] {module, timeTaken});
	}
}
