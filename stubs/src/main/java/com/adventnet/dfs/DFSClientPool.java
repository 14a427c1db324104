// Stand-in for the maker's distributed file system client.
package com.adventnet.dfs;

public class DFSClientPool
{
}
