// Stand-in for the maker's agent framework.
package com.zoho.agent.datasource.sql;

public class DBModule
{
}
