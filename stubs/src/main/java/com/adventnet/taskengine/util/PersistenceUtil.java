// Stand-in for the maker's task engine.
package com.adventnet.taskengine.util;

public class PersistenceUtil
{
}
