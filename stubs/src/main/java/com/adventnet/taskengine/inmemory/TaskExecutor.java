// Stand-in for the maker's task engine.
package com.adventnet.taskengine.inmemory;

public class TaskExecutor
{
}
