package solid.jdbc;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import ssa.SsaStatement;

/**
 * The text of a long column, one char per byte, read through a SolidBlobInputStream.
 */
final class SolidBlobReader extends InputStreamReader {

    //---------------------------------------------------------------------------------------------
    SolidBlobReader(int columnnumber, SsaStatement stmtHandler, int columnlen, int maxfieldsize,
            SolidTA handler) {
        // ISO-8859-1 maps each byte to the char with the same code, so chars and bytes correspond
        // one to one.
        super(new SolidBlobInputStream(columnnumber, stmtHandler, columnlen, maxfieldsize, handler),
                StandardCharsets.ISO_8859_1);
    }
}
