/*
 * Gives every implementing class one shared logger named yos through an interface constant.
 */
package common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 系统日志.
 */
public interface YosLogger {
    Logger logger = LogManager.getLogger("yos");
}
