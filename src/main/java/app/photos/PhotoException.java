/*
 * A checked exception that keeps its reason string in its own field; the superclass message is
 * never set, so getMessage() returns null.
 */
package app.photos;

public final class PhotoException extends Exception {
    public final String reason;

    public PhotoException(String reason) {
        this.reason = reason;
    }
}
