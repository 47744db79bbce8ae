/*
 * Streams a long column's bytes by pulling pieces of up to blobsize bytes from the statement
 * handle into one reused buffer. The buffer is refilled only when it is used up, and the stream
 * ends at the value's end or at the limit, whichever comes first.
 */
package solid.jdbc;

import java.io.IOException;
import java.io.InputStream;

import ssa.SsaException;
import ssa.SsaStatement;

/**
 * The bytes of a long column, fetched in pieces of at most the connection's blobsize.
 */
final class SolidBlobInputStream extends InputStream {

    private final int s_columnnumber_;
    private final SsaStatement stmtHandler_;
    private final int s_limit;
    private final byte[] s_buf;
    /**
     * s_offset is where the next piece starts in the value; s_pos and s_len are the read index and
     * the filled count of s_buf.
     */
    private int s_offset = 0;
    private int s_pos = 0;
    private int s_len = 0;

    //---------------------------------------------------------------------------------------------
    SolidBlobInputStream(int columnnumber, SsaStatement stmtHandler, int columnlen, int maxfieldsize,
            SolidTA handler) {
        s_columnnumber_ = columnnumber;
        stmtHandler_ = stmtHandler;
        // For example, maxfieldsize 20 on a column of 60 gives a limit of 20, while maxfieldsize 0
        // gives 60.
        s_limit = maxfieldsize > 0 && maxfieldsize < columnlen ? maxfieldsize : columnlen;
        s_buf = new byte[handler.s_connection.blobsize];
    }

    //---------------------------------------------------------------------------------------------
    public int read() throws IOException {
        if (s_pos >= s_len) {
            // The piece ends at the limit or at the value's real end, whichever comes first.
            int want = Math.min(s_buf.length, s_limit - s_offset);
            try {
                s_len = Math.min(want, stmtHandler_.Get8BitStringData(s_columnnumber_, s_offset, s_buf, want));
            } catch (SsaException ex) {
                throw new IOException(ex.getMessage(), ex);
            }
            // Zero means the value or the limit is used up, as at offset 40 of a 40-byte value.
            if (s_len == 0) {
                return -1;
            }
            s_offset = s_offset + s_len;
            s_pos = 0;
        }
        // The mask gives 0 to 255, so a byte of -1 is not taken for the end of the stream.
        return s_buf[s_pos++] & 0xFF;
    }
}
