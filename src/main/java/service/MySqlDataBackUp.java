/*
 * Exports the main database, then every archive database registered in sys_datasource with
 * isdataarchive=1, one export per datakey.
 */
package service;

import common.ServiceController;

import java.util.ArrayList;

import utility.mysql.MysqlExport;

public class MySqlDataBackUp extends ServiceController {
    @Override
    public void serviceRun() throws Exception {
        new MysqlExport().export();
        ArrayList<String> datakeys = dbConnect.runSqlQuery("select datakey from sys_datasource where isdataarchive=1").toArrayList("datakey");
        for (String datakey : datakeys) {
            new MysqlExport(datakey).export();
        }
    }
}
