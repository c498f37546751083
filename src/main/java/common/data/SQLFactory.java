/*
 * Holds the state shared by the four statement builders: the target table, column values already
 * rendered as SQL text, and conditions joined with and. Builders come from the static create
 * methods and are filled through chained setters. The setters return the concrete type via self,
 * and each subclass's getSQL turns them into text. Setting a column again replaces its value but
 * keeps the column in its original position.
 */
package common.data;

import common.BaseClass;
import common.YosException;
import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

/**
 * SQL构造：查询、新增、更新、删除共用的字段值与条件
 */
public abstract class SQLFactory<T extends SQLFactory<T>> {
    DBConnect dbConnect;
    String tablename;
    /**
     * Column name to its SQL literal; LinkedHashMap keeps columns in the order they were first
     * set.
     */
    LinkedHashMap<String, String> values = new LinkedHashMap<>();
    ArrayList<String> wheres = new ArrayList<>();

    SQLFactory(DBConnect dbConnect, String tablename) {
        this.dbConnect = dbConnect;
        this.tablename = tablename;
    }

    public static QuerySQL createQuerySQL(DBConnect dbConnect, String tablename) {
        return new QuerySQL(dbConnect, tablename);
    }

    public static InsertSQL createInsertSQL(DBConnect dbConnect, String tablename) {
        return new InsertSQL(dbConnect, tablename);
    }

    public static UpdateSQL createUpdateSQL(DBConnect dbConnect, String tablename) {
        return new UpdateSQL(dbConnect, tablename);
    }

    public static DeleteSQL createDeleteSQL(DBConnect dbConnect, String tablename) {
        return new DeleteSQL(dbConnect, tablename);
    }

    public abstract String getSQL();

    public T setValue(String column, Object value) {
        values.put(column, toSQLValue(value));
        return self();
    }

    /**
     * 字段取当前时间
     */
    public T setDateValue(String column) {
        // The function text is stored unquoted; passing it to setValue would quote it as a string.
        values.put(column, "now()");
        return self();
    }

    public T setWhere(String condition) {
        wheres.add(condition);
        return self();
    }

    /**
     * 字段等于某值；值为列表时为 in，空列表不匹配任何行
     */
    public T setWhere(String column, Object value) {
        if (value instanceof Collection) {
            Collection<?> list = (Collection<?>) value;
            // A list of 1 and "a" gives column in (1,'a'); an empty list gives 1=2, so the
            // statement matches no rows instead of producing an empty in list.
            return setWhere(list.isEmpty() ? "1=2" : column + " in (" + list.stream().map(SQLFactory::toSQLValue).collect(Collectors.joining(",")) + ")");
        }
        // A null value yields column=null, which in SQL matches no row.
        return setWhere(column + "=" + toSQLValue(value));
    }

    String getWhere() {
        // Empty when there are no conditions, so the statement covers the whole table.
        return wheres.isEmpty() ? "" : " where " + String.join(" and ", wheres);
    }

    /**
     * Renders a Java value as a SQL literal: booleans as 1 or 0, numbers unquoted, dates as
     * yyyy-MM-dd HH:mm:ss text, and everything else as quoted text.
     */
    static String toSQLValue(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Date) {
            value = BaseClass.getDateTime_Str((Date) value);
        }
        // Backslashes are doubled before quotes are doubled, so the added characters are not
        // escaped again; it's becomes 'it''s'.
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'";
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
