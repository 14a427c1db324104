// Stand-in for the maker's task engine.
package com.adventnet.taskengine;

public interface Task
{
}
