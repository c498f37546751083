/*
 * One column definition whose fields ObjectRegister writes into alter table text: the type as
 * given, a default only when non-null, and the comment.
 */
package common.data.db.initialization.base;

/**
 * 表字段定义
 */
public class YosObjectCol {
    public final String column_name;
    public final String comment;
    public final String column_type;
    public final Object defaultvalue;

    public YosObjectCol(String column_name, String comment, String column_type, Object defaultvalue) {
        this.column_name = column_name;
        this.comment = comment;
        this.column_type = column_type;
        this.defaultvalue = defaultvalue;
    }
}
