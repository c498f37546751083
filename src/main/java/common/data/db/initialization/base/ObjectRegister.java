/*
 * Brings each table defined under package objectregister up to its definition at startup. For
 * every YosObject subclass, the table name is the class's simple name. Missing columns are added,
 * then the table's rows in sys_objectcols are replaced with its current column types from
 * information_schema, and finally the definition's DataInit runs. Each subclass needs a
 * no-argument constructor, and its table must already exist.
 */
package common.data.db.initialization.base;

import common.data.SQLFactory;
import common.data.db.DBConnect;

import java.util.ArrayList;

import org.reflections.Reflections;

/**
 * 表注册：包 objectregister 中每个表定义补齐表缺少的字段，记录到 sys_objectcols，并执行 DataInit
 */
public class ObjectRegister {

    public static void register() throws Exception {
        DBConnect dbConnect = new DBConnect();
        for (Class<? extends YosObject> clazz : new Reflections("objectregister").getSubTypesOf(YosObject.class)) {
            String table_name = clazz.getSimpleName();
            YosObject yosObject = clazz.getDeclaredConstructor().newInstance();
            ArrayList<String> existcols = dbConnect.runSqlQuery("select column_name from information_schema.columns where table_schema=database() and table_name='" + table_name + "'").toArrayList("column_name");
            ArrayList<String> columns = new ArrayList<>();
            ArrayList<String> sqlist = new ArrayList<>();
            for (YosObjectCol col : yosObject.table_cols()) {
                columns.add(col.column_name);
                // Only missing columns are added; an existing column keeps its current type and
                // default even if the definition changed.
                if (!existcols.contains(col.column_name)) {
                    sqlist.add("alter table " + table_name + " add " + col.column_name + " " + col.column_type
                            + (col.defaultvalue == null ? "" : " default " + col.defaultvalue) + " comment '" + col.comment + "'");
                }
            }
            // The delete and insert run after the alter statements in the same call, so the
            // recorded columns include those just added.
            sqlist.add(SQLFactory.createDeleteSQL(dbConnect, "sys_objectcols").setWhere("table_name", table_name).getSQL());
            // Only columns named in the definition are recorded; non-numeric columns get precision
            // and scale 0.
            sqlist.add("insert into sys_objectcols (table_name,column_name,column_type,numeric_precision,numeric_scale)"
                    + " select table_name,column_name,data_type,ifnull(numeric_precision,0),ifnull(numeric_scale,0) from information_schema.columns"
                    + " where table_schema=database() and table_name='" + table_name + "' and column_name in ('" + String.join("','", columns) + "')");
            dbConnect.runSqlUpdate(sqlist);
            // Runs only after the table has all its defined columns.
            yosObject.DataInit();
        }
    }
}
