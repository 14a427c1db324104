// Stand-in for the maker's task engine.
package com.adventnet.taskengine.backup;

public class DbBackupTask
{
}
