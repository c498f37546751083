/*
 * Runs SQL against a database named in config.properties or in a sys_datasource row. Every call
 * opens a new JDBC connection and closes it when the call ends. Queries return Rows of Row maps
 * keyed by column label, and updates run as a list inside one transaction. SQL errors become
 * YosException with the failing statement appended.
 */
package common.data.db;

import common.YosException;
import common.data.Row;
import common.data.Rows;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

/**
 * 数据库连接，每次执行取一个新连接
 */
public class DBConnect {
    /**
     * 配置文件 config.properties
     */
    public static final Properties settings = new Properties();

    static {
        // Loaded once, when the class is first used; a read failure aborts class initialization.
        try (InputStream in = DBConnect.class.getResourceAsStream("/config.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public final String url;
    public final String username;
    public final String password;
    private final String dbname;
    /**
     * 0 leaves the session setting alone; a positive value is applied to every connection opened
     * afterwards.
     */
    private long group_concat_max_len = 0;

    /**
     * 主数据库
     */
    public DBConnect() {
        url = settings.getProperty("db.url");
        dbname = settings.getProperty("db.name");
        username = settings.getProperty("db.username");
        password = settings.getProperty("db.password");
    }

    /**
     * sys_datasource 中 datakey 对应的数据库，url 为空时为主库服务器
     */
    public DBConnect(String datakey) throws YosException {
        // The lookup always uses the main database; an unknown datakey makes get(0) throw
        // IndexOutOfBoundsException.
        Rows rows = new DBConnect().runSqlQuery("select dbname,username,password,url from sys_datasource where datakey='" + datakey + "'");
        Row row = rows.get(0);
        dbname = row.getString("dbname");
        // An empty url means the database lives on the main server, so the main credentials are
        // used together with this row's dbname.
        boolean main = row.getString("url").isEmpty();
        url = main ? settings.getProperty("db.url") : row.getString("url");
        username = main ? settings.getProperty("db.username") : row.getString("username");
        password = main ? settings.getProperty("db.password") : row.getString("password");
    }

    public String getDBName() {
        return dbname;
    }

    public void setGroup_concat_max_len(long group_concat_max_len) {
        this.group_concat_max_len = group_concat_max_len;
    }

    private Connection getConnection() throws SQLException {
        // The url and database name are concatenated directly, so a url must end with the
        // separator that precedes the name; the createDatabaseIfNotExist flag asks the driver to
        // create a missing database.
        Connection connection = DriverManager.getConnection(url + dbname + "?createDatabaseIfNotExist=true", username, password);
        // The session variable is set again on each new connection, because session settings end
        // when the connection closes.
        if (group_concat_max_len > 0) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("set session group_concat_max_len=" + group_concat_max_len);
            }
        }
        return connection;
    }

    public Rows runSqlQuery(String sql) throws YosException {
        Rows rows = new Rows();
        try (Connection connection = getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            ResultSetMetaData metaData = rs.getMetaData();
            while (rs.next()) {
                Row row = new Row();
                // JDBC columns are 1-based. Labels are used so that aliases such as "as id" become
                // keys, and a repeated label keeps the last column's value.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.put(metaData.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            // The statement is appended so the message shows what failed.
            throw new YosException(e.getMessage() + "\n" + sql);
        }
        return rows;
    }

    public void runSqlUpdate(String sql) throws YosException {
        // A single statement also goes through the transactional list path.
        runSqlUpdate(List.of(sql));
    }

    /**
     * 同一事务中执行
     */
    public void runSqlUpdate(List<String> sqlist) throws YosException {
        // Tracks the statement being run so the error can name it; it stays empty if connecting
        // fails.
        String sql = "";
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // With autocommit off, an exception partway through the list skips commit, so no
            // statement in the list is committed.
            connection.setAutoCommit(false);
            for (String s : sqlist) {
                sql = s;
                statement.execute(sql);
            }
            connection.commit();
        } catch (SQLException e) {
            throw new YosException(e.getMessage() + "\n" + sql);
        }
    }
}
