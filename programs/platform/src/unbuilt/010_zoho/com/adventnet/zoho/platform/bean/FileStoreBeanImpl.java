/*
 * Stores, reads and deletes files through CreatorFileAPI, addressed by file name. The File and
 * String forms of storeFile open a stream and hand it to the InputStream form, which writes it
 * with addFile and closes it. Reading checks that the file exists first, so a missing name fails
 * with FileNotFoundException.
 */
package com.adventnet.zoho.platform.bean;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.zoho.creator.file.CreatorFileAPI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileStoreBeanImpl implements FileStoreBean {

	private static final Logger LOGGER = Logger.getLogger(FileStoreBeanImpl.class.getName());


	public void storeFile(Long zuid, File file, String toFile) throws Exception {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			storeFile(zuid, fis, toFile);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}
	
	@Override
	public void storeFile(Long zuid, String fileContent, String toFile)throws Exception {
		ByteArrayInputStream bis = null;
		try {
			// getBytes uses the platform default charset, so the stored bytes depend on the JVM's
			// encoding setting.
			byte[] conInfoBuf = fileContent.getBytes();
			bis = new ByteArrayInputStream(conInfoBuf);
			storeFile(zuid, bis, toFile);
		} finally {
			if (bis != null) {
				bis.close();
			}
		}
	}

	/**
	 * A failure from addFile is logged and rethrown to the caller. The stream is closed in
	 * every case.
	 */
	public void storeFile(Long zuid, InputStream is, String toFile) throws Exception {
		try {
			CreatorFileAPI.getInstance().addFile(toFile, is);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Takes the zuid from AppCreatorUtil.getOwnerZuid and delegates to the two-argument form.
	 */
	public InputStream getFileAsStream(String fileName) throws Exception {
		Long zuid = AppCreatorUtil.getOwnerZuid();
		return getFileAsStream(zuid, fileName);
	}

	public InputStream getFileAsStream(Long zuid, String fileName) throws Exception {
		if (CreatorFileAPI.getInstance().isFileExist(fileName)) {
			return CreatorFileAPI.getInstance().getFile(fileName);
		} else {
			throw new FileNotFoundException("No such file [" + fileName + "] exists");
		}
	}
	@Override
	public void delete(Long zuid, String fileName) throws Exception {
		CreatorFileAPI.getInstance().deleteFile(fileName);
	}
}
