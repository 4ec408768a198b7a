/*
 * Holds the arguments for ProcessingEngine.processItems; the items list is kept by reference, so
 * later changes to it show through.
 */
package app.capture;

import java.util.ArrayList;

/**
 * The items of one processing request and which of them to take.
 */
public final class SessionRequest {
    public final ArrayList items;
    public final int start;
    public final int count;
    public final int step;

    public SessionRequest(ArrayList items, int start, int count, int step) {
        this.items = items;
        this.start = start;
        this.count = count;
        this.step = step;
    }
}
