/*
 * Logs an exception through DriverManager's log writer, as one line led by its level in brackets.
 */
package solid.jdbc;

import java.sql.DriverManager;

/**
 * The driver's logging.
 */
final class SolidDriver {

    //---------------------------------------------------------------------------------------------
    static void println(Exception ex, String text, int level) {
        DriverManager.println("[" + level + "] " + text + ": " + ex);
    }
}
