/*
 * Base for classes that need their own database handle plus shared helpers for the next key id,
 * the key column's name, and date-time text. Each instance owns a DBConnect on the main database,
 * and callers may swap it; UpdateSQL swaps it so lookups hit the database it targets.
 */
package common;

import common.data.db.DBConnect;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseClass implements YosLogger {
    public DBConnect dbConnect = new DBConnect();

    /**
     * 表唯一列的下一个ID
     */
    public long createTableID(String tablename) throws YosException {
        String column = getuniquecolumnname(tablename);
        // Next id is the current maximum plus one, or 1 for an empty table; for example, existing
        // keys 3 and 7 give 8.
        return dbConnect.runSqlQuery("select ifnull(max(" + column + "),0)+1 as id from " + tablename).get(0).getLong("id");
    }

    /**
     * 表的主键列名
     */
    public String getuniquecolumnname(String tablename) throws YosException {
        // get(0) throws IndexOutOfBoundsException when the table has no primary key; with a
        // composite key only the first returned row is used.
        return dbConnect.runSqlQuery("select column_name from information_schema.columns where table_schema=database() and table_name='" + tablename + "' and column_key='PRI'").get(0).getString("column_name");
    }

    public static String getDateTime_Str(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String getDateTime_Str(long time) {
        return getDateTime_Str(new Date(time));
    }

    public static String getDate_Str() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
