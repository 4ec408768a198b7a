/*
 * Selects a strided slice of a list under the engine's lock, and refuses all work once close has
 * run.
 */
package app.capture;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks items from a list: up to count of them, from start, every step-th.
 */
public final class ProcessingEngine {
    public boolean closed;

    public synchronized List processItems(List items, int start, int count, int step) {
        if (closed) {
            throw new IllegalStateException("Engine is closed");
        }
        List picked = new ArrayList();
        // Example: 10 items, start 1, count 3, step 4 picks indexes 1, 5 and 9. A start past the
        // end gives an empty list.
        for (int i = start; i < items.size() && picked.size() < count; i += step) {
            picked.add(items.get(i));
        }
        return picked;
    }

    public synchronized void close() {
        closed = true;
    }
}
