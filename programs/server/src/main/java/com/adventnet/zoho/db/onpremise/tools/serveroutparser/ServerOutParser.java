package com.adventnet.zoho.db.onpremise.tools.serveroutparser;

import com.zoho.reports.util.OnPremiseUtil;
import com.zoho.sas.container.AppResources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Program to fetch execution time, response time for each View that this instance has and
 * store this result as .CSV file for easy analysis purpose.

 * This tool can be triggered by running ServerOutParser.class
 */
public class ServerOutParser 
{
    private static final Logger LOGGER = Logger.getLogger(ServerOutParser.class.getName());
    /**
     * Read once when the class loads, so server.home must already be set in AppResources by then.
     */
    private static final String SERVER_HOME = AppResources.getProperty("server.home");
    private static final String LOG_FILE_PATH = Paths.get(SERVER_HOME, "logs").toString();

    public static void main(String[] args) throws Exception
    {
        startParsing(args);
    }

    /**
     * This method parse the logs of local instance and tries to fetch response time and execution time
     * of Views for further analysis.
     * @param args -> String array to filter parser result.
     * @throws Exception
     *
     * When this method is invoked, it run two separate parsers to collect response time and execution time
     * and then it will store the parsed result as CSV file.
     */
    public static void startParsing(String[] args) throws Exception
    {
        // Nothing is parsed unless debug printing is enabled.
        if (!OnPremiseUtil.isDebugPrintEnabled()) {
            return;
        }

        Map<String, String> executionTimeProps = new HashMap<>();
        executionTimeProps.put("TARGET", "execution_time");
        executionTimeProps.put("REGEX_PATTERN", "(?s)\\[(\\d{2}:\\d{2}:\\d{2}:\\d{3})\\]\\|\\[\\d{2}-\\d{2}-\\d{4}\\]" +
                "\\|\\[.*?\\]\\|\\[INFO\\]\\|\\[(\\d+)\\]:\\sTime\\staken\\sfor\\sVIEW\\sID-([\\d,]+)\\sto" +
                "\\sget\\s(\\w+)\\sresult\\sfrom\\s(.*?)\\sis\\s(.*?)Sec\\.\\s*?user=(.*?),\\sbrowser=" +
                "(.*?),\\sSessionId=([^\\s]*?),\\sUniqueId=([^\\s]*?),\\sActualTime=(.*?)Sec,\\sControllerIP=(.*?)," +
                "\\squery=(.*?),\\sCONFIGURATION_INFO\\{RamSize\\=(.*?),\\sOsType\\=(.*?),\\sCacheMode\\=(.*?)," +
                "\\sHardDiskSize\\=(.*?),\\sHostName\\=(.*?)\\}\\|");
        executionTimeProps.put("CSV_HEADER", "Execution Time,PID,DB Type,Controller IP,Query Type,View ID,Workspace Name," +
                "View Name,View Type,Time Taken in Sec,Actual Time in Sec,User,Browser,SessionId,UniqueId," +
                "Ram Size,OS Type,Cache Mode,HardDisk Size,HostName,Query");
        // Header and GROUP_LIST must give the same column count, with DB/n counting n: 6 groups,
        // DB/3 and 12 more groups make the 21 header names.
        executionTimeProps.put("GROUP_LIST", "1,2,5,12,4,3,DB/3,6,11,7,8,9,10,14,15,16,17,18,13");
        executionTimeProps.put("QUERY", "select db.name AS \"workspacename\",(CASE when obj.type=8 THEN " +
                "(select value from zawidgetconfig where viewid=obj.id and positionkey='LABEL' and " +
                "position='opr1') ELSE obj.displayname END) AS dname,obj.type::varchar from zdbdbobject " +
                "\"obj\" left join zdbdatabase \"db\" on obj.dbid=db.id where obj.id={0}");
        // Regex group 3, the view id, fills {0} in QUERY.
        executionTimeProps.put("PARAMETER_LIST", "3");
        executionTimeProps.put("OUTPUT_PATH", Paths.get(LOG_FILE_PATH, "process_time", "execution_time").toString());
        // View Type is the 9th column, the last of the three DB/3 columns.
        executionTimeProps.put("TYPE_INDEX", "9");

        Map<String, String> responseTimeProps = new HashMap<>();
        responseTimeProps.put("TARGET", "response_time");
        responseTimeProps.put("REGEX_PATTERN", "\\[(\\d{2}:\\d{2}:\\d{2}:\\d{3})\\]\\|\\[\\d{2}-\\d{2}-\\d{4}\\]" +
                "\\|\\[com\\.zoho\\.reports\\.cache\\.responseCache\\.ResponseProvider\\]\\|\\[INFO\\]" +
                "\\|\\[(\\d+)\\]:\\sOverall\\sTime\\sTaken\\sfor\\sVIEW\\sID-([\\d,]+)\\sto\\sget\\sJSON" +
                "\\sresponse\\sis\\s(.*)Sec\\.\\sUniqueId=([^\\s]*),\\sSessionId=([^\\s]*),\\sUser=(.*)\\|");
        responseTimeProps.put("CSV_HEADER", "Execution Time,PID,View ID,Workspace Name,View Name,View Type," +
                "Overall Time Taken in Sec,UniqueId,SessionId,User");
        // 3 groups, DB/3, then 4 groups give 10 columns, matching the 10 header names; View Type
        // falls at 6.
        responseTimeProps.put("GROUP_LIST", "1,2,3,DB/3,4,5,6,7");
        responseTimeProps.put("QUERY", "select db.name AS \"workspacename\",(CASE when obj.type=8 THEN " +
                "(select value from zawidgetconfig where viewid=obj.id and positionkey='LABEL' " +
                "and position='opr1') ELSE obj.displayname END) AS dname,obj.type::varchar from " +
                "zdbdbobject \"obj\" left join zdbdatabase \"db\" on obj.dbid=db.id where obj.id={0}");
        responseTimeProps.put("PARAMETER_LIST", "3");
        responseTimeProps.put("OUTPUT_PATH", Paths.get(LOG_FILE_PATH, "process_time", "response_time").toString());
        responseTimeProps.put("TYPE_INDEX", "6");

        List<Map<String, String>> listOfMap = new ArrayList<>();
        listOfMap.add(executionTimeProps);
        listOfMap.add(responseTimeProps);

        // Passing true makes each thread replace the TYPE_INDEX column with ViewType.getViewType
        // of its value.
        startParsing(args, listOfMap, true);
    }

    /**
     * This method is responsible for performing actual operation of the parsing process.
     * Also, this method is used whenever we need to extract any kind of log from log file.
     *
     * @param args -> String array to filter parser result.
     * @param listOfMap -> Hold necessary properties to collect log details and store parsed result as CSV file
     * @param viewType -> to categorise views.
     * @throws Exception
     */
    public static void startParsing(String[] args, List<Map<String, String>> listOfMap, boolean viewType) throws Exception
    {
        LOGGER.log(Level.INFO, "The tool is Ready to parse log files...");

        // The walk is recursive, so matching files in any subfolder of logs are picked up too.
        try(Stream<Path> paths = Files.walk(Paths.get(LOG_FILE_PATH)))
        {
            List<Path> files = new ArrayList<>();
            long startTime = System.currentTimeMillis();

            paths.filter(Files::isRegularFile).forEach((Path filePath) ->
            {
                // The pattern requires a dot, so the lastIndexOf below never returns -1; a name
                // ending "_2.log" keeps "_2" and drops only ".log".
                if(Pattern.matches("serverout_\\d{4}-\\d{1,2}-\\d{1,2}(?:_\\d+)?\\.\\w*?", filePath.getFileName().toString()))
                {
                    files.add(filePath);
                }
            });

            // With no matching file no pool is created and no CSV is written.
            if(files.size() > 0)
            {
                // Pool size comes from serveroutparser.thread.pool.size, default 5.
                ExecutorService threadPool = Executors.newFixedThreadPool(AppResources.getInteger("serveroutparser.thread.pool.size", 5));
                try
                {
                    // - Since we used two separate parser (executionTime and responseTime parser) the expected latch size will double when compared to file size.
                    int latchSize = files.size() * listOfMap.size();
                    // For example 4 files with the two default maps give 8 counts, one per
                    // ParserThread.
                    CountDownLatch countDownLatch = new CountDownLatch(latchSize);
                    files.forEach((Path file) ->
                    {
                        String fileName = file.getFileName().toString();
                        // - To remove Extensions if exists from fileName because we will append .csv at the end
                        fileName = fileName.substring(0, fileName.lastIndexOf("."));
                        for (Map<String, String> prop : listOfMap)
                        {
                            threadPool.execute(new ParserThread(countDownLatch, args, file, fileName, prop, viewType));
                        }
                    });
                    // Each ParserThread counts down in a finally, so this returns once every task
                    // has ended, failed or not.
                    countDownLatch.await();
                    LOGGER.log(Level.INFO, "Overall Time taken for parsing LogFiles : {0}ms", (System.currentTimeMillis() - startTime));
                }
                finally
                {
                    // Pool threads are not daemons, so without shutdown they would keep the JVM
                    // running.
                    threadPool.shutdown();
                }
            }
        }
        catch (IOException e)
        {
            // Walk failures are logged and not rethrown.
            LOGGER.log(Level.SEVERE, "An error occurred while reading the file", e);
        }
    }
}
