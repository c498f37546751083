/*
 * Checked exception raised by DBConnect for failed SQL, carrying the driver message and the
 * statement.
 */
package common;

/**
 * 数据层异常.
 */
public class YosException extends Exception {
    public YosException(String message) {
        super(message);
    }
}
