/*
 * Builds a select of every column of one table, filtered by the collected conditions, and runs it
 * on the builder's DBConnect.
 */
package common.data;

import common.YosException;
import common.data.db.DBConnect;

public class QuerySQL extends SQLFactory<QuerySQL> {
    QuerySQL(DBConnect dbConnect, String tablename) {
        super(dbConnect, tablename);
    }

    @Override
    public String getSQL() {
        return "select * from " + tablename + getWhere();
    }

    public Rows query() throws YosException {
        return dbConnect.runSqlQuery(getSQL());
    }
}
