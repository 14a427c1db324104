package com.adventnet.zoho.db.onpremise.memory;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HeapSizeChanger {

	/** The logger. */
	private static Logger logger = Logger.getLogger(HeapSizeChanger.class.getName());

	/** The file location. */
	static final String FILE_LOCATION = System.getProperty("server.home") + File.separatorChar + "bin" +File.separatorChar;
	
	/** The conf file location. */
	static final String CONF_FILE_LOCATION = ".."+ File.separator + "conf" + File.separator + "wrapper.conf";
	
	/** The conf file location linux. */
	static final String CONF_FILE_LOCATION_LINUX = ".."+ File.separator + "conf" + File.separator + "wrapper_linux.conf";
	
	/** The max size key. */
	static final String MAX_SIZE_KEY = "-Xmx";
	
	/** The wrapper max size key. */
	static final String WRAPPER_MAX_SIZE_KEY = "wrapper.java.maxmemory";
	
	/** The mb. */
	static long mb = 1024*1024;
	
	/** The Constant DEFAULT_HEAP_SIZE. */
	static final int DEFAULT_HEAP_SIZE = 1024;
	
	/** The Constant INCREMENTAL_HEAP_SIZE. */
	static final int INCREMENTAL_HEAP_SIZE = 512;
	
	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		try {
			//change the heap size based on memory/4.
			long memorySize = getMaxPossibleHeap();
			changeHeapSize(String.valueOf(memorySize));
		} catch (Exception e) {
			logger.log(Level.INFO,"Can't change heap size.exception occured");
			e.printStackTrace();
		}
	}
	/**
	 * Gets the max possible heap.
	 *
	 * @return the max possible heap
	 * @throws Exception the exception
	 */
	public static long getMaxPossibleHeap() throws Exception{
		long toReturn = 0L;
		Object ram= getRamSize();

		toReturn = ((long)ram)/(4)/mb;

		//on a 32 bit JVM use a heap of 1330mb.
		if(System.getProperty("sun.arch.data.model").endsWith("32")) {
			toReturn = 1330L;
		}
		return toReturn;

	}

	/**
	 * Gets the ram size.
	 *
	 * @return the ram size
	 * @throws Exception the exception
	 */
	public static Object getRamSize() throws Exception{
		OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		if (System.getProperty("os.name").startsWith("Win") || System.getProperty("os.name").startsWith("win"))
		{
			return operatingSystemMXBean.getTotalSwapSpaceSize();
		}
		return operatingSystemMXBean.getTotalPhysicalMemorySize();
	}



	/**
	 * Apply the new heap size to the wrapper configuration and the startup script.
	 *
	 * @param value the value
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void changeHeapSize(String value) throws IOException {
		if (System.getProperty("os.name").startsWith("Win") || System.getProperty("os.name").startsWith("win"))
		{
			changeInFile(FILE_LOCATION, WRAPPER_MAX_SIZE_KEY, value,CONF_FILE_LOCATION,true);
			changeInFile(FILE_LOCATION, MAX_SIZE_KEY, value, "run.bat" ,false);
		}else{
			changeInFile(FILE_LOCATION, WRAPPER_MAX_SIZE_KEY, value,CONF_FILE_LOCATION_LINUX,true);
			changeInFile(FILE_LOCATION, MAX_SIZE_KEY, value, "run.sh" ,false);
		}

	}

	/**
	 * Change in file.
	 *
	 * @param fileLocation the file location
	 * @param toFind the to find
	 * @param toReplace the to replace
	 * @param fileName the file name
	 * @param isWrapper the is wrapper
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void changeInFile(String fileLocation,String toFind,String toReplace,String fileName,boolean isWrapper) throws IOException {
		File tmpFile = new File(fileLocation+File.separatorChar+".."+File.separatorChar+"temp.tmp");

		fileLocation = fileLocation + fileName;
		File file = new File(fileLocation);
		PrintWriter pw = new PrintWriter(tmpFile);
		BufferedReader br = new BufferedReader(new FileReader(file));
		boolean found = false;
		String line;
		while((line = br.readLine()) != null)
		{
			if (line.contains(toFind)) {
				line=reformString(line, toFind, toReplace,isWrapper);
				found = true;
			}
			pw.println(line);
		}
		if(!found && isWrapper){
			pw.println(WRAPPER_MAX_SIZE_KEY + "=" + toReplace);
		}
		br.close();
		pw.close();
		try{
			file.delete();
			tmpFile.renameTo(file);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static String reformString(String line,String toFind,String toReplace,boolean isWrapper){
		StringBuilder returnString = new StringBuilder();
		String[] tokens = line.split("\\s+");

		for (String s : tokens) {
			if (s.startsWith(toFind)) {
				int current_size = Integer.parseInt(s.replaceAll("[^0-9]", ""));
				int next_size = Integer.parseInt(toReplace.replaceAll("[^0-9]", ""));
				if (current_size == DEFAULT_HEAP_SIZE && next_size > (DEFAULT_HEAP_SIZE *2)) {
					next_size = DEFAULT_HEAP_SIZE*2;
				} else if (current_size + INCREMENTAL_HEAP_SIZE <= next_size) {
					next_size = current_size + INCREMENTAL_HEAP_SIZE;
				} 
				if(isWrapper){
					toReplace = WRAPPER_MAX_SIZE_KEY+"="+next_size;
				}else{
					toReplace = MAX_SIZE_KEY + next_size+"m";
				}
				returnString.append(toReplace);
			}else{
				returnString.append(s);
			}
			returnString.append(" ");
		}

		return returnString.toString();
	}
}
