// Stand-in for the maker's agent framework.
package com.zoho.agent.framework.task.intrface;

public class AgentTaskResponse
{
}
