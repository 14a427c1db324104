package com.adventnet.zoho.db.onpremise.ha.filemerge;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Represents the type of merge to be performed on a merge definition.
 *
 * <p>Currently two formats are supported, plus the catch-all fallback so an unknown extension is never left
 * unconfigured. Notably <strong>server.xml has no type of its own</strong> ( it carries this node's own ports,
 * so it needs the dedicated {@link ServerXMLFileMerger}, named explicitly in its config entry ).
 */
public enum MergeType
{
	
	
	/** Key=value files. */
	PROPERTIES(PropertiesFileMerger.class, "properties", "conf")
	{
		@Override
		public MergeContext parseContext(JSONObject json)
		{
			return PropertiesMergeContext.fromJson(json);
		}
	},
	
	
	/** XML files. */
	XML(XMLFileMerger.class, "xml")
	{
		@Override
		public MergeContext parseContext(JSONObject json)
		{
			return XMLMergeContext.fromJson(json);
		}
	},
	
	
	/** Binary files, archives, and non-xml non-properties files. */
	BINARY(BinaryFileMerger.class)
	{
		@Override
		public MergeContext parseContext(JSONObject json)
		{
			// Ignores the JSON and returns a fresh context with no options.
			return new MergeContext() {};
		}
	};
	
	
	private final Class<? extends FileMerger<?>> mergerClass;
	private final String[] extensions;
	
	
	/**
	 * Every merger class listed here needs a no-arg constructor, as createMerger builds it
	 * reflectively.
	 */
	MergeType(Class<? extends FileMerger<?>> mergerClass, String... extensions)
	{
		this.mergerClass = mergerClass;
		this.extensions = extensions;
	}
	
	
	/**
	 * Parses this format's merge context from a merge definition, the counterpart to {@link FileMerger#parseContext}
	 * for the mergers resolved purely by their extension.
	 *
	 * @param json definition's {@code context} object, or {@code null} when the definition has none
	 * @return the parsed context
	 */
	public abstract MergeContext parseContext(JSONObject json);
	
	
	/**
	 * Creates a new instance of the merger for this format. The cast to the caller's context type is unchecked.
	 *
	 * @return a new {@link FileMerger} instance
	 */
	@SuppressWarnings("unchecked")
	public <C extends MergeContext> FileMerger<C> createMerger()
	{
		// Failure is unchecked, so it propagates through MergeConfigLoader.load and ends the
		// cycle's loading.
		try
		{
			return (FileMerger<C>) mergerClass.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new RuntimeException("Failed to create merger: " + mergerClass.getSimpleName(), e);
		}
	}
	
	
	/**
	 * Resolves the merge format for a file, based on its extension.
	 *
	 * @param fileName the file name ( relative path or just name )
	 * @return the matching MergeType, or BINARY if no extension matched
	 */
	public static MergeType fromExtension(String fileName)
	{
		// The last dot in the whole path counts, so a dot in a directory name is taken as one.
		// "conf.d/app" yields "d/app" and resolves to BINARY.
		int dotIndex = fileName.lastIndexOf('.');
		if(dotIndex < 0)
		{
			return BINARY;
		}
		
		// Lowercased, so "A.XML" resolves to XML. "conf" files resolve to PROPERTIES.
		String ext = fileName.substring(dotIndex + 1).toLowerCase();
		
		// BINARY declares no extensions, so it is reached only through this fallback.
		return Arrays.stream(values())
				.filter(t -> Arrays.asList(t.extensions).contains(ext))
				.findFirst()
				.orElse(BINARY);
	}
}
