/*
 * Runs single service classes once, directly rather than through the scheduler, and checks their
 * effects on the test database and on files. The services archive rows into archive databases,
 * record transcoding results for attachments, dump databases, and warn about heap use in the log.
 * runOnce enables a service's row only for the run and returns the updated sys_services row, whose
 * successed and errmessage the tests read.
 */
package service;

import common.BaseClass;
import common.TestStart;
import common.data.Row;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static common.TestStart.exec;
import static common.TestStart.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServicesTest {

    @BeforeAll
    static void start() throws Exception {
        TestStart.start();
    }

    /**
     * 启用服务并按调度方式运行一次，返回其 sys_services 行
     */
    static Row runOnce(String classname) throws Exception {
        // A run does nothing while the row is disabled, so isused is set for the call and reset
        // afterwards to keep startup's disabled state.
        exec("update sys_services set isused=1 where classname='" + classname + "'");
        ((common.ServiceController) Class.forName("service." + classname).getDeclaredConstructor().newInstance()).run();
        exec("update sys_services set isused=0 where classname='" + classname + "'");
        return query("select * from sys_services where classname='" + classname + "'").get(0);
    }

    @Test
    void dataArchivingMovesRowsToArchiveDatabases() throws Exception {
        exec("create table t_order (t_orderid bigint auto_increment primary key, siteid varchar(50), state int)");
        exec("create table t_orderitem (t_orderitemid bigint auto_increment primary key, t_orderid bigint)");
        exec("create table t_log (t_logid bigint auto_increment primary key, siteid varchar(50), state int)");
        exec("insert into t_order values (1,'S1',1),(2,'S1',0),(3,'S2',1)");
        exec("insert into t_orderitem values (1,1),(2,2)");
        exec("insert into t_log values (1,'S1',1),(2,'S2',1),(3,'S1',0)");
        exec("insert into sys_site (siteid) values ('S1')");
        // t_order is archived for all sites, and t_orderitem rows linked by the JSON condition
        // move with it; t_log is archived per site (issite=1).
        exec("insert into sys_dataarchiving (table_name,sqlcondition,foreign_table,issite,isopen) values "
                + "('t_order','state=1','[{\"table_name\":\"t_orderitem\",\"sqlcondition\":\"t_orderitem.t_orderid=t_order.t_orderid\"}]',0,1),"
                + "('t_log','state=1','',1,1)");
        // state=1 selects orders 1 and 3, so order 2 and its item 2 stay.
        assertEquals(1, runOnce("DataArchiving").getInteger("successed"));
        assertEquals(List.of("2"), query("select t_orderid from t_order").toArrayList("t_orderid"));
        assertEquals(List.of("1", "3"), query("select t_orderid from backend_test_archive.t_order").toArrayList("t_orderid"));
        assertEquals(List.of("2"), query("select t_orderitemid from t_orderitem").toArrayList("t_orderitemid"));
        assertEquals(List.of("1"), query("select t_orderitemid from backend_test_archive.t_orderitem").toArrayList("t_orderitemid"));
        //按站点归档：只归档 sys_site 中的站点
        assertEquals(List.of("2", "3"), query("select t_logid from t_log").toArrayList("t_logid"));
        // Only S1 is in sys_site, so log 1 (S1, state 1) moves; log 2 (S2) and log 3 (state 0)
        // stay.
        assertEquals(List.of("1"), query("select t_logid from backend_test_archive_S1.t_log").toArrayList("t_logid"));
        // Each archive database created is registered as a data source.
        assertEquals(List.of("backend_test_archive", "backend_test_archive_S1"), query("select datakey from sys_datasource where isdataarchive=1 order by datakey").toArrayList("datakey"));

        //已有归档表按 sys_objectcols 补字段
        exec("alter table t_order add note varchar(20)");
        exec("insert into sys_objectcols (table_name,column_name,column_type,numeric_precision,numeric_scale) values ('t_order','note','varchar',20,0)");
        assertEquals(1, runOnce("DataArchiving").getInteger("successed"));
        // The second run adds the column to the existing archive table with length 20 from
        // numeric_precision.
        assertEquals("varchar(20)", query("select column_type from information_schema.columns where table_schema='backend_test_archive' and table_name='t_order' and column_name='note'").get(0).getString("column_type"));
    }

    @Test
    void hwobsmpcTaskQueryRecordsTranscodingResults() throws Exception {
        // task1 succeeded with object video/a and file index.m3u8, task2 failed, and task3 has no
        // line.
        Files.writeString(Path.of("target/mpc_tasks.txt"), "task1,succeeded,video/a,index.m3u8\ntask2,failed,,\n");
        exec("insert into sys_parameter (name,value) values ('attachment_huawei_obs_mpc','true'),('huawei_obs_bucketname','bucket'),('huawei_obs_endpoint','obs.example.com')");
        exec("insert into sys_attachment (attachmentid,siteid,type,postfix,document,mpctaskid,mpctaskstatus) values "
                + "(101,'S1','video','mp4','doc','task1',0),(102,'S1','video','mp4','doc','task2',0),(103,'S1','video','mp4','doc','task3',0)");
        assertEquals(1, runOnce("HWOBSMPCTaskQuery").getInteger("successed"));
        // 1 for success, -1 for failure, and 0, unchanged, for a task with no result.
        assertEquals(List.of("1", "-1", "0"), query("select mpctaskstatus from sys_attachment where attachmentid in (101,102,103) order by attachmentid").toArrayList("mpctaskstatus"));
        // A success adds a child attachment whose url joins bucket, endpoint, object and file
        // name.
        Row child = query("select * from sys_attachment where parentid=101").get(0);
        assertEquals("hls", child.getString("type"));
        assertEquals("video/a", child.getString("serialnumber"));
        assertEquals("https://bucket.obs.example.com/video/a/index.m3u8", child.getString("url"));
    }

    @Test
    void mySqlDataBackUpDumpsDatabasesAndFailsOnBadDump() throws Exception {
        // A distinctive value, so the dump can be checked for this database's data.
        exec("insert into sys_parameter (name,value) values ('backup_marker','marker-4711')");
        assertEquals(1, runOnce("MySqlDataBackUp").getInteger("successed"));
        // The file is named dbname_date.sql, and the test expects the backup folder at
        // target/backup.
        String dump = Files.readString(Path.of("target/backup/backend_test_" + BaseClass.getDate_Str() + ".sql"), StandardCharsets.UTF_8);
        assertTrue(dump.contains("marker-4711"));

        //数据源地址不写端口时用默认端口
        exec("insert into sys_datasource (datakey,dbname,isdataarchive,url) values ('portless','backend_test',1,'jdbc:mariadb://127.0.0.1/')");
        // Rows are deleted before the assertions, so a failure does not leave the extra data
        // source for later tests.
        Row row = runOnce("MySqlDataBackUp");
        exec("delete from sys_datasource where datakey='portless'");
        assertEquals(1, row.getInteger("successed"));

        // A data source for a database that does not exist makes the backup fail, with that name
        // in errmessage.
        exec("insert into sys_datasource (datakey,dbname,isdataarchive,url) values ('missing','backend_test_missing',1,'')");
        row = runOnce("MySqlDataBackUp");
        exec("delete from sys_datasource where datakey='missing'");
        assertEquals(0, row.getInteger("successed"));
        assertTrue(row.getString("errmessage").contains("backend_test_missing"));
    }

    /**
     * Returns the text appended after a byte offset; the int casts limit this to logs under 2 GiB.
     */
    static String logSince(Path log, long size) throws Exception {
        byte[] bytes = Files.readAllBytes(log);
        return new String(bytes, (int) size, bytes.length - (int) size, StandardCharsets.UTF_8);
    }

    @Test
    void cacheMonitoringWarnsAtHighHeapUse() throws Exception {
        Path log = Path.of("logs/backend.log");
        // The starting size, so only lines written by these runs are searched.
        long logsize = Files.size(log);
        runOnce("CacheMonitoring");
        assertFalse(logSince(log, logsize).contains("内存占用预警"));

        ArrayList<byte[]> hold = new ArrayList<>();
        long max = Runtime.getRuntime().maxMemory();
        // Holds 64 KiB blocks until more than 76% of the maximum heap is used, about 779 MiB of a
        // 1 GiB heap.
        while (hold.size() * (1L << 16) < max * 0.76) {
            hold.add(new byte[1 << 16]);
        }
        assertEquals(1, runOnce("CacheMonitoring").getInteger("successed"));
        // Released after the run so the blocks can be collected.
        hold.clear();
        String logged = logSince(log, logsize);
        assertTrue(logged.contains("内存占用预警") && logged.contains("正在尝试内存清理"));
    }
}
