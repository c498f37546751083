/*
 * Checks JVM heap use on each run: at 75% used or more it sends the used, committed, max and total
 * memory figures to MessageMonitoringStation and calls System.gc. Separately, it requests one gc
 * per calendar day, during the 1 o'clock hour.
 */
package service;

import common.ServiceController;

import java.util.Calendar;

import utility.hardware.Memory;
import utility.tools.MessageMonitoringStation;

public class CacheMonitoring extends ServiceController {

    /**
     * Day of month of the last daily gc, shared by every instance. It starts at 0, which no day of
     * month equals, so the first run in hour 1 fires.
     */
    private static int day = 0;
    @Override
    public void serviceRun() throws Exception {
        Memory memory = Memory.get();
        StringBuilder msg = new StringBuilder();
        if (memory.getHeapUsedMemoryUsagePercent() >= 75) {
            // Each size is passed through utility div with 1024.0 and labelled G.
            msg.append("JAVA堆内存USED：").append(utility.tools.Math.div(memory.getHeapUsedMemory(), 1024.0, 2)).append("G,").append(memory.getHeapUsedMemoryUsagePercent()).append("%\n");
            msg.append("JAVA堆内存COMMITTED：").append(utility.tools.Math.div(memory.getHeapCommittedMemory(), 1024.0, 2)).append("G,").append(memory.getHeapCommittedMemoryUsagePercent()).append("%\n");
            msg.append("JAVA内存分配总量：").append(utility.tools.Math.div(memory.getHeapMaxMemory(), 1024.0, 2)).append("G\n");
            msg.append("内存总量：").append(utility.tools.Math.div(memory.getTotalMemory(), 1024.0, 2)).append("G\n");
            MessageMonitoringStation.send("\n内存占用预警：\n" + msg);
            MessageMonitoringStation.send("正在尝试内存清理！" + msg);
            System.gc();
        } else if (memory.getHeapCommittedMemoryUsagePercent() >= 75) {

        }
        // once a day, during the 1 o'clock hour
        if (day != Calendar.getInstance().get(Calendar.DAY_OF_MONTH) && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 1) {
            // Recording today's day blocks further daily gc calls until the day of month changes.
            // For example, a run at 01:10 on the 5th sets day to 5, so later runs that day skip
            // this block.
            day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            System.gc();
        }
    }
}
