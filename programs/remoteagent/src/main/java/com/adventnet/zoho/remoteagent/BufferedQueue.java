package com.adventnet.zoho.remoteagent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * class for buffering information to queue. Information can be buffered if a
 * task is in progress for a long time, and need to be queued up. If the local
 * queue size is full, queue data will be persisted in files of the size
 * Qsize, so that next set of items can be queued in
 * memory. 
 */
public class BufferedQueue {
	/**
	 * holds the items to be queued.
	 */
	private Vector inQ;

	/**
	 * holds the items to be retrieved; items are retrieved from there.
	 */
	private Vector outQ;

	/**
	 * holds count of local stored files for input queue 
	 */
	private int dataFilesStartCount = 0;

	/**
	 * Index for the next spill file to be written. Files numbered from dataFilesStartCount up to,
	 * but not including, this value are still waiting to be read.
	 */
	private int dataFilesEndCount = 0;

	/**
	 * local file name that need to be used
	 */
	private String fileName;

	/**
	 * directory where input queue files will be stored in the local disk.
	 */
	private File directory;

	/**
	 * holds maximum size that can be buffered in memory.
	 */
	private int qSize;

	/**
	 * Flag indicating whether its closed..
	 */
	private boolean freezeQ = false;

	/**
	 * used as default size for local memory queues (if not specified)
	 */
	private final int defaultsize = 500;

	/**
	 * constructor for buffering input.
	 * @param strDir directory where input queue files will be stored in the
	 *            local disk.
	 * @param fileName filename to be given as the input queue saved file.
	 * @param qSize holds maximum size that can be buffered in memory(See
	 *            memory).
	 */
	public BufferedQueue(String strDir, String fileName, int qSize) {
		// Vector rejects a negative capacity, so a negative qSize throws here; the default below
		// only replaces zero.
		this.inQ = new Vector(qSize);
		if (qSize > 0) {
			this.qSize = qSize;
		} else {
			this.qSize = defaultsize;
		}
		this.directory = new File(strDir + File.separator);
		// If mkdirs fails, the exists check below turns that into an IllegalArgumentException.
		if (!directory.isDirectory()) {
			directory.mkdirs();
		}
		if (!directory.exists()) {
			throw new IllegalArgumentException(strDir
					+ " temp directory does not exist");
		}
		this.fileName = fileName;
		// get start and end counts from visible files;
		resetFileCounts();
		File memFile = getMemFile();
		// MEMORY.dmp holds the outQ saved by close(). It comes before the numbered files because
		// it held the items that were next in line.
		if (memFile.exists()) {
			outQ = loadFromFile(memFile);
		}
		// loadFromFile returns null for a file that is missing or unreadable, so this skips that
		// file number and tries the next.
		while ((outQ == null) && (dataFilesEndCount > dataFilesStartCount)) {
			outQ = loadFromFile(getNextReadFile());
		}

		if (outQ == null) {
			outQ = new Vector(qSize);
		}
	}

	/**
	 * add an item to the queue. If the queue is full, then data will be
	 * pushed to the file, if available.
	 * @param obj
	 * @return false if queue is full and not able to store to file, else true.
	 */
	public synchronized boolean add(Object obj) {
		if (freezeQ) {
			return false;
		}
		// When inQ is full, all of it is written to one numbered file. Each attempt takes a new
		// file number, and a failed attempt leaves a number with no file, which get() later skips.
		if (inQ.size() >= qSize) {
			int tryCount = 0;
			while ((saveToFile(inQ, getNextWriteFile()) == false)
					&& (tryCount < 10)) {
				tryCount++;
			}
			// After 10 failed writes, obj is not added and inQ keeps its items.
			if (tryCount == 10) {
				return false;
			}
			inQ.removeAllElements();
		}
		inQ.add(obj);
		return true;
	}

	/**
	 * get an item from the queue, which is first input. If the input queue has
	 * values in file, then it tries to get that from the queue.
	 * @return first index item, null if there is no items found.
	 */
	public synchronized Object get() {
		if (freezeQ) {
			return null;
		}
		// Items go out in the order they came in. Spilled files hold older items than inQ, so they
		// are read before inQ is used.
		if (outQ.size() == 0) {
			if (dataFilesEndCount > dataFilesStartCount) {
				outQ = loadFromFile(getNextReadFile());
				while ((outQ == null)
						&& (dataFilesEndCount > dataFilesStartCount)) {
					outQ = loadFromFile(getNextReadFile());
				}
				if (outQ == null) {
					// No file could be read, so inQ becomes outQ and a fresh inQ takes its place.
					outQ = inQ;
					inQ = new Vector(qSize);
					if (outQ.size() == 0) {
						return null;
					}
				}
			} else {
				outQ = inQ;
				inQ = new Vector(qSize);
				if (outQ.size() == 0) {
					return null;
				}
			}
		}
		return outQ.remove(0);
	}

	/**
	 * get an entire Vector of items from queue. Not supported by this queue;
	 * always throws.
	 */
	public Vector getNextBatch() {
		throw new UnsupportedOperationException(
				"Allowed only for Buffers of type BATCH");
	}

	/**
	 * Closes the queue operations, so that no items can be pushed or popped.
	 * All items in input Queue will be saved to file.
	 */
	public synchronized void close() {
		// Set first so that add() and get() return at once from here on.
		freezeQ = true;
		if (inQ.size() > 0) {
			// inQ goes to the next numbered file and outQ to MEMORY.dmp, which the constructor
			// loads first.
			saveToFile(inQ, getNextWriteFile());
		}
		if (outQ.size() > 0) {
			saveToFile(outQ, getMemFile());
		}
		inQ.removeAllElements();
		outQ.removeAllElements();
	}

	/**
	 * Returns state of memory
	 *
	 * @return true if Queue is empty. This is done by checking if the memory
	 *         queues and file queues are empty
	 */
	public synchronized boolean isEmpty() {
		// A closed queue reports empty even when its items are stored on disk.
		if (freezeQ) {
			return true;
		}
		if ((inQ.size() <= 0)
				&& (outQ.size() <= 0)
				&& (dataFilesEndCount <= dataFilesStartCount)) {
			return true;
		}
		return false;
	}

	/**
	 * Get the correct file name for writing input queue items.
	 */
	private synchronized File getNextWriteFile() {
		// For example, fileName "q" with dataFilesEndCount 3 gives q3.dmp, and the count moves to
		// 4.
		File nextFile = new File(directory, fileName + dataFilesEndCount
				+ ".dmp");
		dataFilesEndCount++;
		return nextFile;
	}

	/**
	 * Get the correct file to read output queue items, in the order of 
	 * first written first read (FIFO)
	 */
	private synchronized File getNextReadFile() {
		File nextFile = new File(directory, fileName + dataFilesStartCount
				+ ".dmp");
		dataFilesStartCount++;
		return nextFile;
	}

	/**
	 * @return MemoryFile to store data while closing
	 */
	private synchronized File getMemFile() {
		// The name does not depend on fileName, so all queues using the same directory share this
		// one file.
		return new File(directory, "MEMORY.dmp");
	}

	// Save input vector to a file
	private synchronized boolean saveToFile(Vector persistV, File outFile) {
		FileOutputStream fout = null;
		ObjectOutputStream out = null;
		try {
			fout = new FileOutputStream(outFile);
			out = new ObjectOutputStream(fout);
			out.writeObject(persistV);
			out.flush();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (fout != null) {
					fout.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		out = null;
		fout = null;
		return true;
	}

	/**
	 * Load local file contents to the ouput queue stream. (For temporary saved
	 * input queue items)
	 */
	private synchronized Vector loadFromFile(File inFile) {
		FileInputStream fin = null;
		ObjectInputStream oin = null;
		Vector persistV = null;
		try {
			fin = new FileInputStream(inFile);
			oin = new ObjectInputStream(fin);
			persistV = (Vector) oin.readObject();
		} catch (Exception exp) {
			persistV = null;
		} finally {
			try {
				if (oin != null) {
					oin.close();
				}
				if (fin != null) {
					fin.close();
				}
				// The file is deleted even when it could not be read, and its items go with it.
				deleteFile(inFile);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return persistV;
	}

	/**
	 * deletes the given local file from the local disk. Method called only within
	 * this class.
	 */
	public synchronized void deleteFile(File inF) {
		if (inF.exists()) {
			inF.delete();
		}
	}

	/**
	 * Get the last start and end counts of file, before deleting the same,
	 * reset to not use old file names.
	 */
	private synchronized void resetFileCounts() {
		// Every file whose name starts with fileName must be fileName, then an integer, then a
		// four-character suffix. Otherwise parseInt throws out of the constructor.
		int min = -1, max = -1, currVal;
		File[] fileList = directory.listFiles();
		String currFile, fileNumber;
		for (int i = 0; i < fileList.length; i++) {
			currFile = fileList[i].getName();
			if (currFile.startsWith(fileName)) {

				fileNumber = currFile.substring(fileName.length(), currFile
						.length() - 4); // 4 = length of ".dmp"
				currVal = Integer.parseInt(fileNumber);
				if ((currVal <= min) || (min == -1)) {
					min = currVal;
				}
				if ((currVal >= max) || (max == -1)) {
					// The stored end is one past the highest number. For q2.dmp and q5.dmp, start
					// is 2 and end is 6.
					max = currVal + 1;
				}
			}
		}
		if (min != -1) {
			dataFilesStartCount = min;
		}
		if (max != -1) {
			dataFilesEndCount = max;
		}
	}
}
