/*
 * Declaration order sets the codes ResultCodes.codeOf returns: 0, 1 and 2.
 */
package app.results;

/**
 * How a capture ended.
 */
public enum CaptureOutcome {
    COMPLETED, FAILED, BUFFER_LOST
}
