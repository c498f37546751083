/*
 * Writes device readings to InfluxDB as points in measurement w_device, tagged by site, product
 * and device. One client is created on the first write from config.properties settings, creates
 * its database if missing, and is reused by every later call. The synchronized getter keeps
 * concurrent first writes from building two clients.
 */
package common.data.db;

import common.data.Row;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;

/**
 * InfluxDB：设备数据历史，库与地址见配置文件
 */
public class InfluxDBConnect {
    private static InfluxDB influxDB;

    private static synchronized InfluxDB getInfluxDB() {
        if (influxDB == null) {
            String database = DBConnect.settings.getProperty("influxdb.database");
            String url = DBConnect.settings.getProperty("influxdb.url");
            String username = DBConnect.settings.getProperty("influxdb.username");
            // An empty username connects without credentials; the influxdb.username key must be
            // present, even if empty.
            influxDB = username.isEmpty() ? InfluxDBFactory.connect(url) : InfluxDBFactory.connect(url, username, DBConnect.settings.getProperty("influxdb.password"));
            // The database is created before it is selected, so writes have a target on a fresh
            // server.
            influxDB.query(new Query("CREATE DATABASE \"" + database + "\""));
            influxDB.setDatabase(database);
        }
        return influxDB;
    }

    /**
     * 写入一个数据点：表 w_device，标签为站点、产品、设备，字段按数据类型转换，时间为 ts（毫秒）
     */
    public static void runSqlUpdate(String siteid, long w_productid, long w_deviceid, Row dataRow, HashMap<String, String> column_type, long ts) {
        // A point needs at least one field, so an empty row writes nothing.
        if (dataRow.isEmpty()) {
            return;
        }
        Point.Builder point = Point.measurement("w_device").time(ts, TimeUnit.MILLISECONDS)
                .tag("siteid", siteid).tag("w_productid", String.valueOf(w_productid)).tag("w_deviceid", String.valueOf(w_deviceid));
        for (String key : dataRow.keySet()) {
            String value = dataRow.getString(key);
            // column_type must hold every key in dataRow; a key with no entry makes the switch on
            // null throw NullPointerException.
            switch (column_type.get(key)) {
                case "boolean":
                    point.addField(key, dataRow.getBoolean(key));
                    break;
                case "int":
                case "long":
                    // Parsing through BigDecimal accepts text such as 12.0 or 1e3 and drops any
                    // fraction, so 12.9 is stored as 12.
                    point.addField(key, new BigDecimal(value).longValue());
                    break;
                case "float":
                case "double":
                case "decimal":
                    point.addField(key, Double.parseDouble(value));
                    break;
                default:
                    // Any other type is stored as a string field.
                    point.addField(key, value);
            }
        }
        getInfluxDB().write(point.build());
    }
}
