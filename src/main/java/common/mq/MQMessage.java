/*
 * Receives MQTT messages as a Paho callback, and each message may log its payload, update
 * per-topic daily counters and be routed by topic suffix. Payloads on topics ending in "data" are
 * turned into MQDatas records for every active MQTT device bound to the topic. System-protocol
 * devices have their JSON parsed here, while other devices have a jar-loaded MsgProtocol class
 * parse the payload. messageSave then stores the records: it updates last values in w_dataparam,
 * pushes data to EventValidate, writes history to InfluxDB and resets the device's message-status
 * token list. The static maps topicsdaymap and devicemsgstatus are shared by all instances.
 */
package common.mq;

import beans.parameter.Parameter;

import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.YosException;
import common.YosLogger;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.data.db.InfluxDBConnect;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 消息中心，接受消息.
 */
public class MQMessage implements MqttCallback,YosLogger {

  /**
   * Identifies the MQ connection this callback serves, and is used only in log messages.
   */
  long sys_mqid;

  public MQMessage(long sys_mqid) {
    this.sys_mqid = sys_mqid;
  }

  //记录每个主题最后一次初始化统计行的日期
  private static HashMap<String, Integer> topicsdaymap = new HashMap<>();

  /**
   * 转义SQL字符串字面量中的特殊字符.
   */
  private static String escapeSql(Object value) {
    // Backslashes are doubled before quotes, so a value such as a'b becomes a''b inside the quoted
    // literal.
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * 消息到来时处理.
   */
  @Override
  public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {

    BaseClass baseClass = new BaseClass();
    if (Parameter.get("system_topic_log").equalsIgnoreCase("true")) {
      // Logging runs only when the parameter is exactly "true" in any letter case.
      InsertSQL rowInsert = SQLFactory.createInsertSQL(baseClass.dbConnect, "w_device_topics_log");
      rowInsert.setValue("w_device_topics_logid", baseClass.createTableID("w_device_topics_log"));

      rowInsert.setValue("topic", topic);
      rowInsert.setValue("content", new String(mqttMessage.getPayload(), StandardCharsets.UTF_8));
      rowInsert.setDateValue("createdate");
      rowInsert.insert();

      //保留日志条数控制
      long topics_log_savecount;
      try {
        topics_log_savecount = Long.parseLong(Parameter.get("topics_log_savecount"));
      } catch (Exception e) {
        e.printStackTrace();
        // A missing or non-numeric setting falls back to keeping 10 rows per topic.
        topics_log_savecount = 10;
      }

      // Keeps only the newest N rows of this topic by id. With N=10, any row whose id is not among
      // the ten highest ids for the topic finds no match in t2 and is deleted.
      baseClass.dbConnect.runSqlUpdate("delete t1 from w_device_topics_log t1 \n" +
              "left join (select w_device_topics_logid from w_device_topics_log where topic='" + escapeSql(topic) + "' order by w_device_topics_logid desc limit " + topics_log_savecount + ") t2 on t1.w_device_topics_logid=t2.w_device_topics_logid\n" +
              "where t1.topic='" + escapeSql(topic) + "' and t2.w_device_topics_logid is null");
    }

    //记录消息统计
    int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    // Only day of month is cached, so the insert runs on the first message per topic per day and
    // after a restart. Example: last seen on day 5, message on day 6 differs, so the row is
    // inserted and the cache becomes 6.
    if (!topicsdaymap.containsKey(topic) || topicsdaymap.get(topic) != day) {
      //保存或初始化一行数据
      InsertSQL rowInsert = SQLFactory.createInsertSQL(baseClass.dbConnect, "w_topics_statistics");
      rowInsert.setValue("w_topics_statisticsid", baseClass.createTableID("w_topics_statistics"));
      rowInsert.setValue("times", 0);
      rowInsert.setValue("topic", topic);
      rowInsert.setDateValue("`date`");
      rowInsert.setDateValue("lasttime");

      // The guard makes the insert a no-op when today's row already exists, so repeated inits or
      // several instances don't duplicate it.
      rowInsert.setWhere("not exists(select *from w_topics_statistics where topic='" + escapeSql(topic) + "' and `date`='" + BaseClass.getDate_Str() + "')");
      rowInsert.insert();
      topicsdaymap.put(topic, day);
    }
    // Runs for every message, including the one that just created today's row with times 0.
    baseClass.dbConnect.runSqlUpdate("update w_topics_statistics set times=times+1,lasttime=now() where topic='" + escapeSql(topic) + "' and `date`='" + BaseClass.getDate_Str() + "'");

    // Suffix decides routing: "data" carries device readings, "rec" carries replies to queued
    // functions, and other topics are only logged and counted.
    if (topic.endsWith("data")) {
      //收到设备的数据
      try {
        // One topic can map to several devices, and each gets its own record set; only devices
        // with isused=1 and an mqtt protocol match.
        Rows w_deviceRows = baseClass.dbConnect.runSqlQuery("select t1.siteid,t1.w_deviceid,t2.w_productid,t2.isfeedback,t3.issystem,t3.jarpath from w_device_topics t1 inner join w_device t2 on t1.siteid=t2.siteid and t1.w_deviceid=t2.w_deviceid inner join sys_msgprotocol t3 on t2.sys_msgprotocolid=t3.sys_msgprotocolid and t3.protocoltype='mqtt' where t2.isused=1 and t1.topic='" + escapeSql(topic) + "'");
        MQDatas mqDatas;
        for (Row w_deviceRow : w_deviceRows) {
          String siteid = w_deviceRow.getString("siteid");
          long w_deviceid = w_deviceRow.getLong("w_deviceid");
          long w_productid = w_deviceRow.getLong("w_productid");
          boolean isfeedback = w_deviceRow.getBoolean("isfeedback");
          boolean issystem = w_deviceRow.getBoolean("issystem");
          // System protocol expects JSON with ts, a d object of key/value readings, and an
          // optional msgid.
          if (issystem) {//如果是系统协议
            mqDatas = new MQDatas();
            String message = new String(mqttMessage.getPayload(), StandardCharsets.UTF_8);
            JSONObject dataObject = JSONObject.parseObject(message);
            /*形如：
             * {
             *   "msgid": "e6a39150-047b-4d05-8949-6c38b82f1510", 信息唯一码，用于反馈消息（系统关键词，如功能调用时没有反馈消息则不需要此段）
             *   "ts": 1526867609000, 数据发出的时间
             *   "d": {数据区，结构为key:value
             *     "battery": 50, 电池电量
             *     "temperature": 56.5 当前温度
             *   }
             * }
             * */
            MQDatas.MQData mqData = mqDatas.createMQData(dataObject.getLong("ts"));
            JSONObject data = dataObject.getJSONObject("d");
            for (String key : data.keySet()) mqData.put(key, data.get(key));
            // The isreceive=0 condition makes a repeated msgid leave the first receive time
            // unchanged.
            if (isfeedback&&dataObject.containsKey("msgid")) {
              //查询是否有此功能，将此条功能反馈为成功，方便下次发送
              baseClass.dbConnect.runSqlUpdate("update w_function_queue set isreceive=1,receivetime='"+escapeSql(dataObject.getString("ts"))+"' where msgid='" + escapeSql(dataObject.getString("msgid")) + "' and isreceive=0");
            }
          } else {//如果是客户定义的协议
            //调用JAR包，进行协议转义
            String jarpath = w_deviceRow.getString("jarpath");
            if (System.getProperty("os.name").contains("Windows")) {
              jarpath = "file:/" + jarpath;
            } else {
              jarpath = "file://" + jarpath;
            }
            // The jar's loader delegates to this class's loader, so the jar sees the same MQDatas
            // class the cast needs. The loader is closed after receive returns.
            try (URLClassLoader classLoader = new URLClassLoader(new URL[]{new URL(jarpath)}, this.getClass().getClassLoader())) {
              Class<?> MsgProtocol = Class.forName("MsgProtocol", true, classLoader);
              Object protocol = MsgProtocol.newInstance();
              Method method = MsgProtocol.getDeclaredMethod("receive", String.class, byte[].class, MQDatas.class);
              // The jar's receive(topic, payload, empty MQDatas) must return the filled MQDatas.
              mqDatas = (MQDatas) method.invoke(protocol, topic, mqttMessage.getPayload(), new MQDatas());
            }
          }
          // Empty results skip storage, so the device's status list is not reset.
          if(mqDatas.size() > 0) messageSave(siteid,w_productid,w_deviceid,mqDatas);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if(topic.endsWith("rec")){//此消息为功能的回复，给系统用
      String recmsg = new String(mqttMessage.getPayload(), StandardCharsets.UTF_8);
      try {
        JSONObject object = JSONObject.parseObject(recmsg);
        // Replies without msgid are ignored; others mark the matching queued function received, as
        // in the data path.
        if(object.containsKey("msgid")) baseClass.dbConnect.runSqlUpdate("update w_function_queue set isreceive=1,receivetime='"+escapeSql(object.getString("ts"))+"' where msgid='" + escapeSql(object.getString("msgid")) + "' and isreceive=0");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 此消息用来处理消息的收到和存储操作
   * @param siteid
   * @param w_productid
   * @param w_deviceid
   * @param mqDatas
   * @throws YosException
   */
  public void  messageSave(String siteid,long w_productid,long w_deviceid,MQDatas mqDatas) throws YosException {
    // Takes records already parsed for one device and stores them, with one pass per record.
    BaseClass baseClass = new BaseClass();

    //有些可读数据需要保存历史，这部分数据需要定义rwtype为读写数据
    RowsMap w_dataparamList_save = baseClass.dbConnect.runSqlQuery("select param,datatype from w_dataparam where siteid='" + siteid + "' and ownertable='w_device' and ownerid="+w_deviceid+" and rwtype=2").toRowsMap("param");
    //所以可读的数据都更新最后一次的值
    RowsMap w_dataparamList_read = baseClass.dbConnect.runSqlQuery("select param,datatype from w_dataparam where siteid='" + siteid + "' and ownertable='w_device' and ownerid="+w_deviceid).toRowsMap("param");
    //查询到客户定义的数据参数，并保存到数据库
    for (MQDatas.MQData mqData : mqDatas) {
      // Per-record state: SQL updates for last values, and the columns and types bound for
      // InfluxDB.
      ArrayList<String> sqlist = new ArrayList<>();
      Row dataRow = new Row();
      HashMap<String,String> column_type = new HashMap<>();
      for (String key : mqData.keySet()) {
        Object value = mqData.get(key);
        if (w_dataparamList_save.containsKey(key)){
          // With several rows for one param, the first row's datatype is used.
          String datatype = w_dataparamList_save.get(key).get(0).getString("datatype");

          dataRow.put(key,value);
          column_type.put(key,datatype);
        }


        if (w_dataparamList_read.containsKey(key)) {
          String datatype = w_dataparamList_read.get(key).get(0).getString("datatype");

          //数值运算处理
          //处理布尔类型
          if (datatype.equals("boolean")&&value!=null) {
            if (value instanceof Number){
              value = ((Number) value).intValue();
            }else if(value instanceof Boolean){
              value = (Boolean) value?1:0;
            }else if(value instanceof String){
              value = "true".equalsIgnoreCase(value.toString())?1:0;
            }
          } else if (datatype.equals("int")&&value!=null) {
            if (value instanceof Number)
              value = ((Number) value).intValue();
            else if(value instanceof String)
              value = new BigDecimal((String)value).intValue();
          } else if (datatype.equals("long")&&value!=null) {
            if (value instanceof Number)
              value = ((Number) value).longValue();
            else if(value instanceof String)
              value = new BigDecimal((String)value).longValue();
          }

          // Value types other than boolean, int and long are stored as received, via their string
          // form.
          sqlist.add("update w_dataparam set lastvalue='" + escapeSql(value) + "',lastvaluetime='" + mqData.getTs() + "' where ownertable='w_device' and ownerid="+w_deviceid+" and param='" + escapeSql(key) + "'");
        }
      }
      // The push happens before the SQL batch and the InfluxDB write, so it still occurs if those
      // later fail.
      EventValidate.put(w_productid,w_deviceid,mqData);//推送数据
      baseClass.dbConnect.runSqlUpdate(sqlist);
      InfluxDBConnect.runSqlUpdate(siteid,w_productid,w_deviceid,dataRow,column_type,mqData.getTs());
      // Called once per stored record, clearing the device's token list each time.
      deviceMsgStatusInit(w_deviceid);//收到数据后重置该设备的消息状态
    }
  }

  //控制消息是不是成功收到
  private static LinkedHashMap<Long,ArrayList<String>> devicemsgstatus = new LinkedHashMap<>();
  public static void deviceMsgStatusInit(long w_deviceid) {
    devicemsgstatus.put(w_deviceid,new ArrayList<>());
  }
  public static void deviceMsgStatusInit(String serialnumber) throws YosException {
    // An unknown serial number leaves the map unchanged, and if several rows match, the first is
    // used.
    Rows rows = new DBConnect().runSqlQuery("select w_deviceid from w_device where serialnumber='"+escapeSql(serialnumber)+"'");
    if(rows.isNotEmpty())
      devicemsgstatus.put(rows.get(0).getLong("w_deviceid"),new ArrayList<>());
  }
  /**
   * Returns true only the first time a token appears after a reset. It returns false for a
   * repeated token and for a device never reset since start.
   */
  public static boolean deviceMSGStatusCheck(long w_deviceid,String token) {
    if(devicemsgstatus.containsKey(w_deviceid)) {
      if(devicemsgstatus.get(w_deviceid).contains(token)) {
        return false;//返回消息重复
      } else {
        devicemsgstatus.get(w_deviceid).add(token);
        return true;
      }
    }
    return false;//返回消息重复,此状态说明还没有收到过消息，是不正常消息，也是消息重复消息
  }

  /**
   * 连接断开时处理.
   */
  @Override
  public void connectionLost(Throwable throwable) {
    try {
      // Only logs the loss; nothing here reconnects.
      logger.error(sys_mqid+"连接已断，尝试重连！！！"+throwable.getMessage());
    } catch (Exception e) {
      logger.error(sys_mqid+"重连失败，"+e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * 确定消息送达时处理.
   */
  @Override
  public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
    // Prints the token's completion flag to standard output.
    System.out.println("This is deliveryComplete method----->" + iMqttDeliveryToken.isComplete());
  }
}
