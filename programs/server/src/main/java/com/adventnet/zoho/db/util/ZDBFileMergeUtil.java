/*
 * Builds one JavaScript bundle from module list files: each list names source files, and the lines
 * of those files are joined in order into one output file. mergeFiles() passes the core module
 * group, then the chart module group, then the end module to updateModulesList, which appends
 * existing source files to one shared list. That list is then written to jschart/zc.js under the
 * chart directory. The order of names in the colon-separated constants is therefore the order of
 * code in the bundle.
 */
package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.staticcontent.ZDBContentCacheServlet;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ZDBFileMergeUtil 
{
	public static final String ZCCOREMODULES             = "core:utils:axis:plot:legend:events:formatter:tooltip:canvascore:slidermarker";
	public static final String ZCMODULES                 = "bar:line:area:scatter:pie:funnel:web:pyramid:sunburst:dial:packedbubble:bubblepie:heatmap:bullet:gantt:threshold:annotation:zoom:scroll:label:loader:zotheme:canvasbar:canvasscatter:canvasarea:canvasline:canvasheatmap";
	public static final String ZCMODULE_END              = "end";
	/**
	 * Resolved once when the class loads; the context path property is used as a prefix as it
	 * stands, with no separator added before zdbjs.
	 */
	public static final String ZOHOCHARTS_DIR_PATH       = AppResources.getProperty("app.contextPath")+"zdbjs";
	
	public static void mergeFiles() throws FileNotFoundException, IOException 
	{
		List<File> list = new ArrayList();
		updateModulesList(ZCCOREMODULES,list);
		updateModulesList(ZCMODULES,list);
		updateModulesList(ZCMODULE_END,list);
		mergeFiles(list, ZOHOCHARTS_DIR_PATH + "/jschart/zc.js");
	}

	/**
	 * For each colon-separated name, reads zcjs_list/<name>.txt if it exists and treats every
	 * non-blank trimmed line as a path under src/zcjs. List files or sources that don't exist are
	 * skipped without error; for example core:utils reads core.txt and then utils.txt.
	 */
	static void updateModulesList(String moduleName,List modulesLst) throws FileNotFoundException, IOException 
	{
		List<String> filesList = new ArrayList();
		String[] modules = moduleName.split(":");
		for (String module : modules) 
		{
			File moduleFile = new File(ZOHOCHARTS_DIR_PATH + "/zohocharts/build/zcjs_list/" + module + ".txt");
			if( moduleFile.exists() )
			{
				try (BufferedReader br = new BufferedReader(new FileReader(moduleFile)))
				{
				String line;
				while ((line = br.readLine()) != null)
				{
					if(!line.trim().equals(""))
					{
						String path = ZOHOCHARTS_DIR_PATH + "/zohocharts/src/zcjs/" + line.trim();
						// filesList is local to this call, so a repeated path is dropped only
						// within one group; the same file named in both the core and chart groups
						// is appended twice.
						if( filesList.contains(path) )
						{
							continue;
						}
						
						filesList.add(path);
						File file = new File(path);
						if( file.exists() )
						{
							modulesLst.add(file);
						}
					}
				}
				}
			}
		}
	}

	/**
	 * Existing content is truncated. Each input is read as UTF-8 and rewritten line by line, so
	 * line endings become the platform separator and every file ends with one; an empty list
	 * leaves an empty file.
	 */
	public static void mergeFiles(List<File> files, String mergedFile) throws UnsupportedEncodingException, FileNotFoundException, IOException 
	{
		File yourFile = new File(mergedFile);
		yourFile.createNewFile();
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(yourFile), "utf-8")))
		{
			for(File f : files) 
			{
				FileInputStream fis = null;
				try
				{
					fis = new FileInputStream(f);
					BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "utf-8"));

					String aLine;
					while ((aLine = reader.readLine()) != null) 
					{
						writer.write(aLine);
						writer.newLine();
					}

					reader.close();
				} 
				catch(IOException ioe) 
				{
					throw ioe;
				}
				finally {
					if (fis != null)
						fis.close();
				}
			}
		} 
	}
	
	/**
	 * True only in development mode with setting mapchart.enable.zcmerge equal to "true"; the
	 * setting defaults to "false".
	 */
	public static Boolean isMapChartFileMergeEnabled()
	{
		boolean isDev = ZDBContentCacheServlet.ISDEVELOPMENTMODE;
		if( isDev && "true".equals(ZDBGlobalSettings.get("mapchart.enable.zcmerge","false")) )
			return true;
		return false;
		
	}
}
