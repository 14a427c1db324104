// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.meta;

import java.io.Serializable;

/** The questions suggested for a database, as they are cached between requests. */
public class SuggestedQueryWrapper implements Serializable
{
	private static final long serialVersionUID = 1L;
}
