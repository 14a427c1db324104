/*
 * Stores files through the CreatorFileAPI singleton. File and String writes wrap their data in a
 * stream and hand it to the InputStream overload, which calls addFile and always closes that
 * stream. Reads check isFileExist before getFile. The read without a zuid first gets one from
 * AppCreatorUtil.getOwnerZuid and then delegates to the two-argument read.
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
			// Closes the stream if it was opened but the delegated call failed before closing it;
			// closing an already closed FileInputStream has no effect.
			if (fis != null) {
				fis.close();
			}
		}
	}
	
	public void storeFile(Long zuid, String fileContent, String toFile) throws Exception{
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] FileStoreBean storeFile");	
		ByteArrayInputStream bis = null;
		try{
			// getBytes() uses the platform default charset, so the stored bytes depend on the
			// JVM's encoding.
			bis = new ByteArrayInputStream(fileContent.getBytes());
			storeFile(zuid, bis,toFile);
		}finally{
		  if(bis != null){
			  bis.close();
		  }
		}
	}

	public void storeFile(Long zuid, InputStream is, String toFile) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] FileStoreBean storeFile");

		try {
			CreatorFileAPI.getInstance().addFile(toFile, is);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		} finally {
			// Closes the caller's stream on success and on failure alike, so callers must not use
			// it after this call.
			if (is != null) {
				is.close();
			}
		}
	}

	public InputStream getFileAsStream(String fileName) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] FileStoreBean getFileAsStream");
		Long zuid = AppCreatorUtil.getOwnerZuid();
		return getFileAsStream(zuid, fileName);
	}
	
	public InputStream getFileAsStream(Long zuid, String fileName) throws Exception {
		if (CreatorFileAPI.getInstance().isFileExist(fileName)) {
			LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] FileStoreBean isFileExist");
			return CreatorFileAPI.getInstance().getFile(fileName);
		}
		// A missing file is reported as FileNotFoundException, never as a null stream.
		throw new FileNotFoundException("No such file [" + fileName + "] exists");
	}

	public void delete(Long zuid, String fileName) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] FileStoreBean delete");
		CreatorFileAPI.getInstance().deleteFile(fileName);
	}

}
