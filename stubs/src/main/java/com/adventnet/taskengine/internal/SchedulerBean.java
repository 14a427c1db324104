// Stand-in for the maker's task engine.
package com.adventnet.taskengine.internal;

public class SchedulerBean
{
}
