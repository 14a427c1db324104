package com.adventnet.zoho.db.service;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.xml.parsers.DocumentBuilderFactory;

import com.zoho.sas.container.AppResources;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * For the server's tests: the web app's filters as web.xml declares and maps them, in its order, but for those named to leave out,
 * with the server's settings (conf/app.properties) that they read loaded as the start loads them.
 */
public final class WebXmlFilters
{
	private WebXmlFilters()
	{
	}

	public static void addTo(ServletContextHandler context, String... leftOut) throws Exception
	{
		AppResources.load(null, AppResources.getProperty("server.home") + File.separator + "conf" + File.separator + "app.properties");
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
		Map<String, FilterHolder> holders = new HashMap<>();
		NodeList filters = webXml.getElementsByTagName("filter");
		for (int i = 0; i < filters.getLength(); i++)
		{
			Element filter = (Element) filters.item(i);
			FilterHolder holder = new FilterHolder(Class.forName(text(filter, "filter-class")).asSubclass(javax.servlet.Filter.class));
			NodeList params = filter.getElementsByTagName("init-param");
			for (int j = 0; j < params.getLength(); j++)
			{
				holder.setInitParameter(text((Element) params.item(j), "param-name"), text((Element) params.item(j), "param-value"));
			}
			holders.put(text(filter, "filter-name"), holder);
		}
		NodeList mappings = webXml.getElementsByTagName("filter-mapping");
		for (int i = 0; i < mappings.getLength(); i++)
		{
			Element mapping = (Element) mappings.item(i);
			String name = text(mapping, "filter-name");
			if (!List.of(leftOut).contains(name))
			{
				context.addFilter(holders.get(name), text(mapping, "url-pattern"), EnumSet.of(DispatcherType.REQUEST));
			}
		}
	}

	private static String text(Element parent, String tag)
	{
		return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
