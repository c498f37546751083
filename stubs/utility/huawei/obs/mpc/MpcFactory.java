// 替身（stand-in）：代替华为云转码(MPC)。任务从配置 mpc.taskfile 指定的文件查询，
// 每行：任务ID,succeeded|failed,输出对象,输出文件名；未知任务返回 null。
package utility.huawei.obs.mpc;

import common.data.db.DBConnect;

import java.nio.file.Files;
import java.nio.file.Path;

public class MpcFactory {

    public MpcFile queryTranscodingTask(String taskId) throws Exception {
        Path taskfile = Path.of(DBConnect.settings.getProperty("mpc.taskfile"));
        if (!Files.exists(taskfile)) {
            return null;
        }
        for (String line : Files.readAllLines(taskfile)) {
            String[] task = line.split(",", -1);
            if (task.length == 4 && task[0].trim().equals(taskId)) {
                return new MpcFile(task[1].trim().equals("succeeded"), task[2].trim(), task[3].trim());
            }
        }
        return null;
    }
}
