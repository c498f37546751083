/*
 * Starts the program in a fixed order: it runs schema.sql, registers table definitions, runs
 * InitService, and then opens one MQTT subscription per sys_mq row. createSchema comes first
 * because ObjectRegister alters tables that must already exist. Each broker connection is set up
 * inside its own try, so a failing server is logged and the loop moves on to the next row.
 */
package common;

import common.data.Row;
import common.data.db.DBConnect;
import common.data.db.initialization.base.ObjectRegister;
import common.mq.MQMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * 启动：建表、注册表定义、启动自动任务、连接 sys_mq 中的每个消息服务器
 */
public class Main implements YosLogger {

    public static void main(String[] args) throws Exception {
        createSchema();
        ObjectRegister.register();
        new InitService().run();
        for (Row row : new DBConnect().runSqlQuery("select * from sys_mq")) {
            long sys_mqid = row.getLong("sys_mqid");
            try {
                String clientid = row.getString("clientid");
                // An empty clientid gets a generated id. A fixed id together with cleanSession
                // false lets the broker keep the session and subscription across reconnects.
                MqttClient client = new MqttClient(row.getString("serveruri"), clientid.isEmpty() ? MqttClient.generateClientId() : clientid, new MemoryPersistence());
                MqttConnectOptions options = new MqttConnectOptions();
                options.setAutomaticReconnect(true);
                options.setCleanSession(false);
                if (!row.getString("username").isEmpty()) {
                    options.setUserName(row.getString("username"));
                    options.setPassword(row.getString("password").toCharArray());
                }
                // The callback is attached before connect and subscribe, so messages arriving
                // right after subscribing already have a handler; it receives this row's sys_mqid.
                client.setCallback(new MQMessage(sys_mqid));
                client.connect(options);
                client.subscribe(row.getString("topic"));
                logger.info("MQ连接：" + sys_mqid + "," + row.getString("serveruri") + "," + row.getString("topic"));
            } catch (Exception e) {
                logger.error("MQ连接失败：" + sys_mqid + "," + e.getMessage());
            }
        }
    }

    /**
     * 执行 schema.sql 建表
     */
    public static void createSchema() throws Exception {
        String schema = new String(Main.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
        ArrayList<String> sqlist = new ArrayList<>();
        // Every semicolon splits, so schema.sql must have semicolons only between statements;
        // blank pieces, such as the text after the last one, are dropped.
        for (String sql : schema.split(";")) {
            if (!sql.isBlank()) {
                sqlist.add(sql);
            }
        }
        // All statements go to runSqlUpdate as one list; a failure stops startup and reports the
        // statement that failed.
        new DBConnect().runSqlUpdate(sqlist);
    }
}
