/*
 * Builds a delete for one table; with no setWhere calls it has no where clause and removes every
 * row.
 */
package common.data;

import common.data.db.DBConnect;

public class DeleteSQL extends SQLFactory<DeleteSQL> {
    DeleteSQL(DBConnect dbConnect, String tablename) {
        super(dbConnect, tablename);
    }

    @Override
    public String getSQL() {
        return "delete from " + tablename + getWhere();
    }
}
