/*
 * Robolectric tests pin down several player pieces by their results: a seek table's time-to-byte
 * interpolation, PhotoLibraryHandler's time-ordered packet queue with its looper posting and
 * stored-value path, and MediaDispatcher, whose integer first argument picks what accept, apply,
 * toSampleIndex or onResult do with the second. Each test builds fresh objects through the small
 * helpers (table, packet, queue, stored) and checks outputs gathered into lists, so no state
 * passes from one test to the next.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.media.Completion;
import app.media.MediaDispatcher;
import app.photos.PhotoLibraryHandler;
import audio.seek.SeekTable;
import extractor.SeekResult;
import formats.Callback;
import formats.FormatInfo;
import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import mapping.Mapper;
import player.ListenerSet;
import player.SettingsEditor;
import player.SettingsHolder;
import timeline.EncodedEntry;
import timeline.EntryCollector;
import timeline.TimedEntry;
import timing.ClockSource;
import util.HandlerFactory;
import util.HandlerWrapper;
import util.Packet;

@RunWith(RobolectricTestRunner.class)
public class PlayerPiecesTest {
    /**
     * Long.MIN_VALUE + 1, used as the unset time; keeping it one above Long.MIN_VALUE lets the
     * entry test end an entry below it.
     */
    private static final long UNSET = -9223372036854775807L;

    // 100 s over 25600 bytes after a 10-byte header at 1000; entry i is 2 * i.
    private static SeekTable table(boolean withTable) {
        long[] entries = new long[100];
        for (int i = 0; i < 100; i++) {
            entries[i] = 2L * i;
        }
        // Passing null entries builds the table-less variant, which the third test expects to seek
        // only to the start of data.
        return new SeekTable(1000, 10, 100_000_000L, 0, 25600, withTable ? entries : null);
    }

    /**
     * Renders the first seek point as time@position so each assertion compares a single string.
     */
    private static String point(SeekResult result) {
        return result.first.timeUs + "@" + result.first.position;
    }

    @Test
    public void seekPointsInterpolateTheTableAndStayInTheData() {
        SeekTable seek = table(true);
        // 2.5 s is 2.5% of 100 s, halfway between entries 2 and 3 (4 and 6), so 5 of 256 parts of
        // 25600 bytes is 500, and 1000 + 500 gives 1500.
        assertEquals("2500000@1500", point(seek.getSeekPoints(2_500_000)));
        // The last entry interpolates towards 256.
        assertEquals("99500000@23700", point(seek.getSeekPoints(99_500_000)));
        // A time past the duration clamps to 100 s and to byte 26599, the last of the 25600 data
        // bytes after 1000.
        assertEquals("100000000@26599", point(seek.getSeekPoints(200_000_000)));
        // A negative time clamps to 0 and to 1010, the first byte after the header.
        assertEquals("0@1010", point(seek.getSeekPoints(-5)));
    }

    @Test
    public void timeForPositionInterpolatesTheTable() {
        SeekTable seek = table(true);
        // getTimeUs inverts the same mapping: byte 1500 maps back to 2.5 s and byte 1010, the
        // start of data, maps to 0.
        assertEquals(2_500_000, seek.getTimeUs(1500));
        assertEquals(99_500_000, seek.getTimeUs(23700));
        assertEquals(0, seek.getTimeUs(1010));
    }

    @Test
    public void withoutTableEverySeekGoesPastTheHeader() {
        SeekTable seek = table(false);
        assertEquals("0@1010", point(seek.getSeekPoints(50_000_000)));
        // Without a table, even a position deep in the data maps to time 0.
        assertEquals(0, seek.getTimeUs(13800));
    }

    /**
     * Writes data only after reset with the value count, casting each int to a byte.
     */
    private static Packet packet(int... values) {
        Packet packet = new Packet();
        packet.reset(values.length);
        for (int i = 0; i < values.length; i++) {
            packet.data[i] = (byte) values[i];
        }
        return packet;
    }

    /**
     * Records every write as time:[bytes], reading only from position to limit, so the string
     * shows exactly what the handler handed over.
     */
    private static PhotoLibraryHandler queue(List<String> written) {
        return new PhotoLibraryHandler((timeUs, p) ->
                written.add(timeUs + ":" + Arrays.toString(Arrays.copyOfRange(p.data, p.position, p.limit))));
    }

    @Test
    public void enqueueKeepsCopiesInTimeOrderAndTrimsToTheLimit() {
        List<String> written = new ArrayList<>();
        PhotoLibraryHandler handler = queue(written);
        Packet first = packet(1);
        handler.enqueue(30, packet(3));
        handler.enqueue(10, first);
        handler.enqueue(10, packet(2));
        handler.enqueue(20, packet(4));
        // Changing the caller's array after enqueue leaves the later 10:[1] intact, so the queue
        // holds copies.
        first.data[0] = 9;
        // A limit of -1 never trims, and the two packets of time 10 are one entry.
        handler.trimQueue(3);
        assertEquals(List.of(), written);
        // trimQueue(1) writes the oldest times first until one time is left, here 30; packets that
        // share a time come out in the order they were enqueued.
        handler.trimQueue(1);
        assertEquals(List.of("10:[1]", "10:[2]", "20:[4]"), written);
        // Time 20 left the queue, so a new packet of that time is queued again.
        handler.enqueue(20, packet(5));
        handler.setLimit(1);
        // With the limit at 1, adding time 40 pushes out 20 and then 30, leaving only 40 queued.
        handler.enqueue(40, packet(6));
        assertEquals(List.of("10:[1]", "10:[2]", "20:[4]", "20:[5]", "30:[3]"), written);
    }

    @Test
    public void unsetTimeFullQueueAndLimitZeroWriteTheCallersPacket() {
        List<Packet> written = new ArrayList<>();
        PhotoLibraryHandler handler = new PhotoLibraryHandler((timeUs, p) -> written.add(p));
        Packet unset = packet(1);
        Packet early = packet(2);
        // An unset time is never queued: the caller's own packet is written at once.
        handler.enqueue(UNSET, unset);
        handler.enqueue(30, packet(3));
        handler.setLimit(1);
        // With the single slot already held by time 30, a packet older than everything queued goes
        // straight out and 30 stays queued.
        handler.enqueue(5, early);
        assertEquals(List.of(unset, early), written);
        handler.setLimit(0);
        Packet direct = packet(4);
        // At limit 0 the write count rises by two, and the last write is the caller's packet
        // itself rather than a copy.
        handler.enqueue(10, direct);
        assertEquals(4, written.size());
        assertSame(direct, written.get(3));
    }

    /**
     * The factory's Handler records the callback of every message it is asked to send, so a test
     * can tell whether post reached the Handler at all.
     */
    private static PhotoLibraryHandler stored(Looper looper, SettingsEditor editor, List<Runnable> posted) {
        HandlerFactory factory = (l, callback) -> new HandlerWrapper(new Handler(l, callback) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                posted.add(message.getCallback());
                return super.sendMessageAtTime(message, uptimeMillis);
            }
        });
        // A null editor is enough for the posting test, which never touches stored values.
        return new PhotoLibraryHandler(1, looper, Looper.getMainLooper(), factory, new SettingsHolder(editor));
    }

    @Test
    public void postRunsOnTheLooperThreadUntilItDies() throws Exception {
        HandlerThread thread = new HandlerThread("player");
        thread.start();
        List<Runnable> posted = new ArrayList<>();
        PhotoLibraryHandler handler = stored(thread.getLooper(), null, posted);
        CountDownLatch ran = new CountDownLatch(1);
        Thread[] runner = new Thread[1];
        handler.post(() -> {
            runner[0] = Thread.currentThread();
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The runnable ran on the HandlerThread, not on the test thread.
        assertSame(thread, runner[0]);
        thread.quit();
        thread.join();
        // After the looper's thread has ended, post sends no message: posted still holds only the
        // first runnable.
        handler.post(() -> { });
        assertEquals(1, posted.size());
    }

    @Test
    public void setStoredValueTellsTheEditorOnlyOfChanges() {
        List<String> events = new ArrayList<>();
        SettingsEditor editor = new SettingsEditor(Looper.getMainLooper(), message ->
                events.add("message " + message.what + " " + message.obj + " " + message.arg1));
        editor.listeners.listeners.add((ListenerSet.Listener) value -> events.add("listener " + value));
        PhotoLibraryHandler handler = stored(Looper.getMainLooper(), editor, new ArrayList<>());
        handler.setStoredValue(5);
        // Repeating the value 5 produces no second round of events.
        handler.setStoredValue(5);
        // Idling delivers the editor's queued messages; the expected list has the listener call
        // ahead of both of them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("listener 5", "message 1 5 10", "message 2 5 10"), events);
    }

    @Test
    public void setStoredValueOffTheEditorThreadFails() {
        HandlerThread thread = new HandlerThread("editor");
        thread.start();
        SettingsEditor editor = new SettingsEditor(thread.getLooper(), message -> true);
        PhotoLibraryHandler handler = stored(Looper.getMainLooper(), editor, new ArrayList<>());
        // The editor is bound to another thread's looper, so the call from the test thread throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> handler.setStoredValue(2));
        thread.quit();
    }

    @Test
    public void acceptKeepsEveryEncodedEntryAndEmitsThoseReachingTheThreshold() {
        FormatInfo format = new FormatInfo("UTF-16LE");
        List<EncodedEntry> emitted = new ArrayList<>();
        // The collector keeps every entry in its own list and emits to emitted only those whose
        // end reaches 100.
        EntryCollector collector = new EntryCollector(100, emitted::add);
        MediaDispatcher dispatcher = new MediaDispatcher(15, collector);
        dispatcher.accept(new TimedEntry(40, 100, format, "hi"));
        // Ends at 99, one short of 100: kept in entries but not emitted.
        dispatcher.accept(new TimedEntry(0, 99, format, "no"));
        assertEquals(2, collector.entries.size());
        assertEquals(List.of(collector.entries.get(0)), emitted);
        assertEquals(40, emitted.get(0).startTime);
        // Text is encoded with the entry's charset: UTF-16LE gives each ASCII letter a trailing
        // zero byte.
        assertTrue(Arrays.equals(new byte[] {'h', 0, 'i', 0}, emitted.get(0).data));

        // Only an entry ending before the unset marker itself tells the unset rule apart.
        EntryCollector unset = new EntryCollector(UNSET, emitted::add);
        new MediaDispatcher(15, unset).accept(new TimedEntry(0, Long.MIN_VALUE, format, "x"));
        // emitted grows from 1 to 2: with an unset threshold, even an entry ending at
        // Long.MIN_VALUE is emitted.
        assertEquals(2, emitted.size());
    }

    @Test
    public void acceptOfOtherKindsHandsTheEntryOn() {
        List<TimedEntry> seen = new ArrayList<>();
        TimedEntry entry = new TimedEntry(0, 1, new FormatInfo("UTF-8"), "x");
        // Kind 3 passes the entry unchanged to a plain Callback.
        new MediaDispatcher(3, (Callback) seen::add).accept(entry);
        assertEquals(List.of(entry), seen);
    }

    @Test
    public void applyCompletesOrMaps() {
        // Kind 0 treats the target as a Completion and kind 1 as a Mapper; apply returns whatever
        // that target returns.
        assertEquals("done 7", new MediaDispatcher(0, (Completion) value -> "done " + value).apply(7));
        assertEquals(14L, new MediaDispatcher(1, (Mapper) value -> value * 2).apply(7L));
    }

    @Test
    public void toSampleIndexScalesAndClamps() {
        MediaDispatcher dispatcher = new MediaDispatcher(0, new ClockSource(44100, 30000));
        // 0.5 s at 44100 per second is sample 22050.
        assertEquals(22050, dispatcher.toSampleIndex(500_000));
        assertEquals(0, dispatcher.toSampleIndex(-1_000_000));
        // 1 s would be sample 44100, which clamps to 29999, one below the 30000 given to
        // ClockSource.
        assertEquals(29999, dispatcher.toSampleIndex(1_000_000));
    }

    @Test
    public void onResultCompletesTheDeferredWithUnit() {
        CompletableDeferred deferred = CompletableDeferredKt.CompletableDeferred(null);
        // Kind 4 completes the deferred with Unit.INSTANCE, which getCompleted then returns
        // without suspending.
        new MediaDispatcher(4, deferred).onResult();
        assertSame(Unit.INSTANCE, deferred.getCompleted());
    }
}
