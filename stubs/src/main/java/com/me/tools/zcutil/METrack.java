// Stand-in for the maker's usage tracking tools.
package com.me.tools.zcutil;

public class METrack
{
}
