/*
 * Keeps the latest MQData for each device id in a concurrent map, replacing any earlier entry for
 * that device.
 */
package common.mq;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 事件校验：保留每个设备最近推送的数据（尚无事件规则）
 */
public class EventValidate {
    private static final ConcurrentHashMap<Long, MQDatas.MQData> latestdata = new ConcurrentHashMap<>();

    public static void put(long w_productid, long w_deviceid, MQDatas.MQData mqData) {
        latestdata.put(w_deviceid, mqData);
    }
}
