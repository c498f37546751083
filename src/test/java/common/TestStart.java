/*
 * Starts the program once per JVM on freshly dropped test databases and seeds sys_services and
 * sys_mq before startup. It records the delay of each future that InitService scheduled, then
 * cancels them all, so no service runs on its own and tests start services explicitly. Every test
 * class calls start() from @BeforeAll and shares the result. query, exec and waitFor run SQL
 * through the shared default DBConnect.
 */
package common;

import common.data.Rows;
import common.data.db.DBConnect;
import common.data.db.initialization.base.ObjectRegister;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * 测试共用：在空的测试库上按启动命令启动一次程序
 */
public class TestStart {
    public static final DBConnect db = new DBConnect();
    /**
     * 启动时各服务的调度延时（秒）
     */
    static HashMap<String, Long> delays;
    /**
     * Milliseconds when the delays were read; it is the base for computing an expected delay.
     */
    static long delaysat;
    /**
     * 启动后的 sys_services
     */
    static Rows services;
    /**
     * Moved back one minute in start(). The seeded time, weekday and day of month come from it, so
     * daily, weekly and monthly services fall due almost a full period later.
     */
    static Calendar minuteago = Calendar.getInstance();

    public static synchronized void start() throws Exception {
        // delays is assigned only near the end, so later callers return here; synchronized makes
        // concurrent callers wait for the first.
        if (delays != null) {
            return;
        }
        // Archive databases are dropped too, so the archiving tests start empty.
        db.runSqlUpdate("drop database if exists backend_test_archive");
        db.runSqlUpdate("drop database if exists backend_test_archive_S1");
        db.runSqlUpdate("drop database if exists backend_test");
        // The schema and registered objects must exist before the seed rows can be inserted.
        Main.createSchema();
        ObjectRegister.register();
        minuteago.add(Calendar.MINUTE, -1);
        String time = String.format("%tT", minuteago);
        db.runSqlUpdate("insert into sys_services (classname,isused,type,count,time,day_of_week,day_of_month,nextruntime,isrestarting) values "
                + "('Gone',1,'minute',1,'',0,0,now(),1),"
                + "('MySqlDataBackUp',1,'minute',1,'',0,0,now(),1),"
                + "('SystemHeartBeat',1,'week',1,'" + time + "'," + (minuteago.get(Calendar.DAY_OF_WEEK) - 1) + ",0,now(),1),"
                + "('CacheMonitoring',0,'month',1,'" + time + "',0," + minuteago.get(Calendar.DAY_OF_MONTH) + ",null,0),"
                + "('HardwareMonitoring',0,'day',1,'" + time + "',0,0,null,0),"
                + "('HWOBSMPCTaskQuery',0,'second',5,'',0,0,null,0)");
        db.runSqlUpdate("insert into sys_mq (serveruri,topic) values ('tcp://127.0.0.1:1883','#')");
        Main.main(new String[0]);
        services = query("select * from sys_services");
        delays = new HashMap<>();
        delaysat = System.currentTimeMillis();
        // The delay is read before cancel, since a cancelled future's delay is no longer
        // meaningful to the tests.
        InitService.scheduledFutureMap.forEach((classname, future) -> {
            delays.put(classname, future.getDelay(TimeUnit.SECONDS));
            future.cancel(false);
        });
        InitService.scheduledFutureMap.clear();
    }

    public static Rows query(String sql) throws YosException {
        return db.runSqlQuery(sql);
    }

    public static void exec(String sql) throws YosException {
        db.runSqlUpdate(sql);
    }

    /**
     * 等待查询有结果，最多 seconds 秒
     */
    public static Rows waitFor(String sql, int seconds) throws Exception {
        // Polls every 500 ms, seconds * 2 times: waitFor(sql, 10) queries up to 20 times.
        for (int i = 0; i < seconds * 2; i++) {
            Rows rows = query(sql);
            if (rows.isNotEmpty()) {
                return rows;
            }
            Thread.sleep(500);
        }
        // fail throws, so this never returns; its generic return type lets the method compile.
        return fail("超时未得到结果：" + sql);
    }
}
