/*
 * Builds and runs an insert from the values collected by SQLFactory, with columns in the order
 * they were first set.
 */
package common.data;

import common.YosException;
import common.data.db.DBConnect;

public class InsertSQL extends SQLFactory<InsertSQL> {
    InsertSQL(DBConnect dbConnect, String tablename) {
        super(dbConnect, tablename);
    }

    /**
     * 有条件时为 insert ... select ... where
     */
    @Override
    public String getSQL() {
        String sql = "insert into " + tablename + " (" + String.join(",", values.keySet()) + ") ";
        if (wheres.isEmpty()) {
            return sql + "values (" + String.join(",", values.values()) + ")";
        }
        // With conditions, the row is selected from dual, so it is inserted only when the where
        // clause holds; for example, a not exists condition inserts at most once.
        return sql + "select " + String.join(",", values.values()) + " from dual" + getWhere();
    }

    public void insert() throws YosException {
        dbConnect.runSqlUpdate(getSQL());
    }
}
