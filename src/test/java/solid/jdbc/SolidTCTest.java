/*
 * Tests SolidTC against a statement handle on which column N reads back the value last sent as
 * parameter N. Each test sends a value through one handler and reads it through another handler on
 * column 0 of the same statement. With blobsize 16 and VARCHAR(60), the 40-char LONG goes in
 * pieces of 16, 16 and 8. JUnit builds a new instance per test, so the connection, statement and
 * settings start fresh each time.
 */
package solid.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.DataTruncation;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

import ssa.SsaException;
import ssa.SsaStatement;

public class SolidTCTest {

    /**
     * Its first 32 chars fill exactly two pieces, and LONG plus 21 chars makes 61, one over the
     * column length.
     */
    private static final String LONG = "0123456789abcdefghijklmnopqrstuvwxyzABCD"; // 2.5 x blobsize

    private final SolidConnection connection = new SolidConnection();
    private final SolidStatement statement = new SolidStatement(new SsaStatement());
    private final SolidResultSet rs = new SolidResultSet();

    public SolidTCTest() {
        // Set here so every test starts at 16; datesAndTimesAreParsed raises it.
        connection.blobsize = 16;
    }

    private SolidTC handler(int len, int sqltype) {
        return new SolidTC(connection, 0, statement, new SolidColProp(len, sqltype));
    }

    // Sends value as the parameter and returns the handler of the result column that reads it.
    private SolidTC column(String value, int len, int sqltype) throws SQLException {
        SolidTC parameter = handler(len, sqltype);
        parameter.setString(value);
        parameter.setParameterData();
        // The reading handler is a new object, so the read depends only on what the shared
        // statement holds.
        return handler(len, sqltype);
    }

    private SolidTC column(String value) throws SQLException {
        return column(value, 60, Types.VARCHAR);
    }

    /**
     * fail throws an AssertionError, which the catch does not take; a null sqlState expects an
     * SQLException without a state.
     */
    private static void assertState(String sqlState, ThrowingRunnable read) throws Exception {
        try {
            read.run();
            fail("no SQLException");
        } catch (SQLException ex) {
            assertEquals(sqlState, ex.getSQLState());
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * For column number 0, the truncation must name parameter index 1 and a transfer size of 60.
     */
    private static void assertTruncation(ThrowingRunnable set) throws Exception {
        try {
            set.run();
            fail("no DataTruncation");
        } catch (DataTruncation ex) {
            assertEquals(1, ex.getIndex());
            assertEquals(60, ex.getTransferSize());
        }
    }

    @Test
    public void setStringSendsShortAndLongValues() throws Exception {
        // The values are 3, 32 and 40 chars: under one piece, exactly two pieces, and two and a
        // half.
        for (String value : new String[] {"abc", LONG.substring(0, 32), LONG}) {
            assertEquals(value, column(value).getString(rs));
        }
        assertTruncation(() -> handler(60, Types.VARCHAR).setString(LONG + LONG.substring(0, 21)));
    }

    @Test
    public void streamsAreSentUpToTheirLength() throws Exception {
        SolidTC parameter = handler(60, Types.VARCHAR);
        // The stream holds 44 bytes but the length is 40, so "tail" must not arrive.
        parameter.setAsciiStream(new ByteArrayInputStream((LONG + "tail").getBytes()), LONG.length());
        parameter.setParameterData();
        assertEquals(LONG, handler(60, Types.VARCHAR).getString(rs));
        // The same parameter handler is reused for a second value.
        parameter.setCharacterStream(new StringReader("short"), 5);
        parameter.setParameterData();
        assertEquals("short", handler(60, Types.VARCHAR).getString(rs));
        // 61 bytes on a column of 60.
        assertTruncation(() -> parameter.setBinaryStream(new ByteArrayInputStream(new byte[61]), 61));
    }

    @Test
    public void getStringPadsCharAndHonoursMaxFieldSize() throws Exception {
        connection.useCharPadding = true;
        // With padding on, CHAR(5) pads "ab" with three spaces, while VARCHAR(5) leaves it as is.
        assertEquals("ab   ", column("ab", 5, Types.CHAR).getString(rs));
        assertEquals("ab", column("ab", 5, Types.VARCHAR).getString(rs));
        statement.s_maxfieldsize = 20;
        // A max field size of 20 cuts the 40 chars to the first 20.
        assertEquals(LONG.substring(0, 20), column(LONG).getString(rs));
    }

    @Test
    public void numbersAreParsedAndRangeChecked() throws Exception {
        SolidTC number = column("-7");
        assertEquals(-7, number.getInt(rs));
        assertTrue(number.getBoolean(rs));
        // 200 is inside -128 to 255 and reads back as the byte -56, while 300 is outside and gives
        // 22003.
        assertEquals((byte) 200, column("200").getByte(rs));
        assertState("22003", () -> column("300").getByte(rs));
        // 4294967296 is one above the unsigned int range.
        assertState("22003", () -> column("4294967296").getInt(rs));
        SolidTC decimal = column("2.5");
        assertEquals(2.5, decimal.getDouble(rs), 0);
        assertEquals(new BigDecimal("2.50"), decimal.getBigDecimal(rs, 2));
        // At scale 0, 2.5 is expected as 3.
        assertEquals(new BigDecimal("3"), decimal.getBigDecimal(rs, 0));
        assertState("22018", () -> column("abc").getInt(rs));
    }

    @Test
    public void datesAndTimesAreParsed() throws Exception {
        // A blob column's getters read one piece, so the timestamp must fit in one.
        connection.blobsize = 100;
        assertEquals(Date.valueOf("2026-12-12"), column("2026-12-12").getDate(rs));
        assertEquals(Time.valueOf("12:30:00"), column("12:30:00").getTime(rs));
        assertEquals(Timestamp.valueOf("2026-12-12 12:30:00.5"), column("2026-12-12 12:30:00.5").getTimestamp(rs));
        // An unreadable day gives 22007.
        assertState("22007", () -> column("2026-12-XX").getDate(rs));
    }

    @Test
    public void bytesAndStreamsReadTheValue() throws Exception {
        assertArrayEquals("abc".getBytes(), column("abc").getBytes(rs));
        connection.useCharPadding = true;
        // The ASCII stream carries the padded value too.
        assertEquals("ab   ", readAll(column("ab", 5, Types.CHAR).getAsciiStream(rs)));
        assertEquals(LONG, readAll(column(LONG).getBinaryStream(rs)));
    }

    @Test
    public void characterStreamAndClobReadTheWholeValue() throws Exception {
        StringWriter text = new StringWriter();
        // Reader.transferTo drains the reader, so the whole 40 chars must come through all three
        // pieces.
        column(LONG).getCharacterStream(rs).transferTo(text);
        assertEquals(LONG, text.toString());
        Clob clob = column(LONG).getClob(rs);
        // Clob positions start at 1.
        assertEquals(LONG, clob.getSubString(1, (int) clob.length()));
    }

    @Test
    public void eachRowIsReadAtItsOwnLength() throws Exception {
        // One handler reads three values of 1, 2 and 40 chars in turn, and each must be read at
        // its own length rather than an earlier one.
        SolidTC column = column("7");
        assertEquals("7", column.getString(rs));
        column("42");
        assertEquals(42, column.getInt(rs));
        column(LONG);
        StringWriter text = new StringWriter();
        column.getCharacterStream(rs).transferTo(text);
        assertEquals(LONG, text.toString());
    }

    @Test
    public void readErrorsBecomeSQLExceptions() throws Exception {
        try {
            // Nothing has been sent yet, so the handle's SsaException must be kept as the cause.
            handler(60, Types.VARCHAR).getString(rs);
            fail("no SQLException");
        } catch (SQLException ex) {
            assertTrue(ex.getCause() instanceof SsaException);
        }
        // The link drops after the first piece of a long value.
        SolidTC parameter = handler(60, Types.VARCHAR);
        // This handle answers the first piece but throws an IOException for any read past offset
        // 0.
        parameter.stmtHandler_ = new SsaStatement() {
            public int Get8BitStringData(int col, int offset, byte[] buf, int len) throws SsaException, IOException {
                if (offset > 0) {
                    throw new IOException("Connection lost");
                }
                return super.Get8BitStringData(col, offset, buf, len);
            }
        };
        parameter.setString(LONG);
        parameter.setParameterData();
        // A lost link while reading is expected to give 08S01.
        assertState("08S01", () -> parameter.getString(rs));
        // Nulling the statement's handle closes it for handlers made afterwards.
        statement.s_stmtHandler = null;
        assertState(null, () -> handler(60, Types.VARCHAR).getString(rs));
    }

    private static String readAll(InputStream in) throws IOException {
        // Decodes with the platform default charset, which is enough for the ASCII values used
        // here.
        return new String(in.readAllBytes());
    }
}
