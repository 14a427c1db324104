// Stand-in for the maker's REST resource library.
package com.zoho.resource;

public class RepresentationProto
{
}
