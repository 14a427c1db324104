package com.adventnet.zoho.client.report.advancedtool;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves every external entity or DTD of the queries file to nothing, so reading the file
 * fetches no other file or URL.
 */
public class DummyEntityResolver implements EntityResolver
{
	public InputSource resolveEntity(String publicId, String systemId)
	{
		return new InputSource(new StringReader(""));
	}
}
