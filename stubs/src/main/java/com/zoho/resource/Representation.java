// Stand-in for the maker's REST resource library.
package com.zoho.resource;

/** What a resource request answered. */
public class Representation
{
	private final RepresentationProto.PBRepresentation pbr;

	public Representation(RepresentationProto.PBRepresentation pbr)
	{
		this.pbr = pbr;
	}

	public RepresentationProto.PBRepresentation getPbr()
	{
		return pbr;
	}
}
