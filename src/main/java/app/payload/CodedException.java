/*
 * Checked exception that carries just an integer code, set once at construction.
 */
package app.payload;

public final class CodedException extends Exception {
    public final int code;

    public CodedException(int code) {
        this.code = code;
    }
}
