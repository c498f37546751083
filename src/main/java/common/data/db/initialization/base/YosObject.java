/*
 * Contract for a table definition: a comment, a key column, a column list, and a data-setup hook
 * that ObjectRegister runs once the columns are in place. The nested column classes fix the SQL
 * type for common cases. Only SmallIntCol and the second IntCol constructor carry a default; the
 * others add columns without one.
 */
package common.data.db.initialization.base;

import common.YosException;

import java.util.ArrayList;

/**
 * 表定义，包 objectregister 中的实现启动时注册
 */
public interface YosObject {

    String table_comment();

    UniqueCol uniquecolumn();

    ArrayList<YosObjectCol> table_cols();

    void DataInit() throws YosException;

    class UniqueCol extends YosObjectCol {
        public UniqueCol(String column_name, String comment) {
            // Key columns are bigint, wide enough for the long ids from createTableID.
            super(column_name, comment, "bigint", null);
        }
    }

    class LongTextCol extends YosObjectCol {
        public LongTextCol(String column_name, String comment) {
            super(column_name, comment, "longtext", null);
        }
    }

    class SmallIntCol extends YosObjectCol {
        public SmallIntCol(String column_name, String comment, int defaultvalue) {
            super(column_name, comment, "smallint", defaultvalue);
        }
    }

    class IntCol extends YosObjectCol {
        public IntCol(String column_name, String comment) {
            super(column_name, comment, "int", null);
        }

        /**
         * The long default is written into the alter statement as its plain number text.
         */
        public IntCol(String column_name, String comment, long defaultvalue) {
            super(column_name, comment, "int", defaultvalue);
        }
    }

    class DateTimeCol extends YosObjectCol {
        public DateTimeCol(String column_name, String comment) {
            super(column_name, comment, "datetime", null);
        }
    }
}
