// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.resource;

/** Gives the library's resources. */
public final class NLPResourceManager
{
	private static final NLPResource RESOURCE = new NLPResource();

	private NLPResourceManager()
	{
	}

	public static NLPResource getNLPResource()
	{
		return RESOURCE;
	}
}
