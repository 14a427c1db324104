// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement;

/**
 * A parsed statement; its toString gives the SQL text back.
 */
public interface SwisSQLStatement
{
}
