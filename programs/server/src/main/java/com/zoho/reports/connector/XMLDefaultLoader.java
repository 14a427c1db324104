package com.zoho.reports.connector;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A connector's defaults kept as XML: the file holds a service element per service (its name
 * attribute), and under it the combined views (view elements, each named by its name attribute).
 */
public class XMLDefaultLoader
{
	private final Document document;
	private String service;

	public XMLDefaultLoader(String filePath) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		document = factory.newDocumentBuilder().parse(new File(filePath));
	}

	public XMLDefaultLoader setService(String service)
	{
		this.service = service;
		return this;
	}

	/** The combined views of the service by name, in the file's order. */
	public Map<String, Element> getCombinedViewDetails()
	{
		Map<String, Element> views = new LinkedHashMap<>();
		NodeList services = document.getElementsByTagName("service");
		for (int i = 0; i < services.getLength(); i++)
		{
			Element serviceElement = (Element) services.item(i);
			if (service == null || service.equals(serviceElement.getAttribute("name")))
			{
				NodeList viewNodes = serviceElement.getElementsByTagName("view");
				for (int j = 0; j < viewNodes.getLength(); j++)
				{
					Element view = (Element) viewNodes.item(j);
					views.put(view.getAttribute("name"), view);
				}
			}
		}
		return views;
	}
}
