// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.cloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** File helpers for cloud uploads. */
public final class CloudUtil
{
	private CloudUtil()
	{
	}

	/** Zips the folder's files, with paths relative to it, into zipPath. */
	public static void zipDirectory(File dir, String zipPath) throws IOException
	{
		Path base = dir.toPath();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(base))
		{
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath)))
		{
			for (Path file : files)
			{
				zip.putNextEntry(new ZipEntry(base.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
	}
}
