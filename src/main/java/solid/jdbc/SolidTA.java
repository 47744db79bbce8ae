/*
 * Holds what one column or parameter handler needs: connection, statement handle and column
 * number. A value sent as a stream goes to the handle in pieces of at most blobsize bytes and is
 * closed by EndPutLongParamData. A Reader is first drained into bytes and then takes the same
 * path. Failures surface as SQLExceptions raised by the connection, each with an SQLState naming
 * the cause.
 */
package solid.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

import ssa.SsaException;
import ssa.SsaStatement;

/**
 * Base of the column and parameter handlers: one column of a statement.
 */
abstract class SolidTA {

    SolidConnection s_connection;
    SsaStatement stmtHandler_;
    int s_columnnumber_;
    int s_columnlen_;
    boolean s_isBlob_;
    byte[] s_columndata_;

    //---------------------------------------------------------------------------------------------
    SolidTA(SolidConnection connection, SsaStatement stmtHandler, int columnnumber) {
        s_connection = connection;
        stmtHandler_ = stmtHandler;
        s_columnnumber_ = columnnumber;
    }

    //---------------------------------------------------------------------------------------------
    void s_Chk() throws SQLException {
        // A null handle marks a closed statement, and the SQLException thrown here carries no
        // SQLState.
        if (stmtHandler_ == null) {
            throw new SQLException("Statement is closed");
        }
    }

    //---------------------------------------------------------------------------------------------
    void s_ChkInt(SolidResultSet rs, long value, long max) throws SQLException {
        // max is the unsigned range of the type, -1 standing for int; the signed range is allowed
        // as well.
        if (max == -1) {
            max = 0xFFFFFFFFL;
        }
        // With max 255, values from -128 to 255 pass and 300 fails with 22003; for int the range
        // runs from -2147483648 to 4294967295.
        if (value < -(max + 1) / 2 || value > max) {
            s_connection.s_AddAndThrowError("22003");
        }
    }

    //---------------------------------------------------------------------------------------------
    void s_InvAss() throws SQLException {
        s_connection.s_AddAndThrowError("22018");
    }

    //---------------------------------------------------------------------------------------------
    void s_InvDt() throws SQLException {
        s_connection.s_AddAndThrowError("22007");
    }

    //---------------------------------------------------------------------------------------------
    void setData(InputStream value, int length) throws SQLException {
        byte[] part_buf = new byte[s_connection.blobsize];
        try {
            int part_len;
            // Each read asks for at most the bytes still owed, so the stream is never read past
            // length, and a read of 0 or -1 ends the loop early; length 40 with blobsize 16 sends
            // 16, 16, 8.
            while (length > 0 && (part_len = value.read(part_buf, 0, Math.min(length, part_buf.length))) > 0) {
                stmtHandler_.PutLong8BitStringParam(s_columnnumber_, part_buf, part_len);
                length = length - part_len;
            }
            // This is called even when no piece was sent, which still closes the value.
            stmtHandler_.EndPutLongParamData(s_columnnumber_);
        } catch (SsaException ex) {
            s_connection.s_AddAndThrowError(ex);
        } catch (IOException ex) {
            // A failed stream read is reported as HYT00.
            s_connection.s_AddAndThrowError("HYT00");
        }
    }

    //---------------------------------------------------------------------------------------------
    void setData(Reader value, int length) throws SQLException {
        // The chars are read whole and become bytes as SolidTC sends a String, by getBytes().
        char[] chars = new char[length];
        int total = 0;
        try {
            int part_len;
            // Reader.read may return fewer chars than asked, so reading repeats until length chars
            // have come or the reader ends.
            while (total < length && (part_len = value.read(chars, total, length - total)) > 0) {
                total = total + part_len;
            }
        } catch (IOException ex) {
            s_connection.s_AddAndThrowError("HYT00");
        }
        byte[] data = new String(chars, 0, total).getBytes();
        // data.length is passed rather than length, since the default charset may give a different
        // number of bytes than chars.
        setData(new ByteArrayInputStream(data), data.length);
    }
}
