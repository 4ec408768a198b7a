/*
 * Codes come from enum declaration order, so reordering CaptureOutcome changes every code.
 */
package app.capture;

import app.results.CaptureOutcome;

/**
 * Result codes of capture outcomes: 0 completed, 1 failed, 2 buffer lost.
 */
public final class ResultCodes {
    public static int codeOf(CaptureOutcome outcome) {
        return outcome.ordinal();
    }
}
