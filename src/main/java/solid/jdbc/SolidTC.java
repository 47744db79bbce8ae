/*
 * Reads and binds the values of one character column through the statement handler, converting
 * between its text and Java types. On reads, isBlob probes the current row's length. Shorter
 * values are then read whole into s_columndata_ by getColumnData and parsed, while values at or
 * above the connection's blobsize are handed out as SolidBlobInputStream or SolidBlobReader
 * streams. On writes, each setter stores one pending source (a string, an InputStream or a Reader)
 * after checking its length against the declared column length, and setParameterData later sends
 * that source. With useCharPadding on, CHAR values read as strings, bytes or streams are
 * right-padded with spaces to the declared width.
 */
package solid.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Clob;
import java.sql.DataTruncation;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import javax.sql.rowset.serial.SerialClob;

import ssa.SsaException;

/**
 * Solid type SOLID_TYPE_CHAR or Solid type SOLID_TYPE_VARCHAR
 */
final class SolidTC extends SolidTA {

    /**
     * Pending parameter text sent by setData(), and also the last text built by getData; the
     * stream setters set it to null.
     */
    private String s_value;
    /**
     * Caps how many bytes a read may take; the read paths apply the cap only when it is above
     * zero. The default of 256 remains if the constructor cannot get the statement's limit.
     */
    private int maxfieldsize = 256;

    /**
     * s_inStream, s_Reader and s_value form the pending parameter source, and each setter leaves
     * at most one of them non-null; s_length is the length given with a stream or reader.
     */
    private InputStream s_inStream = null;
    private int s_length = 0;
    private Reader s_Reader = null;

    /**
     * Declared length from the column properties, kept as the padding width, since isBlob
     * overwrites s_columnlen_ with each row's length.
     */
    private int s_colmaxlen_ = 0;
    /**
     * java.sql.Types code of the column, compared with Types.CHAR to decide on padding.
     */
    private int s_colsqltype_;

    private byte[] l_value = new byte[10];

    //---------------------------------------------------------------------------------------------
    boolean isBlob() throws SQLException {
        s_Chk();
        byte[] lengthProbe = new byte[1];
        try {
            // The call asks for 0 bytes into a one-byte probe, and its return value is taken as
            // the current row's column length.
            s_columnlen_ = stmtHandler_.Get8BitStringData(s_columnnumber_, 0, lengthProbe, 0);
            // Example: a row length of 1000 with maxfieldsize 256 gives 256, while maxfieldsize 0
            // leaves 1000.
            s_columnlen_ = maxfieldsize > 0 && maxfieldsize < s_columnlen_ ? maxfieldsize : s_columnlen_;
        } catch (SsaException ex) {
            s_connection.s_AddAndThrowError(ex);
        } catch (IOException ex) {
            s_connection.s_AddAndThrowError("08S01");
        }
        // The result is cached in s_isBlob_, which getColumnData reads to size its buffer.
        s_isBlob_ = (s_columnlen_ >= s_connection.blobsize);
        return s_isBlob_;
    }
    //---------------------------------------------------------------------------------------------
    private String getData(int offset) throws SQLException {
        // The current row's length sizes the read, so it is probed first.
        isBlob();
        int len = getColumnData(offset);
        // Decodes the len bytes with the platform default charset; no padding is added here.
        s_value = new String(s_columndata_, 0, len);
        return s_value;
    }
    //---------------------------------------------------------------------------------------------
    private int getColumnData(int offset) throws SQLException {
        s_Chk();
        int len = -1;
        // The buffer size is blobsize for blob values and the probed row length otherwise, then
        // capped by a positive maxfieldsize. Example: length 40 with maxfieldsize 10 gives a
        // 10-byte buffer.
        int cutLongColumns = s_isBlob_ ? s_connection.blobsize : s_columnlen_;
        if (maxfieldsize > 0 && maxfieldsize < cutLongColumns) {
            cutLongColumns = maxfieldsize;
        }
        // A fresh array each call means a ByteArrayInputStream built from an earlier read is not
        // overwritten by later reads.
        s_columndata_ = new byte[cutLongColumns];
        try {
            len = stmtHandler_.Get8BitStringData(s_columnnumber_, offset, s_columndata_, cutLongColumns);
            // The handler may report more bytes than the buffer holds when the value was cut, so
            // len is clamped to keep new String and arraycopy inside the array.
            if (len > cutLongColumns) {
                len = cutLongColumns;
            }
        } catch (SsaException ex) {
            s_connection.s_AddAndThrowError(ex);
        } catch (IOException ex) {
            s_connection.s_AddAndThrowError("08S01");
        }
        return len;
    }
    //---------------------------------------------------------------------------------------------
    private void setData() throws SQLException {
        s_Chk();
        // Counts chars, not encoded bytes, and decides between the single-call path and the
        // chunked long-data path.
        int total = s_value.length();
        if (total < s_connection.blobsize) {
            byte[] tmpdata = s_value.getBytes();
            try {
                // Only the single-call path holds the connection's s_mutex while sending.
                synchronized (s_connection.s_mutex) {
                    stmtHandler_.Set8BitStringParam(s_columnnumber_, tmpdata, total);
                }
            } catch (SsaException ex) {
                s_connection.s_AddAndThrowError(ex);
            } catch (IOException ex) {
                // Write failures report SQLSTATE HYT00 (timeout), while the read paths report
                // 08S01 (communication link failure).
                s_connection.s_AddAndThrowError("HYT00");
            }
        } else {
            boolean notready = true;
            int cursor = 0;
            int part_len;
            try {
                // Sends blobsize-char slices in order. Example: 2500 chars with blobsize 1000
                // sends 0–1000 and 1000–2000, then the else branch sends the last 500. A value of
                // exactly 1000 goes straight to the else branch as one slice.
                while (notready) {
                    byte[] part_buf;
                    if (total > s_connection.blobsize) {
                        total = total - s_connection.blobsize;
                        if (total == 0) {
                            notready = false;
                        }
                        part_buf = s_value.substring(cursor, cursor + s_connection.blobsize).getBytes();
                        cursor = cursor + s_connection.blobsize;
                        part_len = s_connection.blobsize;
                    } else {
                        part_len = total;
                        notready = false;
                        part_buf = s_value.substring(cursor, cursor + total).getBytes();
                    }
                    stmtHandler_.PutLong8BitStringParam(s_columnnumber_, part_buf, part_len);
                }
                // Runs after the last slice to close the long parameter; an exception in any
                // PutLong8BitStringParam call skips it.
                stmtHandler_.EndPutLongParamData(s_columnnumber_);
            } catch (SsaException ex) {
                s_connection.s_AddAndThrowError(ex);
            } catch (IOException ex) {
                s_connection.s_AddAndThrowError("HYT00");
            }
        }
    }
    //---------------------------------------------------------------------------------------------

    int getInstanceType() {
        return 1;
    }

    //---------------------------------------------------------------------------------------------
    private void s_ChkParValue() throws SQLException {
        if (s_value.length() > s_columnlen_) {
            // JDBC column indexes start at 1, hence the +1; true and false mark a parameter
            // truncation on write. Example: "abcdef" into a 5-long column reports dataSize 6 and
            // transferSize 5.
            throw new DataTruncation(s_columnnumber_ + 1, true, false, s_value.length(), s_columnlen_);
        }
    }

    //---------------------------------------------------------------------------------------------
    private void s_ChkParValue(int len) throws SQLException {
        // Same check for stream and reader setters, using the caller's stated length because the
        // data is not read yet.
        if (len > s_columnlen_) {
            throw new DataTruncation(s_columnnumber_ + 1, true, false, len, s_columnlen_);
        }
    }

    //---------------------------------------------------------------------------------------------
    private byte[] getPaddedColumnData(int len) {
        // Padding applies only when the connection asks for it and the column's SQL type is CHAR.
        // The target width is the declared length, capped by a nonzero maxfieldsize.
        if (s_connection.useCharPadding && s_colsqltype_ == Types.CHAR) {
            // A nonzero maxfieldsize below the declared length narrows the pad target, so padding
            // never produces more than the read was allowed to take.
            int targetCount = maxfieldsize != 0 && maxfieldsize < s_colmaxlen_ ? maxfieldsize : s_colmaxlen_;
            int lengthDiff = targetCount - len;
            if (lengthDiff > 0) {
                byte[] tmpdata = new byte[targetCount];
                System.arraycopy(s_columndata_, 0, tmpdata, 0, len);
                // The first len bytes are copied, then positions from s_columnlen_ up to
                // targetCount are set to spaces.
                for (int i = s_columnlen_; i < targetCount; i++) {
                    tmpdata[i] = (byte) ' ';
                }
                return tmpdata;
            }
        }
        return s_columndata_;
    }

    //---------------------------------------------------------------------------------------------
    private String getPaddedColumnString(String tmpdata) {
        if (s_connection.useCharPadding && s_colsqltype_ == Types.CHAR) {
            int targetCount = maxfieldsize != 0 && maxfieldsize < s_colmaxlen_ ? maxfieldsize : s_colmaxlen_;
            // Example: CHAR(8) holding "abc" with maxfieldsize 0 gets 5 spaces, giving "abc     ";
            // with maxfieldsize 5 it gets 2 spaces. Text already at or past the target is returned
            // unchanged.
            int lengthDiff = targetCount - tmpdata.length();

            if (lengthDiff > 0) {
                char[] normData = new char[lengthDiff];
                for (int i = 0; i < lengthDiff; i++) {
                    normData[i] = ' ';
                }
                return tmpdata + new String(normData);
            }
        }
        return tmpdata;
    }

    //---------------------------------------------------------------------------------------------
    String getString(final SolidResultSet rs) throws SQLException {
        InputStream inStream = null;
        String ret;

        if (isBlob()) {
            // Opening the stream calls isBlob again, which refreshes s_columnlen_ before it sizes
            // blobData.
            inStream = getLongStream(rs);
            // Blob text is read one byte per char, exactly s_columnlen_ times, so no charset
            // decoding is done. A read error is logged and reported as 08S01.
            char[] blobData = new char[s_columnlen_];
            try {
                for (int i = 0; i < s_columnlen_; i++) {
                    blobData[i] = (char) inStream.read();
                }
            } catch (IOException ex) {
                SolidDriver.println(ex, "Exception", 2);
                s_connection.s_AddAndThrowError("08S01");
            }
            ret = new String(blobData);
        } else {
            // Non-blob text is padded here, unlike getData, which the numeric and date getters use
            // unpadded.
            ret = getPaddedColumnString(getData(0));
        }

        return ret;
    }

    //---------------------------------------------------------------------------------------------

    void setString(String value) throws SQLException {
        s_Reader = null;
        s_inStream = null;
        // Clearing the stream and reader makes setParameterData take the string path.
        s_value = value;
        s_ChkParValue();
    }

    //---------------------------------------------------------------------------------------------
    boolean getBoolean(final SolidResultSet rs) throws SQLException {
        // Any nonzero integer is true: "0" gives false and "7" gives true, while non-numeric text
        // goes through s_InvAss.
        return (getLong(rs) == 0 ? false : true);
    }

    //---------------------------------------------------------------------------------------------
    void setBoolean(boolean value) throws SQLException {
        s_Reader = null;
        s_inStream = null;
        // Stored as "1" or "0"; unlike the other setters, no length check is made.
        if (value) {
            s_value = String.valueOf(1);
        } else {
            s_value = String.valueOf(0);
        }
    }

    //---------------------------------------------------------------------------------------------
    byte getByte(final SolidResultSet rs) throws SQLException {
        long value = getLong(rs);
        s_ChkInt(rs, value, 255L);
        // The cast keeps only the low 8 bits; for example 200 becomes -56.
        return (byte) value;
    }

    //---------------------------------------------------------------------------------------------
    void setByte(byte value) throws SQLException {
        s_Reader = null;
        s_inStream = null;
        s_value = String.valueOf(value);
        s_ChkParValue();
    }

    //---------------------------------------------------------------------------------------------
    short getShort(final SolidResultSet rs) throws SQLException {
        long value = getLong(rs);
        s_ChkInt(rs, value, 65535L);
        // The cast keeps the low 16 bits; for example 40000 becomes -25536.
        return (short) value;
    }

    //---------------------------------------------------------------------------------------------
    void setShort(short value) throws SQLException {
        s_Reader = null;
        s_inStream = null;
        s_value = String.valueOf(value);
        s_ChkParValue();
    }

    //---------------------------------------------------------------------------------------------
    int getInt(final SolidResultSet rs) throws SQLException {
        long value = getLong(rs);
        s_ChkInt(rs, value, -1);
        // The cast keeps the low 32 bits of the parsed long.
        return (int) value;
    }

    //---------------------------------------------------------------------------------------------
    void setInt(int value) throws SQLException {
        s_Reader = null;
        s_inStream = null;
        s_value = String.valueOf(value);
        s_ChkParValue();
    }

    //---------------------------------------------------------------------------------------------
    long getLong(final SolidResultSet rs) throws SQLException {
        long ln = 0;
        try {
            // Long.parseLong rejects spaces and decimals, so "12" parses but " 12" or "12.0"
            // reaches s_InvAss.
            ln = Long.parseLong(getData(0));
        } catch (NumberFormatException ex) {
            s_InvAss();
        }
        return ln;
    }

    //---------------------------------------------------------------------------------------------
    void setLong(long value) throws SQLException {
        s_Reader = null;
        s_inStream = null;
        s_value = String.valueOf(value);
        s_ChkParValue();
    }

    //---------------------------------------------------------------------------------------------
    float getFloat(final SolidResultSet rs) throws SQLException {
        float retValue = 0F;
        try {
            // Float.valueOf ignores leading and trailing whitespace, and catching Exception also
            // covers a null string.
            retValue = Float.valueOf(getData(0)).floatValue();
        } catch (Exception ex) {
            s_InvAss();
        }
        return retValue;
    }

    //---------------------------------------------------------------------------------------------
    void setFloat(float value) throws SQLException {
        s_Reader = null;
        s_inStream = null;
        s_value = String.valueOf(value);
        s_ChkParValue();
    }

    //---------------------------------------------------------------------------------------------
    double getDouble(final SolidResultSet rs) throws SQLException {
        double retValue = 0D;
        try {
            // Same rules as getFloat: whitespace is trimmed, and any parse failure goes through
            // s_InvAss.
            retValue = Double.valueOf(getData(0)).doubleValue();
        } catch (Exception ex) {
            s_InvAss();
        }
        return retValue;
    }

    //---------------------------------------------------------------------------------------------
    void setDouble(double value) throws SQLException {
        s_Reader = null;
        s_inStream = null;
        s_value = String.valueOf(value);
        s_ChkParValue();
    }

    //---------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------
    BigDecimal getBigDecimal(final SolidResultSet rs, int scale) throws SQLException {
        BigDecimal bigDecimalValue = null;
        try {
            // Digits beyond the scale are rounded half up.
            bigDecimalValue = new BigDecimal(getData(0)).setScale(scale, RoundingMode.HALF_UP);
        } catch (NumberFormatException ex) {
            s_InvAss();
        }
        return bigDecimalValue;
    }

    //-----------------------------------------------------------------------------------
    BigDecimal getBigDecimal(final SolidResultSet rs) throws SQLException {
        BigDecimal bigDecimalValue = null;
        try {
            // Keeps the scale of the stored text, so "1.50" yields scale 2, not 1.5.
            bigDecimalValue = new BigDecimal(getData(0));
        } catch (NumberFormatException ex) {
            s_InvAss();
        }
        return bigDecimalValue;
    }

    //-----------------------------------------------------------------------------------
    void setBigDecimal(BigDecimal value) throws SQLException {
        s_Reader = null;
        s_inStream = null;
        // BigDecimal.toString can use exponent notation, so a value with scale -10 is stored as
        // "1E+10".
        s_value = value.toString();
        s_ChkParValue();
    }

    //---------------------------------------------------------------------------------------------
    byte[] getBytes(final SolidResultSet rs) throws SQLException {
        // CHAR padding applies here; the chars are encoded with the platform default charset.
        return getPaddedColumnString(getData(0)).getBytes();
    }

    //---------------------------------------------------------------------------------------------------

    Date getDate(final SolidResultSet rs) throws SQLException {
        Date v = null;
        try {
            // Date.valueOf needs yyyy-[m]m-[d]d text, and anything else goes through s_InvDt.
            v = Date.valueOf(getData(0));
        } catch (Exception ex) {
            s_InvDt();
        }
        return v;
    }

    //---------------------------------------------------------------------------------------------------
    void setDate(Date value) throws SQLException {
        s_Reader = null;
        s_inStream = null;
        // Date.toString always gives 10 characters, so a column declared shorter than 10 raises
        // DataTruncation.
        s_value = value.toString();
        s_ChkParValue();
    }

    //---------------------------------------------------------------------------------------------------
    Time getTime(final SolidResultSet rs) throws SQLException {
        Time t = null;
        try {
            // Time.valueOf needs hh:mm:ss text.
            t = Time.valueOf(getData(0));
        } catch (Exception ex) {
            s_InvDt();
        }
        return t;
    }

    //---------------------------------------------------------------------------------------------------
    void setTime(Time value) throws SQLException {
        s_Reader = null;
        s_inStream = null;
        // Time.toString gives 8 characters in hh:mm:ss form.
        s_value = value.toString();
        s_ChkParValue();
    }

    //---------------------------------------------------------------------------------------------------
    Timestamp getTimestamp(final SolidResultSet rs) throws SQLException {
        Timestamp t = null;
        try {
            // Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss with an optional fraction of up to nine
            // digits.
            t = Timestamp.valueOf(getData(0));
        } catch (Exception ex) {
            s_InvDt();
        }
        return t;
    }

    //---------------------------------------------------------------------------------------------------
    void setTimestamp(Timestamp value) throws SQLException {
        s_Reader = null;
        s_inStream = null;
        // Timestamp.toString always prints a fraction, at least ".0", so the text is at least 21
        // characters.
        s_value = value.toString();
        s_ChkParValue();
    }
    //---------------------------------------------------------------------------------------------------

    InputStream getAsciiStream(final SolidResultSet rs) throws SQLException {
        // The ASCII, Unicode and binary getters all return the same bytes from getLongStream, with
        // no conversion.
        return getLongStream(rs);
    }

    //---------------------------------------------------------------------------------------------------
    void setAsciiStream(InputStream value, int byteCount) throws SQLException {
        s_Reader = null;
        s_value = null;
        // The stream is not read here; only its stated length is checked, and both are kept for
        // setParameterData.
        s_ChkParValue(byteCount);
        s_inStream = value;
        s_length = byteCount;
    }

    //---------------------------------------------------------------------------------------------------
    void setBinaryStream(InputStream value, int length) throws SQLException {
        s_Reader = null;
        s_value = null;
        s_ChkParValue(length);
        s_inStream = value;
        s_length = length;
    }

    //---------------------------------------------------------------------------------------------------
    InputStream getUnicodeStream(final SolidResultSet rs) throws SQLException {
        return getLongStream(rs);
    }
    //---------------------------------------------------------------------------------------------------

    void setUnicodeStream(InputStream value, int length) throws SQLException {
        s_Reader = null;
        s_value = null;
        s_ChkParValue(length);
        s_inStream = value;
        s_length = length;
    }

    //---------------------------------------------------------------------------------------------------
    InputStream getBinaryStream(final SolidResultSet rs) throws SQLException {
        return getLongStream(rs);
    }

    //---------------------------------------------------------------------------------------------------
    public Reader getCharacterStream(final SolidResultSet rs) throws SQLException {
        Reader retValue;
        s_Chk();
        // isBlob re-probes the current row. Blob columns are streamed lazily, others read whole
        // into a StringReader.
        if (isBlob()) {
            // Chars are read lazily from the handler, using the probed length and the maxfieldsize
            // cap.
            retValue = new SolidBlobReader(s_columnnumber_,
                    stmtHandler_,
                    s_columnlen_,
                    maxfieldsize,
                    this);
        } else {
            // The whole value is read and padded before being wrapped.
            retValue = new StringReader(getPaddedColumnString(getData(0)));
        }
        return retValue;
    }

    //---------------------------------------------------------------------------------------------------
    public void setCharacterStream(Reader value, int length) throws SQLException {
        s_inStream = null;
        s_value = null;
        s_ChkParValue(length);
        s_Reader = value;
        s_length = length;
    }

    //---------------------------------------------------------------------------------------------------
    InputStream getLongStream(final SolidResultSet rs) throws SQLException {
        InputStream retValue;

        // Blob values are streamed from the handler on demand instead of being copied into memory.
        if (isBlob()) {
            retValue = new SolidBlobInputStream(s_columnnumber_,
                    stmtHandler_,
                    s_columnlen_,
                    maxfieldsize,
                    this);

        } else {
            // Short column: read it whole into memory
            retValue = new ByteArrayInputStream(
                    getPaddedColumnData(getColumnData(0)));
        }
        return retValue;
    }
    //---------------------------------------------------------------------------------------------------

    public void setParameterData() throws SQLException {
        // Relies on each setter nulling the other sources: no stream and no reader means s_value
        // is sent, and otherwise the stream or reader is sent with s_length.
        if (s_inStream == null && s_Reader == null) {
            setData();
        } else if (s_Reader == null) {
            setData(s_inStream, s_length);
        } else {
            setData(s_Reader, s_length);
        }
    }

    //---------------------------------------------------------------------------------------------------
    SolidTC(SolidConnection connection,
            int columnnumber,
            SolidStatement statement,
            SolidColProp properties) {
        super(connection, statement.s_stmtHandler, columnnumber);
        // Both lengths start at the declared length; s_columnlen_ later changes with each isBlob
        // probe, while s_colmaxlen_ stays fixed.
        s_columnlen_ = properties.s_ci_len;
        s_colmaxlen_ = properties.s_ci_len;
        s_colsqltype_ = properties.s_ci_sqltype;
        // An initial guess from the declared length; isBlob recomputes it for each row before any
        // read.
        s_isBlob_ = s_columnlen_ >= s_connection.blobsize;

        try {
            // JDBC uses 0 to mean no limit, which the read paths treat as uncapped.
            maxfieldsize = statement.getMaxFieldSize();
        } catch (SQLException e) {
            // A failure is only logged, and maxfieldsize keeps its default.
            SolidDriver.println(e, "Exception", 2);
        }
    }

    public Clob getClob(SolidResultSet rs) throws SQLException {
        // Builds the Clob from getString, so a blob value is read fully into memory first and CHAR
        // padding applies to short values.
        return new SerialClob(getString(rs).toCharArray());
    }
} // SolidTC
