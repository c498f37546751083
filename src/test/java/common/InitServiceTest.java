/*
 * Checks, in a fixed order, how InitService registers and schedules services in the program that
 * TestStart started once. The first two tests read the state captured at startup: tables,
 * sys_services rows, and each service's first delay in seconds. The last two change sys_services
 * rows and call InitService and service classes directly. They cancel any future they leave in
 * InitService.scheduledFutureMap and set isused back to 0, so later tests see every service
 * disabled. The order matters because tests 3 and 4 both use HardwareMonitoring.
 */
package common;

import common.data.Row;

import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static common.TestStart.query;
import static common.TestStart.exec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InitServiceTest {
    /**
     * The six classes expected to stay registered; the 'Gone' row that TestStart inserts must be
     * deleted at startup.
     */
    static final Set<String> services = Set.of("CacheMonitoring", "DataArchiving", "HWOBSMPCTaskQuery", "HardwareMonitoring", "MySqlDataBackUp", "SystemHeartBeat");

    @BeforeAll
    static void start() throws Exception {
        TestStart.start();
    }

    @Test
    @Order(1)
    void startRegistersTablesAndServices() throws Exception {
        // The underscore is escaped because in LIKE it matches any single character.
        assertEquals(15, query("select * from information_schema.tables where table_schema='backend_test' and (table_name like 'sys\\_%' or table_name like 'w\\_%')").size());
        List<String> cols = List.of("errmessage", "isrestarting", "restartcount", "nextruntime", "day_of_week", "day_of_month");
        // Ordering by id also checks the order in which the added columns were registered.
        assertEquals(cols, query("select column_name from sys_objectcols where table_name='sys_services' order by sys_objectcolsid").toArrayList("column_name"));
        // The same six columns must also exist in the physical table, not only in sys_objectcols.
        assertEquals(6, query("select * from information_schema.columns where table_schema='backend_test' and table_name='sys_services' and column_name in ('" + String.join("','", cols) + "')").size());
        assertEquals(services, TestStart.delays.keySet());
        //注册：每个服务类一行，已不存在的类删除；开发证书下除 MySqlDataBackUp 外全部停用
        assertEquals(services, new TreeSet<>(TestStart.services.toArrayList("classname")));
        for (Row row : TestStart.services) {
            boolean backup = row.getString("classname").equals("MySqlDataBackUp");
            assertEquals(backup, row.getBoolean("isused"));
            // Startup clears isrestarting, which TestStart set to 1 on three rows.
            assertEquals(0, row.getInteger("isrestarting"));
            assertEquals(backup, !row.getString("nextruntime").isEmpty());
        }
    }

    @Test
    @Order(2)
    void scheduleFollowsTypeAndTime() {
        // Type minute with count 1, so the first run is due within a minute.
        assertTrue(TestStart.delays.get("MySqlDataBackUp") <= 60);
        // Seeded as type second with count 5; the expected first delay is 10 s, within 2 s.
        assertEquals(10, TestStart.delays.get("HWOBSMPCTaskQuery"), 2);
        // Daily at a time one minute past, so the next run is tomorrow: 86400 - 60 = 86340 s,
        // within 3 s.
        assertEquals(24 * 3600 - 60, TestStart.delays.get("HardwareMonitoring"), 3);
        // Weekly on today's weekday (DAY_OF_WEEK - 1, so Sunday is 0) at a minute ago: 604800 - 60
        // = 604740 s.
        assertEquals(7 * 24 * 3600 - 60, TestStart.delays.get("SystemHeartBeat"), 3);
        // Monthly on today's day of month, so the next run is one calendar month after minuteago,
        // measured from delaysat; Calendar handles months of 28 to 31 days.
        Calendar nextmonth = (Calendar) TestStart.minuteago.clone();
        nextmonth.add(Calendar.MONTH, 1);
        assertEquals(TimeUnit.MILLISECONDS.toSeconds(nextmonth.getTimeInMillis() - TestStart.delaysat), TestStart.delays.get("CacheMonitoring"), 5);
    }

    @Test
    @Order(3)
    void stalledServiceIsRestarted() throws Exception {
        // Makes the service look stalled: enabled, not restarting, and its next run ten minutes
        // overdue.
        exec("update sys_services set isused=1,isrestarting=0,type='day',lastruntime=now(),nextruntime=now()-interval 10 minute where classname='HardwareMonitoring'");
        //上一次检测线程可能仍在等待，最多等一个周期
        for (int i = 0; i < 75 && query("select * from sys_services where classname='HardwareMonitoring' and restartcount=1").isEmpty(); i++) {
            // Called on each pass, up to 75 times at one-second intervals, until restartcount
            // reaches 1.
            InitService.restartErrService();
            Thread.sleep(1000);
        }
        Row row = query("select * from sys_services where classname='HardwareMonitoring'").get(0);
        assertEquals(1, row.getInteger("restartcount"));
        assertEquals(1, row.getInteger("isrestarting"));
        // The restart scheduled a new future; removing and cancelling it stops a later run, and
        // cancel returns true only if the future had not yet finished.
        assertTrue(InitService.scheduledFutureMap.remove("HardwareMonitoring").cancel(false));
        exec("update sys_services set isused=0 where classname='HardwareMonitoring'");
    }

    @Test
    @Order(4)
    void enabledServiceRunsAndIsRecorded() throws Exception {
        // Count 1 with type second makes a run come around quickly.
        exec("update sys_services set isused=1,type='second',count=1 where classname='SystemHeartBeat'");
        InitService.startService(query("select * from sys_services where classname='SystemHeartBeat'").get(0));
        // successed=1 marks a finished run, whose record also fills timelong, an empty errmessage
        // and both run times.
        Row row = TestStart.waitFor("select * from sys_services where classname='SystemHeartBeat' and successed=1", 20).get(0);
        assertTrue(row.getLong("timelong") >= 0);
        assertEquals("", row.getString("errmessage"));
        assertTrue(!row.getString("lastruntime").isEmpty() && !row.getString("nextruntime").isEmpty());
        // Cancelled so the service does not keep running during later tests.
        InitService.scheduledFutureMap.remove("SystemHeartBeat").cancel(false);
        exec("update sys_services set isused=0 where classname='SystemHeartBeat'");
        //停用的服务不运行
        new service.HardwareMonitoring().run();
        assertTrue(query("select * from sys_services where classname='HardwareMonitoring' and successed is not null").isEmpty());
        //一次性任务的第二次调度不再运行
        exec("update sys_services set isused=1,type='once' where classname='HardwareMonitoring'");
        // The same instance runs twice; clearing successed between the runs means only a second
        // run could set it again.
        ServiceController once = new service.HardwareMonitoring();
        once.run();
        exec("update sys_services set successed=null where classname='HardwareMonitoring'");
        once.run();
        exec("update sys_services set isused=0,type='day' where classname='HardwareMonitoring'");
        // Checked after the row is restored: successed still null shows the second run did
        // nothing.
        assertTrue(query("select * from sys_services where classname='HardwareMonitoring' and successed is not null").isEmpty());
    }
}
