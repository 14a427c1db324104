// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.querydetails;

/** The part an entity of a question plays in the query. */
public interface QDEntityType
{
}
