package solid.jdbc;

import java.sql.DataTruncation;
import java.sql.SQLException;
import java.sql.Types;
import java.util.concurrent.Callable;

import ssa.SsaStatement;

/**
 * Sends each value of the command line through a SolidTC parameter of a VARCHAR(60) column and
 * reads it back through a second SolidTC on the same statement, as SELECT ? would.
 */
public final class Example {

    /**
     * Each value is sent through a fresh parameter handler and read back through a fresh column
     * handler; both use column number 0 of the same statement.
     */
    public static void main(String[] args) throws SQLException {
        SolidConnection connection = new SolidConnection();
        // Values of 16 chars or more take the long path, in pieces of 16.
        connection.blobsize = 16;
        SolidStatement statement = new SolidStatement(new SsaStatement());
        SolidColProp varchar = new SolidColProp(60, Types.VARCHAR);
        SolidResultSet rs = new SolidResultSet();
        for (String value : args) {
            SolidTC parameter = new SolidTC(connection, 0, statement, varchar);
            try {
                parameter.setString(value);
            } catch (DataTruncation ex) {
                System.out.println(value + ": " + ex.getMessage() + ", " + ex.getDataSize()
                        + " chars for " + ex.getTransferSize() + " in parameter " + ex.getIndex());
                // Skips setParameterData, so a value that is too long is never sent.
                continue;
            }
            parameter.setParameterData();
            SolidTC column = new SolidTC(connection, 0, statement, varchar);
            // Each getter goes through show, so a value one type cannot take prints its SQLState
            // and the other types are still tried.
            System.out.println(show(() -> column.getString(rs))
                    + " | long " + show(() -> column.getLong(rs))
                    + " | double " + show(() -> column.getDouble(rs))
                    + " | date " + show(() -> column.getDate(rs))
                    + " | boolean " + show(() -> column.getBoolean(rs)));
        }
    }

    // The getter's result, or the SQLState of its SQLException.
    private static String show(Callable<Object> getter) throws SQLException {
        try {
            return String.valueOf(getter.call());
        } catch (SQLException ex) {
            return "SQLState " + ex.getSQLState();
        } catch (Exception ex) {
            // Callable.call declares Exception, so anything other than an SQLException is wrapped
            // to fit main's throws clause.
            throw new SQLException(ex);
        }
    }
}
