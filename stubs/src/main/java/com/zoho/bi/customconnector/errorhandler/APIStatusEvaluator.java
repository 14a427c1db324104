// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.customconnector.errorhandler;

import java.util.Set;

/** How a connector judges an HTTP answer. */
public final class APIStatusEvaluator
{
	/** The HTTP status codes of a successful call. */
	public static final Set<Integer> successCodes = Set.of(200, 201, 202, 204);

	private APIStatusEvaluator()
	{
	}
}
