/*
 * Bootstraps and keeps alive the scheduled jobs recorded in the sys_services table. run first
 * reconciles that table with the ServiceController subclasses found under the service package. It
 * then builds one shared scheduled pool, schedules a watchdog sweep every minute, and hands each
 * table row to startService. startService turns a row's type, count and time columns into an
 * initial delay and a period, keeps the resulting future in scheduledFutureMap under the class
 * name, and writes the expected nextruntime back. getNextRunTime and restartErrService read that
 * map and table again, and startService needs run to have created the pool first.
 */
package common;

import common.data.InsertSQL;
import common.data.QuerySQL;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.parameter.License;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.reflections.Reflections;

import utility.tools.MessageMonitoringStation;

public class InitService extends BaseClass implements Runnable, YosLogger {
    /**
     * Guards run so the sync, pool creation and scheduling happen once; it is set false only after
     * the pool and the watchdog are in place.
     */
    private static boolean isfirstrun = true;
    /**
     * Shared pool used by startService for every job; it stays null until run has executed, and a
     * startService call before that ends in its catch and only logs.
     */
    static ScheduledExecutorService service;

    public void run() {
        try {
            if (!isfirstrun) {
                return;
            }
            // The table sync must come before the query below, so newly found classes already have
            // rows and rows for vanished classes are gone.
            initialize();
            service = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);
            // Watchdog: the first sweep comes 60 s after start, then 60 s after each call returns;
            // restartErrService returns as soon as it has spawned its thread.
            service.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    restartErrService();
                }
            }, 60, 60, TimeUnit.SECONDS);
            logger.info("启动自动任务");
            isfirstrun = false;
            // Every row is scheduled, enabled or not; a disabled job still fires, but
            // ServiceController.checkService turns its run into a no-op.
            Rows rows = dbConnect.runSqlQuery("select classname,isused,remarks,lastruntime,type,count,time,day_of_week,day_of_month from sys_services");
            for (Row row : rows) {
                startService(row);
            }
        } catch (YosException e) {
            logger.error(e);
        }
    }

    /**
     * Maps a class name to the future of its current schedule; startService replaces the entry on
     * every reload and getNextRunTime reads it.
     */
    public static HashMap<String, ScheduledFuture<?>> scheduledFutureMap = new HashMap<>();//线程池调度

    public static void startService(Row row) {
        try {
            String classname = row.getString("classname");
            String remarks = row.getString("remarks");
            String type = row.getString("type");
            // A count of zero or less becomes 1, so the period handed to the pool is never zero,
            // which scheduleAtFixedRate would reject.
            int count = row.getInteger("count") <= 0 ? 1 : row.getInteger("count");//执行周期
            boolean isused = row.getBoolean("isused");

            // A reload cancels the current future first; cancel(false) lets an execution already
            // in progress finish, which matters when a month job reschedules itself from inside
            // its own run.
            if (scheduledFutureMap.containsKey(classname)) { //判断任务是否已在调度中
                logger.info("服务卸载：" + classname + ";" + remarks);
                scheduledFutureMap.get(classname).cancel(false);
                scheduledFutureMap.remove(classname);
            }
            // The class is resolved as the service package plus the stored simple name and needs a
            // no-argument constructor; each load builds a fresh instance, so its run counter
            // starts again at zero.
            Class<?> serviceClass = Class.forName("service." + classname);
            Constructor<?> constructor = serviceClass.getDeclaredConstructor();
            ServiceController controller = (ServiceController) constructor.newInstance();

            logger.info("服务加载：" + classname + "," + type + "," + (isused ? "启用" : "停用") + ";" + remarks);
            Calendar calendar = Calendar.getInstance();
            ScheduledFuture<?> scheduledFuture = null;
            long initialDelay = 0;
            // A type outside these cases leaves scheduledFuture null, so the job ends up
            // unscheduled with its previous future already cancelled.
            switch (type) {
                case "once":
                    initialDelay = 10;
                    // once repeats every 5 minutes, but after the first counted run checkService
                    // rejects further runs of this instance.
                    scheduledFuture = service.scheduleWithFixedDelay(controller, initialDelay, 5 * 60, TimeUnit.SECONDS);
                    break;
                case "second":
                    initialDelay = 10;//延迟时间  秒
                    scheduledFuture = service.scheduleWithFixedDelay(controller, initialDelay, count, TimeUnit.SECONDS);
                    break;
                case "minute": {
                    // Aligns to the next whole minute: at 12:00:45 the delay is 15 s, and at
                    // exactly :00 it is a full 60 s.
                    initialDelay = 60 - calendar.get(Calendar.SECOND);
                    scheduledFuture = service.scheduleAtFixedRate(controller, initialDelay, count * 60L, TimeUnit.SECONDS);
                    break;
                }
                case "hour": {
                    String time = row.getString("time");
                    if (time.isEmpty()) {
                        time = "00:00";
                    }
                    // For hour the time is minutes:seconds inside the hour. Example: time 30:00 at
                    // 12:45:10 gives 1800 - 2710 = -910, plus 3600 = 2690 s, which lands on
                    // 13:30:00.
                    String[] times = time.split(":");
                    int schedulesecond = Integer.parseInt(times[0]) * 60 + Integer.parseInt(times[1]);
                    int syssecond = calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
                    initialDelay = schedulesecond - syssecond;
                    initialDelay = initialDelay < 0 ? (initialDelay + 60 * 60) : initialDelay;
                    scheduledFuture = service.scheduleAtFixedRate(controller, initialDelay, count * 60L * 60L, TimeUnit.SECONDS);
                    break;
                }
                case "day": {
                    String time = row.getString("time");
                    if (time.isEmpty()) {
                        time = "00:00:00";
                    }
                    String[] times = time.split(":");
                    int schedulesecond = Integer.parseInt(times[0]) * 60 * 60
                            + Integer.parseInt(times[1]) * 60
                            + Integer.parseInt(times[2]);
                    int syssecond = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
                            + calendar.get(Calendar.MINUTE) * 60
                            + calendar.get(Calendar.SECOND);
                    initialDelay = schedulesecond - syssecond;

                    // Example: 02:00:00 checked at 23:00:00 gives 7200 - 82800 = -75600, plus
                    // 86400 = 10800 s, three hours later; a difference of exactly zero runs at
                    // once.
                    initialDelay = initialDelay < 0 ? (initialDelay + 60 * 60 * 24) : initialDelay;
                    scheduledFuture = service.scheduleAtFixedRate(controller, initialDelay, count * 60L * 60L * 24, TimeUnit.SECONDS);
                    break;
                }
                case "week": {
                    int day_of_week = row.getInteger("day_of_week");
                    String time = row.getString("time");
                    if (time.isEmpty()) {
                        time = "00:00:00";
                    }
                    String[] times = time.split(":");
                    // day_of_week counts from 0 for Sunday, matching the shifted Calendar value
                    // below. Example: day 1 at 09:00:00 checked on Wednesday 10:00:00 gives 118800
                    // - 295200 = -176400, plus 604800 = 428400 s, which is next Monday 09:00.
                    int schedulesecond = day_of_week * 60 * 60 * 24
                            + Integer.parseInt(times[0]) * 60 * 60
                            + Integer.parseInt(times[1]) * 60
                            + Integer.parseInt(times[2]);
                    int syssecond = (calendar.get(Calendar.DAY_OF_WEEK) - 1) * 60 * 60 * 24 //本周开始为1   所以减1
                            + calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
                            + calendar.get(Calendar.MINUTE) * 60
                            + calendar.get(Calendar.SECOND);
                    initialDelay = schedulesecond - syssecond;

                    initialDelay = initialDelay < 0 ? (initialDelay + 60 * 60 * 24 * 7) : initialDelay;
                    scheduledFuture = service.scheduleAtFixedRate(controller, initialDelay, count * 60L * 60L * 24L * 7L, TimeUnit.SECONDS);
                    break;
                }
                case "month": {
                    int day_of_month = row.getInteger("day_of_month");
                    String time = row.getString("time");
                    if (time.isEmpty()) {
                        time = "00:00:00";
                    }
                    String[] times = time.split(":");
                    int schedulesecond = day_of_month * 60 * 60 * 24
                            + Integer.parseInt(times[0]) * 60 * 60
                            + Integer.parseInt(times[1]) * 60
                            + Integer.parseInt(times[2]);
                    int syssecond = calendar.get(Calendar.DAY_OF_MONTH) * 60 * 60 * 24
                            + calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
                            + calendar.get(Calendar.MINUTE) * 60
                            + calendar.get(Calendar.SECOND);
                    initialDelay = schedulesecond - syssecond;
                    // A point already passed this month is moved forward count months by Calendar
                    // arithmetic rather than by a fixed number of seconds, since month lengths
                    // vary.
                    if (initialDelay < 0) {
                        //取下月各相应时间点
                        Calendar nexttime = Calendar.getInstance();
                        nexttime.add(Calendar.MONTH, count);
                        nexttime.set(Calendar.DAY_OF_MONTH, day_of_month);
                        nexttime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
                        nexttime.set(Calendar.MINUTE, Integer.parseInt(times[1]));
                        nexttime.set(Calendar.SECOND, Integer.parseInt(times[2]));
                        initialDelay = ((nexttime.getTimeInMillis() - System.currentTimeMillis()) / 1000);
                    }

                    // The 31-day period only matters if the job is not reloaded; ServiceController
                    // reloads month jobs after each run, so the next delay is recomputed from the
                    // calendar.
                    scheduledFuture = service.scheduleAtFixedRate(controller, initialDelay, count * 60L * 60L * 24L * 31L, TimeUnit.SECONDS);
                    break;
                }
            }

            if (scheduledFuture != null) {
                scheduledFutureMap.put(classname, scheduledFuture);
                // nextruntime is written only for repeating types: enabled jobs get now plus the
                // initial delay, and disabled ones get null, which keeps them out of the watchdog
                // query.
                if (!type.equalsIgnoreCase("once")) {
                    if (isused) {
                        calendar.add(Calendar.SECOND, (int) initialDelay);
                        new DBConnect().runSqlUpdate("update sys_services set nextruntime='" + getDateTime_Str(calendar.getTime()) + "' where classname='" + classname + "'");
                    } else {
                        new DBConnect().runSqlUpdate("update sys_services set nextruntime=null where classname='" + classname + "'");
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Reconciles sys_services with the ServiceController subclasses in the service package: it
     * inserts a row for each class that has none, deletes rows whose class was not found, then
     * resets the runtime flags.
     */
    private void initialize() {
        try {
            ArrayList<String> servlist = SQLFactory.createQuerySQL(dbConnect, "sys_services").query().toArrayList("classname");
            ArrayList<String> sqlist = new ArrayList<>();
            Reflections reflections = new Reflections("service");
            Set<Class<? extends ServiceController>> subTypes = reflections.getSubTypesOf(ServiceController.class);
            for (Class<? extends ServiceController> clazz : subTypes) {
                String classname = clazz.getSimpleName();
                // Whatever is left in servlist after the loop is a row with no matching class, and
                // it is deleted below.
                servlist.remove(classname);
                if (SQLFactory.createQuerySQL(dbConnect, "sys_services").setWhere("classname", classname).query().isEmpty()) {
                    // New rows take their defaults from the class's paramSet; when that returns
                    // null the job is inserted disabled, with type minute, count 1 and an empty
                    // time.
                    ServiceController.ServiceParam paramSet = clazz.newInstance().paramSet();
                    InsertSQL insertSQL = SQLFactory.createInsertSQL(dbConnect, "sys_services");
                    insertSQL.setValue("classname", classname);
                    insertSQL.setValue("isused", paramSet == null ? false : paramSet.isused);
                    insertSQL.setValue("remarks", paramSet == null ? "" : paramSet.remarks);
                    insertSQL.setValue("type", paramSet == null ? "minute" : paramSet.type);
                    insertSQL.setValue("count", paramSet == null ? 1 : paramSet.count);
                    insertSQL.setValue("time", paramSet == null ? "" : paramSet.time);
                    sqlist.add(insertSQL.getSQL());
                }
            }
            sqlist.add(SQLFactory.createDeleteSQL(dbConnect, "sys_services").setWhere("classname", servlist).getSQL());
            // The inserts and the delete are collected first and sent together in one runSqlUpdate
            // call.
            new DBConnect().runSqlUpdate(sqlist);

        } catch (Exception e) {
            logger.error(e);
        } finally {
            // Runs even when the sync failed, so nextruntime and isrestarting values left by a
            // previous process are cleared before any job is scheduled.
            try {
                //开发环境下所有服务停用
                if (License.get().getLicenseType().equals("Development Certificate")) {
                    dbConnect.runSqlUpdate("update sys_services set isused=0 where classname!='MySqlDataBackUp'");
                }
                dbConnect.runSqlUpdate("update sys_services set nextruntime=null,isrestarting=0");
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }


    public static Date getNextRunTime(String classname) {
        try {
            // Returns null for a class with no current schedule, and also when reflection fails,
            // in which case the error is only logged.
            if (!scheduledFutureMap.containsKey(classname)) {
                return null;
            }
            ScheduledFuture<?> scheduledFuture = scheduledFutureMap.get(classname);
            //反射scheduledFuture源码获取period
            Field periodField = scheduledFuture.getClass().getDeclaredField("period");
            periodField.setAccessible(true);
            // Math.abs makes the period positive whatever sign the future stores it with, so
            // fixed-rate and fixed-delay jobs are handled alike.
            long period = Math.abs((long) periodField.get(scheduledFuture));

            Field timeField = scheduledFuture.getClass().getDeclaredField("time");
            timeField.setAccessible(true);
            long nextRunTime = (long) timeField.get(scheduledFuture);

            // Both fields are in nanoseconds on the System.nanoTime clock; the offset is converted
            // to milliseconds and added to the wall-clock time now.
            long delayMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nextRunTime + period);
            return new Date(System.currentTimeMillis() + delayMillis);
        } catch (Exception e) {
            logger.error(e);
        }
        return null;
    }

    /**
     * Keeps one sweep in flight; it is cleared only after the sweep plus a 60 s pause, so the
     * frequent calls from ServiceController.run mostly return at once.
     */
    private static boolean isrestartrunning =false;
    public static void restartErrService() {
        if (isrestartrunning) {
            return;
        }
        isrestartrunning = true;
        // The sweep runs on its own thread so that callers, including pool threads that are
        // finishing a job, are not held up.
        new Thread(() -> {
            try {
                QuerySQL serviceQuery = SQLFactory.createQuerySQL(new DBConnect(), "sys_services");
                // Candidates are enabled, not already restarting and repeating jobs; the two
                // conditions below add that they ran since this JVM started and are overdue.
                serviceQuery.setWhere("isused", true).setWhere("isrestarting", false).setWhere("type!='once'");
                serviceQuery.setWhere("lastruntime>'" + getDateTime_Str(ManagementFactory.getRuntimeMXBean().getStartTime()) + "'");//最后执行时间大于启动时间
                serviceQuery.setWhere("DATE_ADD(nextruntime,INTERVAL 5 MINUTE)<now()");//预计下次执行时间已过去超过5分钟
                Rows rows = serviceQuery.query();
                for (Row row : rows) {
                    try {
                        long serviceid = row.getLong("serviceid");
                        // isrestarting=1 keeps the row out of later sweeps until the job's next
                        // run or the next startup clears it.
                        new DBConnect().runSqlUpdate("update sys_services set isrestarting=1,restartcount=ifnull(restartcount,0)+1 where serviceid='" + serviceid + "'");
                        startService(row);
                        logger.info("监测到自动任务：" + row.getString("classname") + "在预计执行时间未成功执行，可能停止运行，已重载");
                        MessageMonitoringStation.send("监测到自动任务：" + row.getString("classname") + "在预计执行时间未成功执行，可能停止运行，已重载");
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
                // The pause holds the flag for a minute, which caps sweeps at about one per
                // minute.
                Thread.sleep(60 * 1000);
            } catch (Exception e) {
                logger.error(e);
            }finally {
                isrestartrunning=false;
            }
        }).start();
    }

}
