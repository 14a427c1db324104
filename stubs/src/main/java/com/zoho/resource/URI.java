// Stand-in for the maker's REST resource library.
package com.zoho.resource;

/**
 * A resource of the accounts service. After a request it holds the id of the resource instance
 * that the request created or named, and the representation that the service answered with.
 */
public class URI
{
	private String resourceInstance;
	private Representation representation = new Representation(new RepresentationProto.PBRepresentation());

	public String getResourceInstance()
	{
		return resourceInstance;
	}

	protected void setResourceInstance(String resourceInstance)
	{
		this.resourceInstance = resourceInstance;
	}

	public Representation getRepresentation()
	{
		return representation;
	}

	protected void setRepresentation(Representation representation)
	{
		this.representation = representation;
	}
}
