package com.adventnet.zoho.db.onpremise.ha.filemerge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link FileMerger} for key=value files.
 *
 * <p>The primary's values win throughout, except for the context's preserve keys. Those keep this node's
 * own values.
 *
 * <p>Note that the output is deliberately <strong>not</strong> run through
 * {@link Properties#store(java.io.Writer, String)} - the file's existing lines, comments and blank lines keep
 * their place, only key lines are rewritten or dropped, and keys new to the file are appended at the end.
 */
public class PropertiesFileMerger implements FileMerger<PropertiesMergeContext>
{
	
	
	private static final Logger LOGGER = Logger.getLogger(PropertiesFileMerger.class.getName());
	
	
	/**
	 * Merges the source file's values into the target file.
	 *
	 * <p>Keys the source does not carry are dropped from the target, and the source's values overwrite the
	 * target's, except for the preserve keys, which keep the target's values.
	 */
	@Override
	public void merge(Path source, Path target, PropertiesMergeContext ctx) throws IOException
	{
		// Both files are read fully before the target is rewritten, since the output replaces the
		// target in place.
		Properties sourceProps = new Properties();    //from the primary
        Properties targetProps = new Properties(); //local copy
        
        try (FileReader r = new FileReader(source.toFile()))
        {
            sourceProps.load(r);
        }
        
        try (FileReader r = new FileReader(target.toFile()))
        {
            targetProps.load(r);
        }
        
        // Never null from fromJson. An empty set means the primary wins every key.
        Set<String> preserveKeys = ctx.getPreserveKeys();
        
        // Drop keys the source no longer carries, unless they are preserved
        targetProps.keySet().removeIf(k -> !sourceProps.containsKey(k) && !preserveKeys.contains(k.toString()));
        
        // Copy everything from source onto local props -
        // preserveKeys keep the local file's value
        for (String key : sourceProps.stringPropertyNames())
        {
            if (!preserveKeys.contains(key))
            {
                targetProps.setProperty(key, sourceProps.getProperty(key));
            }
        }
        
        // Re-reads the still unmodified target on disk for its line layout.
        writePreservingOrder(target, targetProps);
        
        LOGGER.log(Level.FINE, "[HA] Merged properties file :: {0}", target);
	}
	
	
	/*
	 * Escapes the characters Properties#load would otherwise unescape or strip, so a value written back
	 * is read again as the same value.
	 */
	private static String escapeValue(String value)
	{
		// Leaves 16 characters of headroom for escapes. "C:\dir" becomes "C:\\dir". For "  a" only
		// the first space is escaped, which is enough to stop load from stripping the rest.
		StringBuilder escaped = new StringBuilder(value.length() + 16);
		
		for (int i = 0; i < value.length(); i ++)
		{
			char c = value.charAt(i);
			if (c == '\\')
			{
				escaped.append("\\\\");
            }
            else if (c == '\t')
            {
            	escaped.append("\\t");
			}
			else if (c == '\n')
            {
            	escaped.append("\\n");
			}
            else if (c == '\r')
            {
            	escaped.append("\\r");
			}
			else if (c == '\f')
            {
            	escaped.append("\\f");
            }
            else if (c == ' ' && i == 0)
            {
            	escaped.append("\\ "); //a leading space would be dropped on load
            }
			else
            {
            	escaped.append(c);
            }
        }
        return escaped.toString();
    }
	
	
    /*
	 * Comments, blank lines and lines without '=' are written unchanged. A key=value line is rewritten with
	 *  the key's merged value, or dropped if the key is gone. Keys new to the file are appended at the end.
	 */
    private void writePreservingOrder(Path filePath, Properties properties) throws IOException
    {
    	// Collect lines, including comments and blank lines.
        List<String> existingLines = new ArrayList<>();
        Set<String> existingKeys = new HashSet<>();
                
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath.toFile())))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                existingLines.add(line);
                // Only unindented lines starting with '#' count as comments. A line without '=' is
                // not a key line, so its key is not registered here.
                if(!line.trim().isEmpty() && !line.startsWith("#"))
                {
                	// Limit 2 keeps any further '=' inside the value, e.g. "url=a=b" splits into
                	// "url" and "a=b".
                	String[] splitLine = line.split("=", 2);
                	if(splitLine.length >= 2)
                	{
                		existingKeys.add(splitLine[0].trim());
                	}
                }
            }
        }
        
        StringBuilder content = new StringBuilder();
        for (String line : existingLines)
        {
        	if (!line.trim().isEmpty() && !line.startsWith("#"))
            {
                String[] splitLine = line.split("=", 2);
                if (splitLine.length >= 2)
                {
                	String key = splitLine[0].trim();
                	if(!properties.containsKey(key))
                	{
                		continue;
                	}
                	// The line is rebuilt from the key alone, so spacing around '=' is normalised:
                	// "a = b" is written back as "a=b".
                	line = key + "=" + escapeValue(properties.getProperty(key)); //escaping
                }
            }
            content.append(line).append(System.lineSeparator());
        }
        
        // Append new properties that do not exist in the file
        for (String key : properties.stringPropertyNames())
        {
        	// New keys are appended in the iteration order of stringPropertyNames, which defines
        	// no order.
        	if (!existingKeys.contains(key))
            {
        		content.append(key).append("=").append(escapeValue(properties.getProperty(key))).append(System.lineSeparator());
            }
        }
        
        // Truncates and rewrites the whole file. Every line ends with the platform separator,
        // whatever the file used before.
        try (BufferedWriter w = new BufferedWriter(new FileWriter(filePath.toFile())))
        {
            w.write(content.toString());
        }
    }
}
