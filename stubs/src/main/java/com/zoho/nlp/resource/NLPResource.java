// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.resource;

import com.zoho.nlp.raz.RAZResource;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** The library's resources: its settings, read from conf/nlp_properties/nlp_properties.txt under the server home. */
public class NLPResource
{
	NLPResource()
	{
	}

	/** Reads the settings file under the server home, when there is one, into the engine's settings. */
	public void loadModels(String serverHome) throws IOException
	{
		File file = new File(serverHome, "conf" + File.separator + "nlp_properties" + File.separator + "nlp_properties.txt");
		if (!file.isFile())
		{
			return;
		}
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath()))
		{
			props.load(in);
		}
		Map<String, String> values = new HashMap<>();
		for (String name : props.stringPropertyNames())
		{
			values.put(name, props.getProperty(name));
		}
		RAZResource.updateDynamicProp(values);
	}
}
