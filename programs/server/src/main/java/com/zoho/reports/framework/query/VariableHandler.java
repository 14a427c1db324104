package com.zoho.reports.framework.query;

/**
 * Gives the text of each #{NAME} variable of a named SQL template, for
 * SQLQueryAPI.getSQLString(name, handler, handlerContext).
 */
public interface VariableHandler
{
	String getVariableValue(String variableName, int variablePosition, Object handlerContext);
}
