package com.adventnet.zoho.db.onpremise.ha.filemerge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link FileMerger} for files that carry no mergeable structure, such as an archive or an image.
 *
 * <p>A binary file has no internal structure to reconcile, so the merged content is simply the primary's version of
 * the file, as-is. No context is needed for this.
 */
public class BinaryFileMerger implements FileMerger<MergeContext>
{
	
	
	private static final Logger LOGGER = Logger.getLogger(BinaryFileMerger.class.getName());
	
	
	/**
	 * Overwrites the target with the source ( the primary's content ), copied as-is.
	 */
	@Override
	public void merge(Path source, Path target, MergeContext ctx) throws IOException
	{
		// The task only merges files that already exist locally, so the target is always present.
		// Without REPLACE_EXISTING this copy would throw instead of overwriting. The context is
		// unused.
		Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
		
		LOGGER.log(Level.FINE, "[HA] Binary file copied :: {0}", target);
	}
}
