/*
 * Declares how to store, read and delete named files: writes take a File, a String or an
 * InputStream, and every operation takes a zuid except one read overload.
 */
package com.adventnet.zoho.platform.bean;

import java.io.File;
import java.io.InputStream;

public interface FileStoreBean {

	String FILE_STORE_CONF = "ZohoCreatorFiles";

	void storeFile(Long zuid, File file, String toFile) throws Exception;
	
	void storeFile(Long zuid, String fileContent, String toFile) throws Exception;

	void storeFile(Long zuid, InputStream is, String toFile) throws Exception;

	InputStream getFileAsStream(Long zuid,String fileName) throws Exception;
	
	public InputStream getFileAsStream(String fileName) throws Exception;

	void delete(Long zuid, String fileName) throws Exception;

}
