package com.adventnet.zoho.db.onpremise.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPFileUtil {


    private static final Logger LOGGER = Logger.getLogger(ZROPFileUtil.class.getName());

    private static ZROPFileUtil zropFileUtil = null;

    /**
     * Created on the first call and reused afterwards.
     */
    public static ZROPFileUtil getInstance(){
        if(zropFileUtil == null){
            zropFileUtil = new ZROPFileUtil();
        }
        return zropFileUtil;
    }

    /**
     * Read a file and return the file content as InputStream
     * @param fileName  Name of the file
     * @return InputStream of the given file, or null if the file does not exist
     * @throws Exception
     */
   public InputStream readFile( String fileName ) throws Exception
    {
        InputStream fis = null;
        try
        {
            // A missing file gives null rather than an exception, so callers must check for null
            // and close the returned stream.
            if( new File ( fileName ).exists() )
            {
                fis = Files.newInputStream( Paths.get( fileName ) );
            }
        }
        catch( Exception e )
        {
            LOGGER.log( Level.WARNING, "Exception occurred while reading file", e );
            if(fis != null)
            {
                fis.close();
            }
            throw e;
        }
        return fis;
    }

    /**
     * opens a file and read the file contents and return the contents in array.
     * @param fileName
     * @return fileContents
     * @throws Exception
     */
    public byte[] readFileContentAsArray(String fileName)throws Exception{
        FileInputStream fis = null;
        byte[] content = null;

        try
        {
            // A missing file leaves content null, so callers get null rather than an empty array.
            if(new File(fileName).exists()) {
                fis = new FileInputStream(fileName);
                content = new byte[fis.available()];
                fis.read(content);
            }
        }catch(IOException e){
            LOGGER.log(Level.WARNING, "Exception occurred while reading file", e);
            throw e;
        }finally{
            if(fis!=null){
                try{
                    fis.close();
                } catch(Exception e)
                {
                    LOGGER.log(Level.WARNING, "Exception occurred while closing file output stream", e);
                }
            }
        }
        return content;
    }

    /**
     * Write the InputStream to a file.
     * @param fileName  path of the file
     * @param fileInput inputStream of the file.
     * @throws IOException
     */
   public void writeFile(String fileName, InputStream fileInput) throws IOException{
       // The stream is read to its end. This method never closes
       // fileInput, so the caller keeps ownership of it.
       byte[] fileByte = fileInput.readAllBytes();
       writeFile(fileName, fileByte);
   }

    /**
     * write the byte array into a file.
     * @param fileName
     * @param content byte[]
     * @throws IOException
     */
    public void writeFile( String fileName, byte[] content) throws IOException
    {
        FileOutputStream fos = null;
        try{
            // A bare file name has no parent, so no directory is created and the file is written
            // relative to the working directory. The result of mkdirs is not checked, so a failure
            // shows up when the stream is opened.
            File fname = new File(fileName).getParentFile();
            if(fname != null && !fname.exists())
                fname.mkdirs();
            // An existing file is truncated before the content is written.
            fos = new FileOutputStream(fileName);
            fos.write(content);
        } catch( IOException e ) {
            LOGGER.log( Level.WARNING, "Exception occurred while writing file", e );
            throw e;
        } finally {
            if( fos != null )
                try {
                    fos.close();
                } catch( Exception e ) {
                    LOGGER.log( Level.WARNING, "Exception occurred while closing file output stream", e );
                }
        }
    }

    /**
     * returns the outputstream of a file.
     * @param fileName
     * @return OutputStream.
     * @throws IOException
     */
    public OutputStream writeFile( String fileName ) throws IOException
    {
        OutputStream fos = null;

        try
        {
            File fname = new File( fileName ).getParentFile();
            if( fname != null && !fname.exists() )
                fname.mkdirs();

            // The default open options create the file or truncate an existing one. The caller
            // must close the returned stream.
            fos = Files.newOutputStream( Paths.get( fileName ) );
        }
        catch( IOException e )
        {
            LOGGER.log( Level.WARNING, "Exception occurred while writing file", e );
            if(fos != null){
                fos.close();
            }
            throw e;
        }

        return fos;
    }

    /**
     * Copy a file from source to destination.
     * @param srcFile    Source File
     * @param destFile     Destination File
     * @return  boolean  true is the files were copied successfully, else false.
     */
    public boolean copyFile(String srcFile, String destFile) throws Exception{
        return copyFile(new File(srcFile), new File(destFile));
    }

    private boolean copyFile(File srcFile, File destFile) throws Exception{
        boolean retType = false;
        InputStream inFile = null;
        OutputStream outFile = null;
        LOGGER.log(Level.INFO,"Going to copy file.......");

        try{
            String parentLoc = destFile.getParent();
            // getParent is null for a bare file name, and in that case the destination goes to the
            // working directory.
            if(parentLoc != null && !parentLoc.equals("") && !new File(parentLoc).exists()){
                new File(parentLoc).mkdirs();
            }

            inFile = Files.newInputStream(srcFile.toPath());
            // An existing destination is truncated and overwritten.
            outFile =  Files.newOutputStream(destFile.toPath());
            byte[] buf = new byte[1024];
            int len;
            // With a non-empty buffer, read returns -1 at end of file and never 0, so the loop
            // ends at end of file.
            while((len = inFile.read(buf)) > 0){
                outFile.write(buf, 0, len);
            }
            // Copy errors give false instead of an exception. An exception from closing either
            // stream in the finally block still propagates to the caller.
            retType = true;
        }catch(Exception e) {
            LOGGER.log(Level.WARNING,"Exception while copying file.......", e);
        } finally {
            if(inFile != null) {
                inFile.close();
            }
            if(outFile != null) {
                outFile.close();
            }
        }
        return retType;
    }

    /**
     * To delete a file
     * @param fileName
     * @return true/false
     * @throws Exception
     */
   public boolean deleteFile( String fileName ) throws Exception
    {
        // A missing file or a non-empty directory gives false rather than an exception.
        return new File ( fileName ).delete();
    }

    /**
     * To delete directory
     * @param dirPath String Absolute path of the directory
     * @return boolean delete status
     */
    public static boolean deleteDirectory(String dirPath) {
        return deleteDirectory(new File(dirPath));
    }

    /**
     * To delete directory
     * @param path File Object of the directory
     * @return boolean delete status
     */
    public static boolean deleteDirectory(File path) {
        // Plain files are deleted directly. The results of the per-child deletes are ignored, so
        // the result is decided only by the final delete of path, which returns false while any
        // child remains.
        if(path.isFile()){
            return path.delete();
        }
        if(path.exists()) {
            File[] files = path.listFiles();
            for(File file : files) {
                if(file.isDirectory()) {
                    deleteDirectory(file);
                }
                else {
                    file.delete();
                }
            }
        }
        // A path that does not exist reaches this delete and gives false.
        return(path.delete());
    }

    /**
     * To get the file size
     * @param fileName
     * @return file size
     */
    public long getFileSize(String fileName){
        // Returns 0 for a missing file.
        return new File(fileName).length();
    }

    /**
     * To get the file name from the given path
     * @param filePath
     * @return file name
     */
    public String getFileName(String filePath){
        return new File(filePath).getName();
    }

    /**
     * To create directory
     * @param dirPath
     * @return boolean status
     */
    public boolean createDirectory(String dirPath){
        File file = new File(dirPath);
        // Returns false when the directory already exists, as well as when it cannot be created.
        return file.mkdirs();
    }

    /**
     * To check if the file is available in the given path
     * @param fileName
     * @return boolean status
     */
    public boolean isFileExists(String fileName){
        File file = new File(fileName);
        if(file.exists()){
            return true;
        }
        return false;
    }

    /**
     * To get the files name from the folder recursively
     * @param absolutePath
     * @param previousdir
     * @return ArrayList
     */
    public ArrayList getFilesListWithRecursion(String absolutePath, String previousdir){
        ArrayList fileList = new ArrayList();
        try
        {
            // When previousdir is null, the returned paths start with absolutePath. Any other
            // prefix replaces the root in each result, so absolutePath "/a" with previousdir "x"
            // turns the file /a/b/c.txt into "x/b/c.txt" (with the platform separator).
            if(previousdir == null){
                previousdir = absolutePath;
            }
            File rootDir = new File(absolutePath);
            String allFiles[] = rootDir.list();
            for(String allFile : allFiles){
                String filePath = absolutePath + File.separator + allFile;
                File temp = new File(filePath);
                if(temp.isDirectory()){
                    fileList.addAll(getFilesListWithRecursion(filePath, previousdir + File.separator + allFile));
                }else{
                    fileList.add(previousdir + File.separator + allFile);
                }
            }
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "Caught exception while getting data from directory. Reason::",e.getMessage());
        }
        return fileList;
    }

    /**
     * To rename the file names
     * @param oldFolder
     * @param newFolder
     * @return boolean status
     * @throws Exception
     */
    public boolean renameFolder(String oldFolder, String newFolder) throws Exception{
        File oldPath = new File(oldFolder);
        File newPath = new File(newFolder);
        // Failure is reported as false, never as an exception, and the outcome across file systems
        // depends on the platform.
        return oldPath.renameTo(newPath);
    }

    /**
     * To copy the folder in the given path
     * @param sourceLocation
     * @param targetLocation
     * @return boolean status(true/ false)
     */
    public boolean copyDirectory(String sourceLocation, String targetLocation){
        return copyDirectory(new File(sourceLocation), new File(targetLocation));
    }

    /**
     * To copy the folder from one place to another place
     * @param sourceLocation
     * @param targetLocation
     * @return boolean status(true/ false)
     */
    private boolean copyDirectory(File sourceLocation, File targetLocation){
        try{
            if (sourceLocation.isDirectory()) {
                if (!targetLocation.exists()) {
                    targetLocation.mkdirs();
                }
                String[] children = sourceLocation.list();
                for (String child : children) {
                    // Copying stops at the first child that fails. Children already copied are
                    // left in the target.
                    if(!copyDirectory(new File(sourceLocation, child), new File(targetLocation, child))){
                        return false;
                    }
                }
                return true;
            } else {
                // Anything that is not a directory, including a missing source, is handed to
                // copyFile, which returns false if the source cannot be opened.
                return copyFile(sourceLocation, targetLocation);
            }
        }catch (Exception e){
            LOGGER.log(Level.WARNING, "Failed to copy folder. Reason::", e.getMessage());
            return false;
        }
    }

    /**
     * To check the path is directory or not
     * @param path
     * @return boolean status(true/ false)
     * @throws Exception
     */
    public boolean isDirectory(String path) throws Exception{
        return new File(path).isDirectory();
    }

    /**
     * To get the canonical path from the given file name
     * @param filePath
     * @return String canonical Path
     * @throws Exception
     */
    public String getCanonicalPath(String filePath) throws Exception {
        return new File(filePath).getCanonicalPath();
    }

    /**
     * To get the parent from the given file path
     * @param filePath
     * @return String parent path
     */
    public String getParent(String filePath){
        return new File(filePath).getParent();
    }

    /**
     * To rename the file
     * @param srcFilePath
     * @param descFilePath
     * @return Boolean status (true/false)
     */
    public boolean renameFile(String srcFilePath, String descFilePath) {
        boolean renameFlag;
        try{
            File file = new File(srcFilePath);
            renameFlag = file.renameTo(new File(descFilePath));
        } catch(Exception e){
            renameFlag = false;
            LOGGER.log(Level.SEVERE, "Exception while renaming the file. Reason::",e.getMessage());
        }
        return renameFlag;
    }

    /**
     * To get the abolute path from the given file path
     * @param filePath
     * @return String absolute Path
     */
    public String getAbsolutePath(String filePath){
        String absolutePath = null;
        try{
            // A relative path is resolved against the working directory. Null is returned only if
            // an exception is caught.
            absolutePath = new File(filePath).getAbsolutePath();
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getAbsolutePath method. Reason::", e.getMessage());
        }
        return absolutePath;
    }

    /**
     * To get last modified time from the given file path
     * @param filePath
     * @return Long Last Modified Time
     */
    public long lastModified(String filePath){
        // Returns 0 for a missing file.
        return new File(filePath).lastModified();
    }

    /**
     * To create a new file from the given file path
     * @param filePath
     * @return Boolean status (true/false)
     */
    public boolean createNewFile(String filePath){
        boolean flag;
        File file = new File(filePath);
        try{
            // Returns false when the file already exists. An IOException, such as one caused by a
            // missing parent directory, also yields false.
            flag = file.createNewFile();
        } catch (IOException ex){
            LOGGER.log(Level.SEVERE, "Exception while createNewFile method. Reason::", ex.getMessage());
            flag = false;
        }
        return flag;
    }

    /**
     * To get the freespace from the given file path
     * @param filePath
     * @return Long FreeSpace
     */
    public long getFreeSpace(String filePath){
        return new File(filePath).getFreeSpace();
    }

    /**
     * To get the list of files from the given file path
     * @param filePath
     * @param filter
     * @return list of files
     */
    public String[] list(String filePath, FilenameFilter filter){
        // Returns null when filePath is not a directory or cannot be read.
        return new File(filePath).list(filter);
    }

    /**
     * To get the usablespace from the given file path
     * @param filePath
     * @return Long UsableSpace
     */
    public long getUsableSpace(String filePath){
        return new File(filePath).getUsableSpace();
    }

    /**
     * To check a file path is available
     * @param filePath
     * @return Boolean status (true/false)
     * @throws Exception
     */
    public boolean exists(String filePath) throws Exception{
        return new File(filePath).exists();
    }

    /**
     * Returns a map holding the output stream of the given file under the key "outputstream".
     * The caller must close the returned stream.
     * @param fileName
     * @return HashMap
     */
    public HashMap getOutputStream(String fileName) {
        // Opening the stream creates or truncates the file, so after a successful call the file
        // exists and is empty. On an IOException the returned map is empty, never null.
        OutputStream os = null;
        HashMap hashMap = new HashMap();
        try
        {
            File fname = new File( fileName ).getParentFile();
            if( fname != null && !fname.exists() )
                fname.mkdirs();

            os = Files.newOutputStream( Paths.get( fileName ) );
            hashMap.put("outputstream", os);
        }
        catch( IOException e )
        {
            LOGGER.log(Level.WARNING, "Exception occurred while writing file. Reason::",e.getMessage());
        } finally {
            if(os != null && !hashMap.containsKey("outputstream")){
                try{
                    os.close();
                }catch (IOException ex){
                    LOGGER.log(Level.SEVERE, "Exception while getting outputstream. Reason::", ex.getMessage());
                }
            }
        }
        return hashMap;
    }

    /**
     * To get the inputstream from the given file path
     * @param filePath
     * @return InputStream
     * @throws Exception
     */
    public InputStream getInputStream(String filePath) throws Exception{
        // Unlike readFile, a missing file throws here instead of returning null.
        return Files.newInputStream( Paths.get( filePath ) );
    }
}
