// 替身（stand-in）：代替厂商的监控站。要发送的消息与心跳写入日志。
package utility.tools;

import common.YosLogger;

public class MessageMonitoringStation implements YosLogger {

    public static void send(String msg) {
        logger.info("监控站消息：" + msg);
    }

    public static void heartBeat() {
        logger.info("监控站心跳");
    }
}
