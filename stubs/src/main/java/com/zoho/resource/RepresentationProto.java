// Stand-in for the maker's REST resource library.
package com.zoho.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The representation that a resource request answers with: here its response headers. */
public final class RepresentationProto
{
	private RepresentationProto()
	{
	}

	public static final class PBRepresentation
	{
		/** One header of the response. */
		public static final class ResponseHeader
		{
			private final String headerName;
			private final String headerValue;

			public ResponseHeader(String headerName, String headerValue)
			{
				this.headerName = headerName;
				this.headerValue = headerValue;
			}

			public String getHeaderName()
			{
				return headerName;
			}

			public String getHeaderValue()
			{
				return headerValue;
			}
		}

		private final List<ResponseHeader> responseHeaders = new ArrayList<>();

		public PBRepresentation addResponseHeader(String name, String value)
		{
			responseHeaders.add(new ResponseHeader(name, value));
			return this;
		}

		public List<ResponseHeader> getResponseHeaderList()
		{
			return Collections.unmodifiableList(responseHeaders);
		}
	}
}
