// Stand-in for the maker's client view framework.
package com.adventnet.client.util;

public class DataUtils
{
}
