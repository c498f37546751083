/*
 * Dumps one database with the external mysqldump tool into a date-named .sql file in the
 * configured backup folder. The no-argument constructor uses the default DBConnect, and the other
 * constructor picks one by data key. A non-zero exit becomes a YosException that carries the
 * tool's output.
 */
package utility.mysql;

import common.BaseClass;
import common.YosException;
import common.data.db.DBConnect;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * mysqldump 备份数据库到备份目录（配置 backup.folder）下按日期命名的 .sql 文件
 */
public class MysqlExport {
    private final DBConnect dbConnect;

    public MysqlExport() {
        dbConnect = new DBConnect();
    }

    public MysqlExport(String datakey) throws YosException {
        dbConnect = new DBConnect(datakey);
    }

    public void export() throws Exception {
        File folder = new File(DBConnect.settings.getProperty("backup.folder"));
        folder.mkdirs();
        File file = new File(folder, dbConnect.getDBName() + "_" + BaseClass.getDate_Str() + ".sql");
        URI uri = URI.create(dbConnect.url.substring("jdbc:".length()));
        ProcessBuilder builder = new ProcessBuilder("mysqldump", "-h", uri.getHost(), "-P", String.valueOf(uri.getPort() == -1 ? 3306 : uri.getPort()),
                "-u", dbConnect.username, "--result-file=" + file.getPath(), dbConnect.getDBName());
        // mysqldump reads MYSQL_PWD, so the password is not passed as an argument.
        builder.environment().put("MYSQL_PWD", dbConnect.password);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        // All output is read before waitFor so the child cannot block on a full pipe, and stderr
        // is merged into it so error text reaches the exception.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new YosException("数据库备份失败：" + dbConnect.getDBName() + "\n" + output);
        }
    }
}
