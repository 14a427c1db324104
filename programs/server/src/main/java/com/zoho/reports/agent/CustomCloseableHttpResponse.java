package com.zoho.reports.agent;

import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;

/** A response read over a plain URL connection, handed on as an HTTP client response: status, body and headers. */
public class CustomCloseableHttpResponse extends BasicHttpResponse implements CloseableHttpResponse
{
	public CustomCloseableHttpResponse(int statusCode, String body, Map<String, String> headers)
	{
		super(HttpVersion.HTTP_1_1, statusCode, null);
		String contentType = null;
		for (Map.Entry<String, String> header : headers.entrySet())
		{
			// The status line comes under a null name; it is no header.
			if (header.getKey() != null && !"null".equals(header.getKey()))
			{
				addHeader(header.getKey(), header.getValue());
				if ("Content-Type".equalsIgnoreCase(header.getKey()))
				{
					contentType = header.getValue();
				}
			}
		}
		ContentType type = ContentType.TEXT_PLAIN;
		try
		{
			if (contentType != null)
			{
				type = ContentType.parse(contentType);
			}
		}
		catch (RuntimeException e)
		{
			// A content type that cannot be parsed leaves the body as plain text.
		}
		setEntity(new StringEntity(body == null ? "" : body, type));
	}

	@Override
	public void close()
	{
		// The body is held in memory; there is no connection to release.
	}
}
