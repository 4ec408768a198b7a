/*
 * CaptureCallbackWrapper implements both methods by storing the code in lastCode.
 */
package app.listeners;

/**
 * Told the code of a capture's outcome: for one capture, or for a burst.
 */
public interface CaptureListener {
    void onResult(int code);

    void onResults(int code);
}
