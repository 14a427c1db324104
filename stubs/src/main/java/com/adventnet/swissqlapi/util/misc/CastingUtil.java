// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.util.misc;

public class CastingUtil
{
}
