package solid.jdbc;

import java.sql.SQLException;

import ssa.SsaException;

/**
 * The connection settings and error reporting that the column handlers use.
 */
final class SolidConnection {

    // Values of this many bytes or more are sent and read in pieces of this size.
    int blobsize = 65536;
    /**
     * When true, a CHAR(5) value "ab" reads back as "ab   ".
     */
    boolean useCharPadding = false;
    final Object s_mutex = new Object();

    //---------------------------------------------------------------------------------------------
    void s_AddAndThrowError(SsaException ex) throws SQLException {
        // The SsaException is kept as the cause; the tests check for it.
        throw new SQLException(ex.getMessage(), ex);
    }

    //---------------------------------------------------------------------------------------------
    void s_AddAndThrowError(String sqlState) throws SQLException {
        // Only the SQLState is meant for checking. The message is for reading, and a state not
        // listed here gets "Error".
        String message;
        switch (sqlState) {
            case "08S01": message = "Communication link failure"; break;
            case "HYT00": message = "Timeout expired"; break;
            case "22003": message = "Numeric value out of range"; break;
            case "22007": message = "Invalid datetime format"; break;
            case "22018": message = "Invalid character value for cast specification"; break;
            default: message = "Error";
        }
        throw new SQLException(message, sqlState);
    }
}
