// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.raz.interpretation;

/**
 * A window function over a measure, such as a running total.
 */
public class WindowFunction
{
	private final WindowFunctionType windowFunctionType;

	public WindowFunction(WindowFunctionType windowFunctionType)
	{
		this.windowFunctionType = windowFunctionType;
	}

	public WindowFunctionType getWindowFunctionType()
	{
		return windowFunctionType;
	}
}
