/*
 * Builds and runs an update of the set values on one table, limited by the collected conditions.
 */
package common.data;

import common.BaseClass;
import common.YosException;
import common.data.db.DBConnect;

import java.util.stream.Collectors;

public class UpdateSQL extends SQLFactory<UpdateSQL> {
    UpdateSQL(DBConnect dbConnect, String tablename) {
        super(dbConnect, tablename);
    }

    /**
     * 按表的唯一列更新
     */
    public UpdateSQL setUniqueid(long id) throws YosException {
        // A temporary BaseClass borrows this builder's connection, so the key column is looked up
        // in the same database the update targets; with key column id and 5, the condition becomes
        // id=5.
        BaseClass baseClass = new BaseClass();
        baseClass.dbConnect = dbConnect;
        return setWhere(baseClass.getuniquecolumnname(tablename), id);
    }

    @Override
    public String getSQL() {
        // Column=value pairs follow the order in which columns were first set.
        return "update " + tablename + " set " + values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(",")) + getWhere();
    }

    public void update() throws YosException {
        dbConnect.runSqlUpdate(getSQL());
    }
}
