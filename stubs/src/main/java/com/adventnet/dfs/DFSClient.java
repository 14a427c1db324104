// Stand-in for the maker's distributed file system client: files are kept as blocks in a local folder (the setting dfs.local.dir, by default <server.home>/dfs).
package com.adventnet.dfs;

import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Writes a file as a new block and reads or deletes it by its path and block id. A block is the
 * folder <root>/<service>/<block id>; the file keeps its path's name inside it.
 */
public class DFSClient
{
	private final String user;
	private final String service;
	private String blockId;

	DFSClient(String user, String service)
	{
		this.user = user;
		this.service = service;
	}

	String getUser()
	{
		return user;
	}

	String getService()
	{
		return service;
	}

	/** A stream that writes the file into a new block; the block's id is getBlockId() from then on. replicate asks for copies on other nodes, which a local store does not have. */
	public OutputStream write(String filePath, boolean replicate) throws IOException
	{
		String newBlockId = UUID.randomUUID().toString();
		File file = file(filePath, newBlockId);
		if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
		{
			throw new IOException("Cannot create the block folder " + file.getParentFile());
		}
		OutputStream out = new FileOutputStream(file);
		blockId = newBlockId;
		return out;
	}

	/** The block of the last write. */
	public String getBlockId()
	{
		return blockId;
	}

	/** The file's content; fromCache asks for a cached copy, which a local store reads the same way. */
	public InputStream read(String filePath, String blockId, boolean fromCache) throws IOException
	{
		File file = file(filePath, blockId);
		if (!file.isFile())
		{
			throw new FileNotFoundException("No file " + filePath + " in block " + blockId);
		}
		return new FileInputStream(file);
	}

	/** Deletes the file and its block; false when it is not there. */
	public boolean delete(String filePath, String blockId) throws IOException
	{
		File file = file(filePath, blockId);
		boolean deleted = file.delete();
		file.getParentFile().delete();
		return deleted;
	}

	void reset()
	{
		blockId = null;
	}

	private File file(String filePath, String block) throws IOException
	{
		if (block == null || !block.matches("[0-9a-fA-F-]+"))
		{
			throw new IOException("Bad block id " + block);
		}
		String root = AppResources.getProperty("dfs.local.dir", AppResources.getProperty("server.home") + File.separator + "dfs");
		return new File(new File(new File(root, service), block), new File(filePath).getName());
	}
}
