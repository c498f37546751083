/*
 * Serves as the base for scheduled jobs: run wraps a subclass's serviceRun with a check against
 * its sys_services row, run bookkeeping and failure alerts. Each run rereads the row by class
 * name, records lastruntime before the work, and records success, duration, error text and the
 * next run time after it. Finally it triggers InitService's watchdog sweep. paramSet supplies the
 * defaults InitService uses when it first inserts a row; these are built from ServiceParam and
 * from RunType values that match the type strings InitService schedules by.
 */
package common;

import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;
import common.data.UpdateSQL;
import common.data.db.DBConnect;

import java.util.Calendar;

import utility.tools.MessageMonitoringStation;

public abstract class ServiceController extends BaseClass implements Runnable {

    /**
     * Counts the runs of this instance that passed checkService; a reload builds a new instance,
     * so the count restarts at zero.
     */
    public long service_runcount = 0;
    public String classname = this.getClass().getSimpleName();
    /**
     * serviceid and type are filled by checkService before each counted run, and the updates in
     * run rely on them.
     */
    public long serviceid = 0;
    public String type = "";
    @Override
    public void run() {
        long starttime = Calendar.getInstance().getTimeInMillis();
        try {
            if (this.checkService()) {
                service_runcount++;
                String errmessage = "";
                logger.info("自动任务：" + classname + "第" + service_runcount + "次运行");
                // lastruntime is stamped before serviceRun, so the watchdog's condition that the
                // job ran after startup holds even if the work never returns.
                SQLFactory.createUpdateSQL(dbConnect, "sys_services").setUniqueid(serviceid).setDateValue("lastruntime").update();
                int successed = 1;
                try {
                    serviceRun();
                } catch (Exception e) {
                    successed = 0;
                    // Only the first stack frame is kept, both in errmessage and in the alert.
                    errmessage = e.getMessage() + "\n" + e.getStackTrace()[0].toString();
                    MessageMonitoringStation.send("\n自动任务执行异常！"
                            + "\n任务名称：" + classname
                            + "\n异常原因：" + e.getMessage()
                            + "\n异常位置：\n" + e.getStackTrace()[0].toString()
                            + "\n\n相关人员请及时处理！");
                    logger.error(e);
                } finally {
                    try {
                        UpdateSQL sysServiceUpdate = SQLFactory.createUpdateSQL(dbConnect, "sys_services").setUniqueid(serviceid);
                        sysServiceUpdate.setValue("successed", successed);
                        sysServiceUpdate.setValue("timelong", Calendar.getInstance().getTimeInMillis() - starttime);
                        sysServiceUpdate.setValue("errmessage", errmessage);
                        sysServiceUpdate.setValue("isrestarting", 0);
                        // Month jobs are reloaded rather than given a computed next time; the 2 s
                        // sleep moves the clock past the scheduled second, so startService sees a
                        // negative difference and picks the next month instead of a zero delay.
                        if (type.equalsIgnoreCase("month")) {
                            //按月调度周期不固定，执行后重新加载调度
                            Thread.sleep(2000);
                            InitService.startService(new DBConnect().runSqlQuery("select * from sys_services where classname='" + classname + "'").get(0));
                        } else {
                            // Other types read the next run time from the live future, through
                            // reflection in getNextRunTime.
                            sysServiceUpdate.setValue("nextruntime", InitService.getNextRunTime(classname));
                        }
                        sysServiceUpdate.update();
                    } catch (YosException e) {
                        logger.error(e);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
            MessageMonitoringStation.send("\n自动任务执行异常！"
                    + "\n任务名称：" + classname
                    + "\n异常原因：" + e.getMessage()
                    + "\n异常位置：\n" + e.getStackTrace()[0].toString()
                    + "\n\n相关人员请及时处理！");
        } finally {
            // Every call, counted or skipped, nudges the watchdog; the watchdog's own flag drops
            // calls while a sweep is pending.
            InitService.restartErrService();
        }
    }

    /**
     * Holds the job body; an exception here marks the run failed and triggers an alert, and it is
     * not rethrown.
     */
    public abstract void serviceRun() throws Exception;

    /**
     * Gives the defaults used at first insertion; returning null makes InitService insert a
     * disabled minute job with count 1.
     */
    public ServiceParam paramSet() {
        return null;
    }

    /**
     * 自动任务信息检测
     */
    private boolean checkService() throws YosException {
        Rows sys_servicesRows = dbConnect.runSqlQuery("select * from sys_services where classname='" + this.classname + "'");
        if (sys_servicesRows.isEmpty()) {
            return false;
        }
        Row sys_servicesRow = sys_servicesRows.get(0);
        if (!sys_servicesRow.getBoolean("isused")) {
            return false;
        }
        // A once job runs only once per instance, and later firings of its 5-minute schedule are
        // skipped here.
        if (sys_servicesRow.getString("type").equals("once") && service_runcount > 0) {
            return false;
        }
        this.serviceid = sys_servicesRow.getLong("serviceid");
        this.type = sys_servicesRow.getString("type");
        return true;
    }


    public enum RunType {
        once,
        second,
        minute,
        hour,
        day,
        week,
        month
    }

    /**
     * An inner class, so it must be created from a controller instance, normally inside paramSet.
     */
    public class ServiceParam {
        String remarks = "";
        ServiceController.RunType type;
        int count = 1;
        String time;
        boolean isused = false;

        public ServiceParam(String remarks, int count, ServiceController.RunType type) {
            this.remarks = remarks;
            this.count = count;
            this.type = type;
            // setTime must come after the type is assigned, because it branches on type.
            setTime("");
        }


        public ServiceParam(String remarks, int count, ServiceController.RunType type, String time) {
            this.remarks = remarks;
            this.count = count;
            this.type = type;
            setTime(time);
        }

        public ServiceParam autoUsed(boolean used) {
            this.isused = used;
            return this;
        }

        /**
         * Only hour and day keep a time, hour as minutes:seconds and day as hours:minutes:seconds;
         * every other type, week and month included, stores an empty string whatever was passed.
         */
        private void setTime(String time) {
            if (type.equals(ServiceController.RunType.hour)) {
                this.time = time.isEmpty() ? "00:00" : time;
            } else if (type.equals(ServiceController.RunType.day)) {
                this.time = time.isEmpty() ? "00:00:00" : time;
            } else {
                this.time = "";
            }
        }
    }

}
