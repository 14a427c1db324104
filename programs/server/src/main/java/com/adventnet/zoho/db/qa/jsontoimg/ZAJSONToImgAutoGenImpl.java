/*
 * Runs a job that walks a directory of JSON chart files, renders each one to a PNG and compares it
 * with a reference image. The start method creates a bounded queue, one producer thread that fills
 * it by walking the directory recursively, and a pool of consumer threads that take files, render
 * and compare them, and sleep after each batch. All threads share the stats object, and its status
 * field steers their loops: the control methods change it, and paused workers are woken through
 * the shared syncInt lock. A new run may start only once the previous one is stopped or finished,
 * or when none has started.
 */
package com.adventnet.zoho.db.qa.jsontoimg;

import com.adventnet.zoho.db.qa.FileCheck;
import com.adventnet.zoho.db.qa.ZAAlmostSimilarImgChecker;
import com.adventnet.zoho.db.qa.ZAImageChecker;
import com.google.gson.Gson;
import com.phantomjs.export.api.CustomExport;
import com.zoho.reports.analytics.visualization.chart.json.JSOND3;
import com.zoho.reports.framework.phantomjs.PhantomExportAPI;
import com.zoho.reports.framework.phantomjs.PhantomServerUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class ZAJSONToImgAutoGenImpl implements ZAJSONToImgAutoGenBean{
    /**
     * Shared by all instances: the first constructor call attaches the file handler, and later
     * instances reuse the logger as it is.
     */
    private static Logger zaJSON_LOGGER = null;
    /**
     * Shared by the producer, every consumer and the control methods; its status field decides
     * whether their loops keep going.
     */
    private ExecutionStats stats = new ExecutionStats();
    private String serverDir,qaPath,JSONDir;
    /**
     * Set once here, before ProducerTask appends the given subpath to JSONDir, so relative names
     * keep that subpath.
     */
    private int rootJsonDirPathLength = 0;

    /**
     * Each consumer sleeps batchSleep milliseconds after every batchCount files it handles; the
     * start method sets both after the producer starts.
     */
    private int batchCount = 0;
    private long batchSleep = 0L;
    
    /**
     * Set by the producer when its walk ends; consumers finish only when this is true and the
     * queue is empty.
     */
    volatile boolean addedAllInQue = false;

    /**
     * Clears the end-of-walk flag so that a new run's consumers do not finish as soon as they see
     * an empty queue.
     */
    private void resetState(){
        addedAllInQue=false;
    }
    
    public ZAJSONToImgAutoGenImpl() {
        if(zaJSON_LOGGER == null){
            zaJSON_LOGGER = Logger.getLogger(ZAJSONToImgAutoGenImpl.class.getName());
            try {
                String fileName_prefix = "JSON_BEAN_log";
                String fileName = fileName_prefix + ".txt";
                File f = new File(fileName);
                // An existing log is kept by renaming it with the current time appended, replacing
                // any file that already has that name.
                if (f.exists()) {
                    DateFormat df = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
                    String oldFileName = fileName_prefix + "_" + df.format(new Date(System.currentTimeMillis())) + ".txt";
                    java.nio.file.Path p = f.toPath();
                    Files.move(p, p.resolveSibling(oldFileName), StandardCopyOption.REPLACE_EXISTING);
                    f = new File(fileName);
                }
                // If a file of that name still exists after the move, it is replaced by an empty
                // one before the handler opens it.
                if (f.exists()) {
                    f.delete();
                    f.createNewFile();
                }
                FileHandler fh = new FileHandler(fileName);
                zaJSON_LOGGER.addHandler(fh);
                SimpleFormatter formatter = new SimpleFormatter();
                fh.setFormatter(formatter);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {   
            // An IOException from resolving the canonical path is rethrown unchecked, so
            // construction fails.
            serverDir = (new File(AppResources.getProperty("service.startPath"))).getCanonicalPath();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        qaPath = File.separatorChar + "qa" + File.separatorChar;
        // Ends with a separator, so its length marks where relative file names begin.
        JSONDir = serverDir + qaPath + "ZAREFIMGDIR" + File.separatorChar + "JSONDIR" + File.separatorChar;
        rootJsonDirPathLength = JSONDir.length();
    }

    /**
     * Walks the JSON directory depth first and puts every non-directory entry into the bounded
     * queue; kill() or a status other than RUNNING or PAUSE ends the walk early.
     */
    class ProducerTask  extends Thread{
        ZAJSONToImgAutoGenImpl bean = null;
        BlockingQueue<File> que = null;
        
        volatile boolean isKilled  = false;
        ProducerTask(ZAJSONToImgAutoGenImpl bean, BlockingQueue<File> que, String givenPath){
            this.bean = bean;
            this.que = que;
            isKilled = false;
            // Rewrites the enclosing bean's JSONDir to include the given subpath, which run()
            // reads; rootJsonDirPathLength still holds the length of the root alone.
            JSONDir = serverDir + qaPath + "ZAREFIMGDIR" + File.separatorChar + "JSONDIR" + File.separatorChar + givenPath;
        }
        
        /**
         * Recurses into subdirectories in listFiles order, and each file put in the queue counts
         * one addition in the stats.
         */
        void addFilesInQue(File refJSONFileDir)throws InterruptedException{
            if(isKilled){
                zaJSON_LOGGER.log(Level.INFO, " Producer got killed");
                return;
            }
            // listFiles returns null for a path that is not a directory or cannot be read. The
            // resulting exception is logged in run(), and the walk is still marked complete.
            File[] refJSONDirList = refJSONFileDir.listFiles();
            // The kill flag and status are checked before each entry, so a stop or kill ends the
            // walk at the next entry, while a pause does not.
            for (int i = 0; i < refJSONDirList.length && !isKilled && isRunnable(); i++) {
                if (!refJSONDirList[i].isDirectory()) {
                        // put blocks while the queue already holds 10 files, which holds the walk
                        // to the consumers' pace; an interrupt while blocked ends the walk with
                        // InterruptedException.
                        que.put(refJSONDirList[i]);
                        bean.stats.incrementAddQue();
                } else {
                    addFilesInQue(refJSONDirList[i]);
                }
            }
            
        }
        
        @Override
        public void run(){
            try{
                File refJSONFileDir = new File(JSONDir);
                zaJSON_LOGGER.log(Level.INFO, " refJSONFileDir = {0}", refJSONFileDir.getAbsolutePath());
                addFilesInQue(refJSONFileDir);

                zaJSON_LOGGER.log(Level.INFO, " Finished Que = {0}", refJSONFileDir.getAbsolutePath());
            }catch(InterruptedException ie){
                zaJSON_LOGGER.log(Level.INFO, " Producer May be interuppted by Application", ie);
            }catch(Exception ex){
                zaJSON_LOGGER.log(Level.SEVERE,"Producer exception ",ex);
            }finally{
                // This is also reached when the walk stopped early on a status change or failed.
                // Consumers then end once the queue drains. A killed producer leaves the flag alone.
                synchronized (this) {
                    if(!isKilled){
                        bean.addedAllInQue = true;
                        bean.stats.addedAllInQue = true;
                    }
                }
            }
            

            
        }
        /**
         * Synchronized with the finally block in run(), so once kill returns, a producer that has
         * not yet reached that block will not mark the walk complete.
         */
        synchronized void kill() {
            isKilled = true;
        }
    }
    
    
    
    /**
     * Monitor shared by all consumers: it serialises taking files from the queue, and paused
     * workers wait on it until continueExecution or stopExecution notifies them.
     */
    private Integer syncInt = new Integer(200);
    class JobTask  implements Runnable{
        ZAJSONToImgAutoGenImpl bean;
        BlockingQueue que = null;
        /**
         * Files handled by this worker since its last batch sleep.
         */
        int counter = 0;
        
        JobTask(ZAJSONToImgAutoGenImpl bean, BlockingQueue<File> que){
            this.bean = bean;
            this.que = que;            
        }
           
        @Override
        public void run(){
            try{
                while (isRunnable()) {
                    File jsonFile = null;
                    // taking from the queue and pausing share one lock
                    synchronized (syncInt) {
                        // The end test and poll() run under one lock, so only one worker at a time
                        // checks for emptiness and removes a file. FINISHED needs both a completed
                        // walk and an empty queue, and it ends the loop for every other worker
                        // through isRunnable.
                        if(bean.addedAllInQue && que.isEmpty()){
                            bean.stats.status = Status.FINISHED;
                            zaJSON_LOGGER.log(Level.INFO, " Finished Job");
                            return;
                        }
                        // poll returns null when the queue is briefly empty before the walk ends;
                        // the loop then releases the lock and tries again.
                        jsonFile = (File) que.poll();
                        if(jsonFile == null){
                            continue;
                        }
                        // The pause check comes after a file is taken, so a paused worker holds
                        // that file; wait releases syncInt so other workers can reach the same
                        // wait, and after waking the held file is still processed.
                        if(bean.stats.status == Status.PAUSE){
                            zaJSON_LOGGER.log(Level.INFO, " Waiting In Pause");
                            syncInt.wait();
                        }
                    }
                    
                    // A failure on one file is logged and counted as an error, and the worker
                    // moves on to the next file.
                    try{
                        bean.checkImageMatchesFromJSON(jsonFile);
                    }catch(Exception e){
                            zaJSON_LOGGER.log(Level.SEVERE,"JSON:PhantomError: in executing file {0}",jsonFile.getAbsolutePath());
                            zaJSON_LOGGER.log(Level.SEVERE,"JSON:Phantom Error", e);
                            bean.stats.incrementError();
                    }
                    counter++;
                    // With batchCount 5, the worker sleeps after its 5th, 10th and 15th file; a
                    // batchCount of 0 or less never matches the counter, which starts at 1, so no
                    // sleep occurs.
                    if(counter == batchCount){
                         Thread.sleep(batchSleep);
                         counter = 0;
                    }
                    
                }
            }catch(InterruptedException ie){
                zaJSON_LOGGER.log(Level.INFO, " consumer May be interuppted by Application",ie);
            }catch(Exception ex){
                zaJSON_LOGGER.log(Level.SEVERE,null, ex);
            }
            
        }
    }

    /**
     * PAUSE counts as runnable, so loops continue and consumers park in the wait, while STOP,
     * FINISHED or an interrupt flag on the calling thread ends them; each caller tests its own
     * thread.
     */
    private boolean isRunnable(){
        return !Thread.currentThread().isInterrupted() && (stats.status == Status.RUNNING || stats.status == Status.PAUSE);
    }

    /**
     * A run may start only from these states; RUNNING or PAUSE make the start method throw.
     */
    private boolean isStartable(){
        return stats.status== Status.STOP || stats.status== Status.FINISHED ||
                stats.status== Status.NOT_STARTED;
    }


    /**
     * Interrupts the live consumers and kills and interrupts the producer from the previous run;
     * returns true if such threads existed, so the caller waits before reusing shared state.
     */
    private boolean killProducerAndConsumer() {
        boolean needWaitForSafety = false;
        if (consumerThreads != null) {
            for (Thread th : consumerThreads) {
                if (th.isAlive()) {
                    th.interrupt();
                }
            }
            needWaitForSafety = true;
        }
        if (producer != null) {
            producer.kill();
            producer.interrupt();
            needWaitForSafety = true;
        }
        if(needWaitForSafety){
            resetState();
        }
        return needWaitForSafety;
    }

    private Thread[] consumerThreads = null;
    private ProducerTask producer = null;
    /**
     * Stops any old threads and waits 5 seconds if there were some, then resets the stats and sets
     * RUNNING before starting any thread, because the thread loops exit unless the status is
     * RUNNING or PAUSE.
     */
    @Override
    public Status executeJSONReferenceAutomation(int threadCount, int batchCount, long waitBetweenBatch,String givenPath) throws Exception{
        if(isStartable()){
            boolean needWaitForSafety = killProducerAndConsumer();
            if(needWaitForSafety){
                Thread.sleep(5000);
            }
            stats.reset();
            stats.status = Status.RUNNING;

            // Fair queue bounded at 10 files; when it is full, the producer blocks until a
            // consumer takes one.
            BlockingQueue<File> que = new ArrayBlockingQueue<>(10, true);//----bounded
            // Building the producer rewrites JSONDir with givenPath before start(), so run() walks
            // that subpath.
            producer = new ProducerTask(this, que, givenPath); //EXECUTE PRODUCER THREAD IN APP ITSELF
            producer.setName("JSON_TO_IMAGE_PRODUCER");
            producer.start();

            // Set before any consumer starts, and consumers are the only readers, so each worker
            // sees these values.
            this.batchCount = batchCount;
            this.batchSleep = waitBetweenBatch;

            // A threadCount of 0 starts no consumer, so the producer blocks once the queue holds
            // 10 files.
            consumerThreads = new Thread[threadCount];
            for (int i = 0; i < threadCount; i++) {
                consumerThreads[i] = new Thread(new JobTask(this,que));
                consumerThreads[i].setName("JSON_TO_IMAGE_CONSUMER-" + i);
                consumerThreads[i].start();
                zaJSON_LOGGER.log(Level.SEVERE, "Started  Consumer");
            }
            return Status.RUNNING;
        }else{
            throw new RuntimeException("check status");
        }
    }
    
    /**
     * Renders one chart JSON to a PNG and compares it with the reference image at the same
     * relative path; a match or near match counts as a success and deletes the rendered file, and
     * anything else counts as an error and keeps the file.
     */
    public void checkImageMatchesFromJSON(File refJSONFile) throws Exception {
        File outfile = null;

        String path = refJSONFile.getAbsolutePath();
	// Example: for root .../JSONDIR/ and file .../JSONDIR/bar/pie.json this gives bar/pie.png,
	// which is used under both the new-image and reference directories.
	String filename = path.substring(rootJsonDirPathLength);
	filename = filename.replace(".json", ".png");
        String newImgFile = ZAImageChecker.newImgOutDir + File.separatorChar + filename;
        String refImgFile = ZAImageChecker.refImageDir + File.separatorChar + filename;
        JSONParser parser = new JSONParser();
        Object obj;
        // Parsed with json-simple, then serialised again through Gson so that org.json can build a
        // JSONObject from the text.
        try (FileReader reader = new FileReader(refJSONFile)) {
            obj = parser.parse(reader);
        }
        String json_string = new Gson().toJson(obj);
        JSONObject chartModel = new JSONObject(json_string);
        // A model without a legend makes get throw, and the calling worker logs that and counts it
        // as an error.
        JSONObject legendObj = (JSONObject) chartModel.get("legend");
        Boolean legCheck = legendObj.has("enabled");
        // A legend without an enabled key gets the string false added before rendering.
        if (!legCheck) {
            legendObj.put("enabled", "false");
        }
        JSOND3 d3 = new JSOND3(chartModel);
        obj = d3.getRoot();
        Boolean isGeo = chartModel.has("geo");
        // Geo charts pass their depJsonFiles object to the export, and other charts pass null.
        JSONObject expFiles = isGeo && chartModel.getJSONObject("geo").has("depJsonFiles") ?
                chartModel.getJSONObject("geo").getJSONObject("depJsonFiles") : null;
        // The export receives the string form of the JSOND3 root built from the model, not the
        // model itself.
        CustomExport custExp = PhantomServerUtil.getCustomExportInfo(obj.toString(), newImgFile,
                600, 500,isGeo, expFiles, false);
        outfile = PhantomExportAPI.getFileResponse(custExp, null);


        // An exact data match is tried first; otherwise checkIfSimilar counts as a pass when it
        // returns normally and as a failure when it throws.
        boolean status =FileCheck.dataMatches(new File(refImgFile),outfile);
        boolean deleteFile=status;

        if(!status) {
            //Check if difference is negligible
            boolean canDifferSlightly = true;
            if (canDifferSlightly) {
                try {
                    ZAAlmostSimilarImgChecker.checkIfSimilar(outfile,new File(refImgFile));
                    status = true;
                } catch (Exception e) {
                    //Not to do anything
                }
            }
        }
        if(status){
            stats.incrementSuccess();
            outfile.delete();
        }else{
            stats.incrementError();
        }
    }
    
    
    /**
     * Returns the live stats object itself, so callers see later counts and status changes.
     */
    @Override
    public ExecutionStats getJSONReferenceAutomationStatus() throws Exception{
        return stats;
    }
    @Override
    public ExecutionStats pauseExecution()throws Exception{
        // Only RUNNING becomes PAUSE; consumers notice the pause after taking their next file and
        // then wait on syncInt.
        if(stats.status == Status.RUNNING){
            stats.status = Status.PAUSE;
        }
        return stats;
    }
    @Override
    public ExecutionStats continueExecution()throws  Exception{
        // The status changes before notifyAll, so woken workers see RUNNING when they loop; in any
        // state other than PAUSE nothing happens.
        if(stats.status == Status.PAUSE){
            stats.status = Status.RUNNING;
            synchronized (syncInt) {
                syncInt.notifyAll();
            }
        }
        return stats;
        
    }
    @Override
    public ExecutionStats stopExecution()throws  Exception{
        // isRunnable tests the caller's thread here, so a stop called from an interrupted thread
        // does nothing; notifyAll wakes paused workers, which finish their held file and then
        // leave the loop.
        if(isRunnable()){
            stats.status = Status.STOP;
            synchronized (syncInt) {
                syncInt.notifyAll();
            }
        }
        return stats;
    }
    
    @Override
    public ExecutionStats getStats()throws Exception{
        return stats;
    }
    
    
    
    
    
    
}
