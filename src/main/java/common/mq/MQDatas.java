/*
 * List of timestamped readings parsed from one message; createMQData appends a new empty reading
 * and returns it for the caller to fill.
 */
package common.mq;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 一条消息解析出的数据，每条 MQData 为某时刻的 key -> value
 */
public class MQDatas extends ArrayList<MQDatas.MQData> {

    public MQData createMQData(long ts) {
        MQData mqData = new MQData(ts);
        add(mqData);
        return mqData;
    }

    public static class MQData extends HashMap<String, Object> {
        /**
         * Fixed at creation; only the map entries change afterwards.
         */
        private final long ts;

        MQData(long ts) {
            this.ts = ts;
        }

        public long getTs() {
            return ts;
        }
    }
}
