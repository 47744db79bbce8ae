package solid.jdbc;

/**
 * The declared properties of a result column or parameter.
 */
final class SolidColProp {

    int s_ci_len;
    // 1 is CHAR, 12 VARCHAR, as in java.sql.Types.
    int s_ci_sqltype;

    //---------------------------------------------------------------------------------------------
    SolidColProp(int len, int sqltype) {
        s_ci_len = len;
        s_ci_sqltype = sqltype;
    }
}
