// Stand-in for the database server's client library: the error a statement handle reports.
package ssa;

public class SsaException extends Exception {

    public SsaException(String message) {
        super(message);
    }
}
