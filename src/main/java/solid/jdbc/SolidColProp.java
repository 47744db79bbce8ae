package solid.jdbc;

/**
 * The declared properties of a result column or parameter.
 */
final class SolidColProp {

    /**
     * This is the declared length, for example 60 for VARCHAR(60).
     */
    int s_ci_len;
    // A java.sql.Types code: CHAR or VARCHAR.
    int s_ci_sqltype;

    //---------------------------------------------------------------------------------------------
    SolidColProp(int len, int sqltype) {
        s_ci_len = len;
        s_ci_sqltype = sqltype;
    }
}
