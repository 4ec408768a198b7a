// Stand-in for the player library's collector of encoded entries: it keeps every entry and hands
// on those it emits.
package timeline;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class EntryCollector {
    public final List<EncodedEntry> entries = new ArrayList<>();
    public final long thresholdTime;
    public final Consumer<EncodedEntry> output;

    public EntryCollector(long thresholdTime, Consumer<EncodedEntry> output) {
        this.thresholdTime = thresholdTime;
        this.output = output;
    }

    public void emit(EncodedEntry entry) {
        output.accept(entry);
    }
}
