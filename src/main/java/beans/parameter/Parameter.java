/*
 * Reads one value from sys_parameter by name; no matching row gives an empty string, and several
 * matching rows give the first one returned.
 */
package beans.parameter;

import common.YosException;
import common.data.Rows;
import common.data.db.DBConnect;

/**
 * 系统参数 sys_parameter
 */
public class Parameter {

    /**
     * 参数值，未设置时为空串
     */
    public static String get(String name) throws YosException {
        Rows rows = new DBConnect().runSqlQuery("select value from sys_parameter where name='" + name + "'");
        return rows.isEmpty() ? "" : rows.get(0).getString("value");
    }
}
