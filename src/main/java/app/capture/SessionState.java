/*
 * result is unsynchronized and stays null until process stores a value.
 */
package app.capture;

/**
 * Keeps the result of the last processed request.
 */
public final class SessionState {
    public Object result;
}
