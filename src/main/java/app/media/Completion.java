/*
 * A single method that takes a value and returns the completed result.
 */
package app.media;

/**
 * Completes a pending value; the caller hands in the implementation.
 */
public interface Completion {
    Object complete(Object value);
}
