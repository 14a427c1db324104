// Stand-in for the maker's usage tracking tools.
package com.me.tools.upload;

public class Response
{
}
