package solid.jdbc;

/**
 * The result set whose columns the handlers read.
 */
final class SolidResultSet {
}
