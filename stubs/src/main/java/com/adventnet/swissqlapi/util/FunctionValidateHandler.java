// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.util;

import java.util.List;
import java.util.Map;

/**
 * Which functions a converted query may call: the whitelist maps a function name to its row
 * {name, least argument count, most argument count (-1: any), ...}; blacklisted names fail.
 */
public interface FunctionValidateHandler
{
	Map getWhiteListedFunctions();

	List<String> getBlackListedFunctions();
}
