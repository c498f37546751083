/*
 * Publishes MQTT messages to the local broker that the started program subscribes to (sys_mq topic
 * '#'), then polls MySQL and InfluxDB for the results. Setup drops the InfluxDB test database,
 * starts the program and seeds two devices. Device 1 uses the built-in protocol with JSON
 * payloads, and device 2 uses a class compiled at test time into a jar. Parameters, topic mappings
 * and queued function messages are inserted before the publisher connects, because the program
 * handles messages asynchronously and each test waits for the rows it expects.
 */
package common.mq;

import common.TestStart;
import common.data.db.DBConnect;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static common.TestStart.exec;
import static common.TestStart.query;
import static common.TestStart.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MQMessageTest {
    static MqttClient publisher;
    /**
     * Connects at class load using influxdb.url from the program's settings.
     */
    static InfluxDB influxDB = InfluxDBFactory.connect(DBConnect.settings.getProperty("influxdb.url"));

    @BeforeAll
    static void start() throws Exception {
        // Dropped before startup so only this run's points are counted.
        influxDB.query(new Query("DROP DATABASE backend_test"));
        TestStart.start();
        // The system protocol has an empty jarpath, while the customer protocol points at the jar
        // built below.
        exec("insert into sys_msgprotocol (sys_msgprotocolid,protocoltype,issystem,jarpath) values (1,'mqtt',1,''),(2,'mqtt',0,'" + customerProtocolJar() + "')");
        exec("insert into w_device (w_deviceid,siteid,w_productid,isfeedback,isused,sys_msgprotocolid,serialnumber) values (1,'S1',10,1,1,1,'SN1'),(2,'S1',10,0,1,2,'SN2')");
        exec("insert into w_device_topics (siteid,w_deviceid,topic) values ('S1',1,'dev/1/data'),('S1',2,'dev/2/data')");
        // datatype drives conversion: battery int, on boolean, temp double, level long.
        exec("insert into w_dataparam (siteid,ownertable,ownerid,param,datatype,rwtype) values "
                + "('S1','w_device',1,'battery','int',2),('S1','w_device',1,'on','boolean',1),('S1','w_device',1,'temp','double',2),('S1','w_device',2,'level','long',1)");
        exec("insert into w_function_queue (msgid,isreceive) values ('m1',0),('m2',0)");
        publisher = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        publisher.connect();
    }

    @AfterAll
    static void stop() throws Exception {
        publisher.disconnect();
    }

    /**
     * 客户协议：编译一个 MsgProtocol 类并打成 jar
     */
    static String customerProtocolJar() throws Exception {
        Path dir = Files.createDirectories(Path.of("target/protocol"));
        // The class splits a key=value payload and stores it in one record with the fixed
        // timestamp 1700000009000, which the tests wait for.
        Files.writeString(dir.resolve("MsgProtocol.java"), "public class MsgProtocol {\n"
                + "  public common.mq.MQDatas receive(String topic, byte[] payload, common.mq.MQDatas mqDatas) {\n"
                + "    String[] kv = new String(payload).split(\"=\");\n"
                + "    mqDatas.createMQData(1700000009000L).put(kv[0], kv[1]);\n"
                + "    return mqDatas;\n  }\n}\n");
        // Compiled against target/classes so common.mq.MQDatas resolves; 0 is the compiler's
        // success code.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes", "-d", dir.toString(), dir.resolve("MsgProtocol.java").toString()));
        Path jar = dir.resolve("protocol.jar").toAbsolutePath();
        // The class goes at the jar root with no package, under the name MsgProtocol, and no
        // manifest is written.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("MsgProtocol.class"));
            out.write(Files.readAllBytes(dir.resolve("MsgProtocol.class")));
        }
        return jar.toString();
    }

    @Test
    void systemProtocolDataIsSaved() throws Exception {
        // The test expects one topic-log row for two messages while topics_log_savecount is 1.
        exec("insert into sys_parameter (name,value) values ('system_topic_log','true'),('topics_log_savecount','1')");
        // battery arrives as the string "50.7" for an int parameter, and the stored history value
        // 50.0 shows it is truncated.
        publisher.publish("dev/1/data", "{\"msgid\":\"m1\",\"ts\":1700000000000,\"d\":{\"battery\":\"50.7\",\"on\":true,\"temp\":21.5}}".getBytes(), 0, false);
        publisher.publish("dev/1/data", "{\"ts\":1700000001000,\"d\":{\"battery\":51,\"on\":false,\"temp\":22}}".getBytes(), 0, false);
        // Waiting for the second message's timestamp means both were handled; false is then stored
        // as 0.
        waitFor("select * from w_dataparam where param='battery' and lastvaluetime=1700000001000", 10);
        assertEquals(List.of("51", "0", "22"), query("select lastvalue from w_dataparam where ownerid=1 order by w_dataparamid").toArrayList("lastvalue"));
        // The msgid in a data message also marks the queued function received, with the message ts
        // as receivetime.
        waitFor("select * from w_function_queue where msgid='m1' and isreceive=1 and receivetime=1700000000000", 5);
        assertEquals(2, query("select times from w_topics_statistics where topic='dev/1/data'").get(0).getInteger("times"));
        assertEquals(1, query("select * from w_device_topics_log where topic='dev/1/data'").size());
        exec("delete from sys_parameter where name='system_topic_log'");

        //可保存历史的参数（rwtype=2）按类型写入 InfluxDB
        List<List<Object>> values = influxDB.query(new Query("select battery,temp from w_device where w_deviceid='1'", "backend_test")).getResults().get(0).getSeries().get(0).getValues();
        assertEquals(2, values.size());
        // 1700000000000 ms is 2023-11-14T22:13:20Z, the first message's time.
        assertEquals(List.of("2023-11-14T22:13:20Z", 50.0, 21.5), values.get(0));
    }

    @Test
    void customerProtocolJarParsesPayload() throws Exception {
        publisher.publish("dev/2/data", "level=88.6".getBytes(), 0, false);
        // 88.6 for a long parameter is stored as 88, with the timestamp set by the compiled class.
        waitFor("select * from w_dataparam where param='level' and lastvalue='88' and lastvaluetime=1700000009000", 10);
        //长整型字符串不丢精度；协议 jar 用后关闭
        publisher.publish("dev/2/data", "level=1700000009123".getBytes(), 0, false);
        waitFor("select * from w_dataparam where param='level' and lastvalue='1700000009123'", 10);
        // Walks the Linux /proc list of this process's open descriptors, so the check needs Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("protocol.jar"));
        }
    }

    @Test
    void recTopicMarksFunctionReceived() throws Exception {
        // dev/1/rec is not in w_device_topics; a message carrying only msgid and ts still marks m2
        // received.
        publisher.publish("dev/1/rec", "{\"msgid\":\"m2\",\"ts\":1700000000555}".getBytes(), 0, false);
        waitFor("select * from w_function_queue where msgid='m2' and isreceive=1 and receivetime=1700000000555", 10);
    }

    @Test
    void deviceMessageTokenIsAcceptedOnceAfterInit() throws Exception {
        // Device 3 has no init, so its token is refused; after init t1 is accepted once and then
        // refused as a repeat.
        assertFalse(MQMessage.deviceMSGStatusCheck(3, "t1"));
        MQMessage.deviceMsgStatusInit(3);
        assertTrue(MQMessage.deviceMSGStatusCheck(3, "t1"));
        assertFalse(MQMessage.deviceMSGStatusCheck(3, "t1"));
        // Init also works by serial number: SN2 belongs to device 2, whose token t1 then passes.
        MQMessage.deviceMsgStatusInit("SN2");
        assertTrue(MQMessage.deviceMSGStatusCheck(2, "t1"));
    }
}
