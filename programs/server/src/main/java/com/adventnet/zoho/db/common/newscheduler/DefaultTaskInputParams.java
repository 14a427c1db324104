package com.adventnet.zoho.db.common.newscheduler;

/**
 * One input of a scheduled task: a named value with its Java type, stored as a
 * ZR_Default_Task_Input row and read back by the task through its TaskContext.
 */
public class DefaultTaskInputParams
{
	private final String variableValue;
	private final String variableName;
	private final String variableType;

	public DefaultTaskInputParams(String variableValue, String variableName, String variableType)
	{
		this.variableValue = variableValue;
		this.variableName = variableName;
		this.variableType = variableType;
	}

	public String getVariableValue()
	{
		return variableValue;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public String getVariableType()
	{
		return variableType;
	}
}
