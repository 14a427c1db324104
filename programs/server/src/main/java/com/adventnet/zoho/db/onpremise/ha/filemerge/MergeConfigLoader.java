package com.adventnet.zoho.db.onpremise.ha.filemerge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the merge-config.json file into {@link MergeDefinition} objects for the FileMergeTask to consume.
 *
 * <p>Each entry needs at least a {@code relativePath} ( the file to reconcile, relative to SERVER_HOME ),
 * and resolves to a merger one of two ways - by omission, where {@link MergeType} is derived from the file
 * extension and its canonical merger used, or explicitly, by naming a {@link FileMerger} class in
 * {@code "merger"}, which then also parses the entry's context.
 *
 * <p>Note that {@code Class.forName} is invoked on the strength of the config alone, so whoever is able to write this
 * file chooses what runs on the schedule of the file merge task.
 */
public class MergeConfigLoader
{
	
	
	private static final Logger LOGGER = Logger.getLogger(MergeConfigLoader.class.getName());
	
	
	/**
	 * Parses merge-config.json from the given path and returns the merge definitions.
	 *
	 * <p>Each entry in the array needs at least a {@code relativePath}, with two optional fields to customize
	 * the merge behavior: {@code "context"} with the merger's options ( such as the list of keys preserved )
	 * and {@code "merger"}. Leave {@code "merger"} out to resolve one by extension;
	 *
	 * <pre>{@code
	 * [
	 *   {
	 *     "relativePath": "conf/server.properties",
	 *     "context": {
	 *       "preserveKeys": ["server.hostname", "server.port", ...]
	 *     }
	 *   }
	 * ]
	 * }</pre>
	 *
	 * @param configPath absolute path to merge-config.json
	 * @return list of merge definitions ready for the FileMergeTask
	 * @throws IOException if the config file cannot be read
	 */
	public static List<MergeDefinition> load(Path configPath) throws IOException
	{
		// The whole file is parsed before anything is returned. One bad entry, such as a missing
		// relativePath or an unloadable merger, throws, and no definitions are returned at all.
		String jsonContent = Files.readString(configPath);
		JSONArray arr = new JSONArray(jsonContent);
		List<MergeDefinition> definitions = new ArrayList<>();
		
		for(int i = 0; i < arr.length(); i ++)
		{
			JSONObject entry = arr.getJSONObject(i);
			String relativePath = entry.getString("relativePath");
			
			MergeType type = MergeType.fromExtension(relativePath);
			// Null when the entry has no context object. Both parseContext paths accept null.
			JSONObject contextJson = entry.optJSONObject("context");
			
			// The null default makes an absent "merger" key distinguishable from a present one.
			String mergerClassName = entry.optString("merger", null);
			FileMerger<?> merger;
			MergeContext context;
			if(mergerClassName == null)
			{
				merger = type.createMerger();
				context = type.parseContext(contextJson);
			}
			else
			{
				merger = createMerger(mergerClassName);
				// A named merger parses its own context, so ServerXMLFileMerger gets a
				// ServerXMLMergeContext rather than the XMLMergeContext its extension would give.
				context = merger.parseContext(contextJson);
			}
			
			definitions.add(new MergeDefinition(relativePath, type, context, merger));
		}
		
		LOGGER.log(Level.FINE, "[HA] Loaded {0} merge definitions from {1}", new Object[]{definitions.size(), configPath});
		return definitions;
	}
	
	
	/*
	 * Resolves the customized merger named in the config by creating a no-arg instance of it. The class is
	 * also what supplies this file's context, consulted above.
	 */
	private static FileMerger<?> createMerger(String mergerClassName) throws IOException
	{
		try
		{
			// The class needs a no-arg constructor and must implement FileMerger. A missing class,
			// constructor or interface all surface as an IOException.
			return (FileMerger<?>)Class.forName(mergerClassName).getDeclaredConstructor().newInstance();
		}
		catch (Exception exception)
		{
			throw new IOException("Failed to create the merger named in merge-config.json: " + mergerClassName, exception);
		}
	}
}
