package solid.jdbc;

import java.sql.SQLException;

import ssa.SsaStatement;

/**
 * A statement: its server handle, null once closed, and its max field size.
 */
final class SolidStatement {

    /**
     * The tests set this to null to stand for a closed statement, and then expect an SQLException
     * with no SQLState.
     */
    SsaStatement s_stmtHandler;
    // 0 means no limit, as in JDBC.
    int s_maxfieldsize = 0;

    //---------------------------------------------------------------------------------------------
    SolidStatement(SsaStatement stmtHandler) {
        s_stmtHandler = stmtHandler;
    }

    //---------------------------------------------------------------------------------------------
    int getMaxFieldSize() throws SQLException {
        return s_maxfieldsize;
    }
}
