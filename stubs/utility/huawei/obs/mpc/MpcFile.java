// 替身（stand-in）：代替华为云转码(MPC)的任务结果。
package utility.huawei.obs.mpc;

public class MpcFile {
    private final boolean successed;
    private final String object;
    private final String output_file_name;

    MpcFile(boolean successed, String object, String output_file_name) {
        this.successed = successed;
        this.object = object;
        this.output_file_name = output_file_name;
    }

    public boolean isSuccessed() {
        return successed;
    }

    public String getObject() {
        return object;
    }

    public String getOutput_file_name() {
        return output_file_name;
    }
}
