/*
 * Moves rows out of live tables into separate archive databases, driven by open entries in
 * sys_dataarchiving: a table, a selection condition, and a JSON list of dependent tables, each
 * with its own join condition. serviceRun first makes sure each target archive database and table
 * exists with current column types. It then archives non-site entries into one shared archive
 * database, and site entries into one archive database per sys_site row. Each pass picks at most
 * 1000 parent ids, finds dependent rows by joining on them, and queues copy-then-delete statements
 * for children and parent, run together through runSqlUpdate.
 */
package service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.ServiceController;
import common.YosException;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;
import common.data.db.DBConnect;

import java.util.ArrayList;

public class DataArchiving extends ServiceController {
    @Override
    public void serviceRun() throws Exception {
        // Set before any GROUP_CONCAT query in this run; the id lists and column lists below are
        // all built with GROUP_CONCAT.
        dbConnect.setGroup_concat_max_len(1000000000000000L);
        // Runs before both archive passes so every insert target database and table already
        // exists.
        databaseinit();
        //site_false归档
        archiveData();
        //site_true归档
        archiveSiteData();
    }

    /**
     * Handles entries with issite=0, using the archive database named after the live one plus
     * "_archive". The live table's column list from INFORMATION_SCHEMA is reused as both the
     * insert column list and the select list, so the values line up by name.
     */
    private void archiveData() throws YosException {
        Rows rows = dbConnect.runSqlQuery("select table_name,sqlcondition,foreign_table from sys_dataarchiving where issite=0 and isopen=1");
        for (Row row : rows) {
            String table_name = row.getString("table_name");
            //获取表所有字段名称
            String fieldstr = dbConnect.runSqlQuery("SELECT GROUP_CONCAT(COLUMN_NAME) as fieldstr FROM INFORMATION_SCHEMA.`COLUMNS` WHERE TABLE_SCHEMA = '" + dbConnect.getDBName() + "' and TABLE_NAME='" + table_name + "'").get(0).getString("fieldstr");
            String sqlcondition = row.getString("sqlcondition").trim();
            // A blank condition becomes 1=2, which matches no row, so such an entry archives
            // nothing rather than the whole table.
            sqlcondition = sqlcondition.equals("") ? " 1=2 " : sqlcondition;
            JSONArray foreign_tables = row.getJSONArray("foreign_table");
            ArrayList<String> sqllist = new ArrayList<>();
            String database = dbConnect.getDBName() + "_archive";
            //获取唯一性ID数量和唯一ID字符串
            Row datarow = dbConnect.runSqlQuery("select count(0)as datacount, GROUP_CONCAT(" + getuniquecolumnname(table_name) + ") as dataidsstr from ( select " + getuniquecolumnname(table_name) + " from " + table_name + " where (" + sqlcondition + ") order by " + getuniquecolumnname(table_name) + " limit 1000) as " + table_name).get(0);
            // The inner select orders by the unique column with limit 1000, so datacount is 0 to
            // 1000. With 2500 matching rows, three runs are needed, each taking the lowest
            // remaining ids.
            long datacount = datarow.getLong("datacount");
            if (datacount > 0) {
                String dataidsstr = datarow.getString("dataidsstr");//uniquecolumn in (dataidsstr)
                // Strips trailing commas so the IN list ends on a value. For example, "3,7,"
                // becomes "3,7".
                while (dataidsstr.endsWith(",")) {
                    dataidsstr = dataidsstr.substring(0, dataidsstr.length() - 1);
                }
                String insertSql = "insert into " + database + "." + table_name + "(" + fieldstr + ")select " + fieldstr + " from " + table_name + " where " + getuniquecolumnname(table_name) + " in (" + dataidsstr + ")";
                sqllist.add(insertSql);
                // Each dependent table is inner-joined to the parent on its own sqlcondition and
                // limited to the chosen parent ids. distinct keeps a child id from repeating when
                // it joins several parents, and a blank condition again becomes 1=2, so that child
                // is skipped.
                for (int i = 0; i < foreign_tables.size(); i++) {
                    JSONObject foreign_table = foreign_tables.getJSONObject(i);
                    String foreign_table_name = foreign_table.getString("table_name");
                    String foreign_sqlcondition = foreign_table.getString("sqlcondition").trim();
                    foreign_sqlcondition = foreign_sqlcondition.equals("") ? " 1=2 " : foreign_sqlcondition;
                    //获取表所有字段名称
                    String foreign_fieldstr = dbConnect.runSqlQuery("SELECT GROUP_CONCAT(COLUMN_NAME) as fieldstr FROM INFORMATION_SCHEMA.`COLUMNS` WHERE TABLE_SCHEMA = '" + dbConnect.getDBName() + "' and TABLE_NAME='" + foreign_table_name + "'").get(0).getString("fieldstr");
                    //获取唯一性ID数量和唯一ID字符串
                    Row foreign_datarow = dbConnect.runSqlQuery("select count(0) as datacount,GROUP_CONCAT(distinct " + foreign_table_name + "." + getuniquecolumnname(foreign_table_name) + ") as dataidsstr from " + foreign_table_name + " inner join " + table_name + " on " + foreign_sqlcondition + " where " + table_name + "." + getuniquecolumnname(table_name) + " in (" + dataidsstr + ")").get(0);
                    long foreign_datacount = foreign_datarow.getLong("datacount");
                    if (foreign_datacount > 0) {
                        String foreign_dataidsstr = foreign_datarow.getString("dataidsstr");//uniquecolumn in (dataidsstr)
                        while (foreign_dataidsstr.endsWith(",")) {
                            foreign_dataidsstr = foreign_dataidsstr.substring(0, foreign_dataidsstr.length() - 1);
                        }
                        String foreign_insertSql = "insert into " + database + "." + foreign_table_name + "(" + foreign_fieldstr + ")select " + foreign_fieldstr + " from " + foreign_table_name + " where " + getuniquecolumnname(foreign_table_name) + " in (" + foreign_dataidsstr + ")";
                        sqllist.add(foreign_insertSql);
                        // Child deletes are queued after their copy and before the parent delete.
                        // The join lookups above ran while the parent rows were still live, since
                        // nothing in sqllist runs until the batch call.
                        sqllist.add("delete from " + foreign_table_name + " where " + getuniquecolumnname(foreign_table_name) + " in (" + foreign_dataidsstr + ")");
                    }
                }
                // The parent delete is queued last, after every child copy and delete.
                sqllist.add("delete from " + table_name + " where " + getuniquecolumnname(table_name) + " in (" + dataidsstr + ")");
                // The whole list for this table is handed to runSqlUpdate in one call. Its
                // statements are in copy, then delete order.
                dbConnect.runSqlUpdate(sqllist);
            }
        }
    }

    /**
     * Site variant of archiveData. The same steps run once per sys_site row, with the parent
     * selection also filtered by siteid. The column list is looked up once per table and reused
     * for every site.
     */
    private void archiveSiteData() throws YosException {
        ArrayList<String> siteids = dbConnect.runSqlQuery("select siteid from sys_site").toArrayList("siteid");
        Rows rows = dbConnect.runSqlQuery("select table_name,sqlcondition,foreign_table from sys_dataarchiving where issite=1 and isopen=1");
        for (Row row : rows) {
            String table_name = row.getString("table_name");
            //获取表所有字段名称
            String fieldstr = dbConnect.runSqlQuery("SELECT GROUP_CONCAT(COLUMN_NAME) as fieldstr FROM INFORMATION_SCHEMA.`COLUMNS` WHERE TABLE_SCHEMA = '" + dbConnect.getDBName() + "' and TABLE_NAME='" + table_name + "'").get(0).getString("fieldstr");
            String sqlcondition = row.getString("sqlcondition").trim();
            sqlcondition = sqlcondition.equals("") ? " 1=2 " : sqlcondition;
            JSONArray foreign_tables = row.getJSONArray("foreign_table");
            for (String siteid : siteids) {
                // A fresh list per site, so each site's statements go to runSqlUpdate as their own
                // batch.
                ArrayList<String> sqllist = new ArrayList<>();
                // Target database is the live name plus "_archive_" plus the siteid, matching what
                // databaseinit creates for site entries.
                String database = dbConnect.getDBName() + "_archive_" + siteid;
                //获取唯一性ID数量和唯一ID字符串
                Row datarow = dbConnect.runSqlQuery("select count(0)as datacount, GROUP_CONCAT(" + getuniquecolumnname(table_name) + ") as dataidsstr from ( select " + getuniquecolumnname(table_name) + " from " + table_name + " where siteid='" + siteid + "' and (" + sqlcondition + ") order by " + getuniquecolumnname(table_name) + " limit 1000) as " + table_name).get(0);
                long datacount = datarow.getLong("datacount");
                if (datacount > 0) {
                    String dataidsstr = datarow.getString("dataidsstr");//uniquecolumn in (dataidsstr)
                    while (dataidsstr.endsWith(",")) {
                        dataidsstr = dataidsstr.substring(0, dataidsstr.length() - 1);
                    }
                    String insertSql = "insert into " + database + "." + table_name + "(" + fieldstr + ")select " + fieldstr + " from " + table_name + " where " + getuniquecolumnname(table_name) + " in (" + dataidsstr + ")";
                    sqllist.add(insertSql);
                    for (int i = 0; i < foreign_tables.size(); i++) {
                        JSONObject foreign_table = foreign_tables.getJSONObject(i);
                        String foreign_table_name = foreign_table.getString("table_name");
                        String foreign_sqlcondition = foreign_table.getString("sqlcondition").trim();
                        foreign_sqlcondition = foreign_sqlcondition.equals("") ? " 1=2 " : foreign_sqlcondition;
                        //获取表所有字段名称
                        String foreign_fieldstr = dbConnect.runSqlQuery("SELECT GROUP_CONCAT(COLUMN_NAME) as fieldstr FROM INFORMATION_SCHEMA.`COLUMNS` WHERE TABLE_SCHEMA = '" + dbConnect.getDBName() + "' and TABLE_NAME='" + foreign_table_name + "'").get(0).getString("fieldstr");
                        //获取唯一性ID数量和唯一ID字符串
                        Row foreign_datarow = dbConnect.runSqlQuery("select count(0) as datacount,GROUP_CONCAT(distinct " + foreign_table_name + "." + getuniquecolumnname(foreign_table_name) + ") as dataidsstr from " + foreign_table_name + " inner join " + table_name + " on " + foreign_sqlcondition + " where " + table_name + "." + getuniquecolumnname(table_name) + " in (" + dataidsstr + ")").get(0);
                        long foreign_datacount = foreign_datarow.getLong("datacount");
                        if (foreign_datacount > 0) {
                            String foreign_dataidsstr = foreign_datarow.getString("dataidsstr");//uniquecolumn in (dataidsstr)
                            while (foreign_dataidsstr.endsWith(",")) {
                                foreign_dataidsstr = foreign_dataidsstr.substring(0, foreign_dataidsstr.length() - 1);
                            }
                            String foreign_insertSql = "insert into " + database + "." + foreign_table_name + "(" + foreign_fieldstr + ")select " + foreign_fieldstr + " from " + foreign_table_name + " where " + getuniquecolumnname(foreign_table_name) + " in (" + foreign_dataidsstr + ")";
                            sqllist.add(foreign_insertSql);
                            sqllist.add("delete from " + foreign_table_name + " where " + getuniquecolumnname(foreign_table_name) + " in (" + foreign_dataidsstr + ")");
                        }
                    }
                    sqllist.add("delete from " + table_name + " where " + getuniquecolumnname(table_name) + " in (" + dataidsstr + ")");
                    dbConnect.runSqlUpdate(sqllist);
                }
            }
        }
    }


    /**
     * For every open entry, builds the list of archive database names the entry writes to. It
     * calls createDataBase for the main table and for each dependent table in each of those
     * databases, so the archive passes find their targets.
     */
    private void databaseinit() throws YosException {
        ArrayList<String> siteids = dbConnect.runSqlQuery("select siteid from sys_site").toArrayList("siteid");
        Rows rows = dbConnect.runSqlQuery("select issite,table_name,foreign_table from sys_dataarchiving where isopen=1");
        for (Row row : rows) {
            String table_name = row.getString("table_name");
            JSONArray foreign_tables = row.getJSONArray("foreign_table");
            ArrayList<String> databaseList = new ArrayList<>();
            // Site entries need one database per sys_site row. A site added later gets its
            // database on the next run, before archiving into it.
            if (row.getBoolean("issite")) {
                for (String siteid : siteids) {
                    databaseList.add(dbConnect.getDBName() + "_archive_" + siteid);
                }
            } else {
                databaseList.add(dbConnect.getDBName() + "_archive");
            }
            for (String database : databaseList) {
                createDataBase(database, table_name);//创建数据库并检查或创建表字段
                for (int i = 0; i < foreign_tables.size(); i++) {
                    JSONObject foreign_table = foreign_tables.getJSONObject(i);
                    createDataBase(database, foreign_table.getString("table_name"));//创建数据库并检查或创建表字段
                }
            }
        }
    }

    /**
     * Makes the archive database and the named table exist, and brings existing archive columns in
     * line with sys_objectcols. The DDL runs against the archive database, not the live one.
     */
    private void createDataBase(String database, String table_name) throws YosException {
        if (dbConnect.runSqlQuery("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = '" + database + "'").isEmpty()) {
            // The versioned MySQL comments apply the charset and encryption clauses only on
            // servers that recognise them.
            dbConnect.runSqlUpdate("CREATE DATABASE `" + database + "` /*!40100 DEFAULT CHARACTER SET utf8mb4 */ /*!80016 DEFAULT ENCRYPTION='N' */");
            // A new archive database is also recorded in sys_datasource with isdataarchive=1 and
            // datakey equal to its name. MySqlDataBackUp reads those datakeys to export each
            // archive database.
            InsertSQL insertSQL = SQLFactory.createInsertSQL(dbConnect, "sys_datasource");
            insertSQL.setValue("datakey", database);
            insertSQL.setValue("dbname", database);
            insertSQL.setValue("isdataarchive", 1);
            insertSQL.setValue("driver", "");
            insertSQL.setValue("username", "");
            insertSQL.setValue("password", "");
            insertSQL.setValue("url", "");
            insertSQL.insert();
        }
        ArrayList<String> sqllist = new ArrayList<>();
        if (dbConnect.runSqlQuery("SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE table_schema = '" + database + "' AND table_name = '" + table_name +"'").isEmpty()) {
            // A missing table gets the live table's own CREATE TABLE text, run in the archive
            // database, so it starts with the same columns.
            sqllist.add(dbConnect.runSqlQuery("SHOW CREATE table " + table_name).get(0).getString("Create Table"));
        } else {
            // For an existing table, each column listed in sys_objectcols is checked. It is added
            // if absent, or modified if the archive column type differs, ignoring case.
            Rows tablecolrows = dbConnect.runSqlQuery("select * from sys_objectcols where table_name='" + table_name + "'");
            for (Row tablecolrow : tablecolrows) {
                String column_name = tablecolrow.getString("column_name");
                String column_type = tablecolrow.getString("column_type");
                int numeric_precision = tablecolrow.getInteger("numeric_precision");
                int numeric_scale = tablecolrow.getInteger("numeric_scale");
                String type = getColumn_type(column_type, numeric_precision, numeric_scale);
                Rows cr = dbConnect.runSqlQuery("SELECT COLUMN_TYPE FROM INFORMATION_SCHEMA.`COLUMNS` WHERE TABLE_SCHEMA = '" + database + "' and TABLE_NAME='" + table_name + "' and COLUMN_NAME='" + column_name + "'");
                if (cr.isEmpty()) {
                    sqllist.add("alter table " + table_name + " add " + column_name + " " + type + " null;");
                } else if (!cr.get(0).getString("COLUMN_TYPE").equalsIgnoreCase(type)) {
                    sqllist.add("alter table " + table_name + " modify " + column_name + " " + type + " null;");
                }
            }
        }
        if (!sqllist.isEmpty()) {
            // Runs the gathered DDL against the archive database through a separate DBConnect
            // named after it. Nothing runs when the table already matches.
            new DBConnect(database).runSqlUpdate(sqllist);
        }
    }

    /**
     * Turns a sys_objectcols type into column type text. For example, varchar with precision 50
     * gives "varchar(50)", decimal with 12 and 4 gives "decimal(12,4)", and integer gives "int".
     * Any other type is returned unchanged.
     */
    private String getColumn_type(String column_type, int numeric_precision, int numeric_scale) {
        if (column_type.equals("varchar")) {
            return "varchar(" + numeric_precision + ")";
        } else if (column_type.equals("decimal")) {
            return "decimal(" + numeric_precision + "," + numeric_scale + ")";
        } else if (column_type.equals("integer")) {
            return "int";
        } else {
            return column_type;
        }
    }
}
