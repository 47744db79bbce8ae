// Stand-in for the database server's client library: a statement handle that answers as the
// server does for SELECT ?, each column reading back the value last sent as the parameter of the
// same number.
package ssa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SsaStatement {

    private final Map<Integer, byte[]> values = new HashMap<>();
    private final Map<Integer, ByteArrayOutputStream> longValues = new HashMap<>();

    public void Set8BitStringParam(int col, byte[] data, int len) throws SsaException, IOException {
        values.put(col, Arrays.copyOf(data, len));
    }

    public void PutLong8BitStringParam(int col, byte[] data, int len) throws SsaException, IOException {
        longValues.computeIfAbsent(col, c -> new ByteArrayOutputStream()).write(data, 0, len);
    }

    public void EndPutLongParamData(int col) throws SsaException, IOException {
        ByteArrayOutputStream put = longValues.remove(col);
        values.put(col, put == null ? new byte[0] : put.toByteArray());
    }

    // Copies at most len bytes from offset into buf and returns how many the value holds from
    // offset on, so a zero-length read gives the whole length.
    public int Get8BitStringData(int col, int offset, byte[] buf, int len) throws SsaException, IOException {
        byte[] value = values.get(col);
        if (value == null) {
            throw new SsaException("No value for column " + col);
        }
        int left = Math.max(value.length - offset, 0);
        System.arraycopy(value, value.length - left, buf, 0, Math.min(len, left));
        return left;
    }
}
