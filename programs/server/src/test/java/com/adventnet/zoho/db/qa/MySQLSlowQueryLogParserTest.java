package com.adventnet.zoho.db.qa;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MySQLSlowQueryLogParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** main writes SlowQueryLogs.csv in the working folder, so it runs in its own JVM there. */
    @Test
    public void mainWritesOneRowPerEntryWithOneIdPerNormalizedQuery() throws Exception {
        String log = "junk before the first header\n"
                + "# Time: 231005 10:20:30\n# User@Host: app[app] @ host1 []\n"
                + "# Query_time: 2.9  Lock_time: 0.1 Rows_sent: 5  Rows_examined: 100\nuse zdb;select * from t where id=42;\n"
                + "# User@Host: app[app] @ host1 []\n"
                + "# Query_time: 3.0  Lock_time: 0.0 Rows_sent: 1  Rows_examined: 10\nselect * from t where name='x' and id=7;\n"
                + "# User@Host: app[app] @ host1 []\n"
                + "# Query_time: 1  Lock_time: 0 Rows_sent: 1  Rows_examined: 1\nselect \"y\" from t where id=8;\n";
        Files.write(new File(tmp.getRoot(), "slow_db1_a.log").toPath(), log.getBytes());
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.language=en",
                "-cp", System.getProperty("java.class.path"), MySQLSlowQueryLogParser.class.getName(), "slow_db1_a.log")
                .directory(tmp.getRoot()).inheritIO().start();
        assertEquals(0, p.waitFor());

        List<String> rows = Files.readAllLines(new File(tmp.getRoot(), "SlowQueryLogs.csv").toPath());
        assertEquals("Time,User,AppServerIp,QueryTime,LockTime,RowsSent,RowsExamined,UseDB,QueryId,Query,DBIp", rows.get(0));
        assertEquals("\"05 Oct, 2023 10:20:30\",\" app[app] \",\" host1 []\n\",2,0,5,100,\" zdb\",ID-0,select * from t where id=XXXX=;,db1",
                rows.get(1) + "\n" + rows.get(2));
        assertEquals("\"05 Oct, 2023 10:20:30\",\" app[app] \",\" host1 []\n\",3,0,1,10,-NOTPRESENT-,ID-1,"
                + "select * from t where name='XXXX' and id=XXXX=;,db1", rows.get(3) + "\n" + rows.get(4));
        assertEquals(7, rows.size());
        assertEquals("\",1,0,1,1,-NOTPRESENT-,ID-2,select 'XXXX' from t where id=XXXX=;,db1", rows.get(6));
    }
}
