/*
 * Holds untyped fields whose meaning depends on which constructor built the instance, and each
 * method casts them back to the types that one constructor stored. The MainActivity constructor
 * registers a MediaDispatcher on the paperkeep/photo_library method channel and keeps an activity,
 * a single-thread executor and a main-looper handler, which getPermissionState and PhotoTask read.
 * The OutputSink constructor turns the instance into a time-ordered packet buffer: enqueue copies
 * packets into pooled chunks grouped by release time, and trimQueue writes the earliest groups to
 * the sink and recycles them. The HandlerFactory constructor supports post and setStoredValue.
 */
package app.photos;

import player.EventTask;
import player.SettingsEditor;
import player.SettingsHolder;

import bridge.Messenger;

import channels.MethodChannel;

import app.media.MediaDispatcher;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.yoshinn.paperkeep.MainActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.concurrent.Executors;

import preconditions.Checks;

import util.HandlerFactory;
import util.HandlerWrapper;
import util.Packet;

import output.OutputSink;
import output.PendingRequest;

public final class PhotoLibraryHandler {
    /**
     * Holds a MainActivity, an OutputSink or a handler from the factory, depending on the
     * constructor.
     */
    public final Object activity;
    public final Object channel;
    public final Object executor;
    public Object mainHandler;
    /**
     * In buffer mode, -1 means unbounded and 0 means packets skip the queue; setLimit only accepts
     * values of 0 or more.
     */
    public int limit;
    /**
     * In buffer mode this tracks the request most recently added by enqueue, so packets with the
     * same time can join it.
     */
    public Object listener;

    /**
     * Both loopers get handlers from the factory; mainHandler takes initialValue, which
     * setStoredValue later compares against, and executor keeps the SettingsHolder that
     * setStoredValue notifies.
     */
    public PhotoLibraryHandler(
            Object initialValue, Looper iThreadLooper, Looper iAudioThreadLooper, HandlerFactory clock, SettingsHolder holder) {
        this.activity = clock.createHandler(iThreadLooper, null);
        this.channel = clock.createHandler(iAudioThreadLooper, null);
        this.mainHandler = initialValue;
        this.listener = initialValue;
        this.executor = holder;
    }

    public PhotoLibraryHandler(MainActivity activity, Messenger messenger) {
        this.activity = activity;
        this.channel = new MethodChannel(messenger, "paperkeep/photo_library", 1);
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.limit = 9256;
        ((MethodChannel) this.channel).setHandler(new MediaDispatcher(13, this));
    }

    /**
     * Buffer mode: channel pools spare Packet chunks, executor pools spare PendingRequest objects,
     * and mainHandler is the pending queue; limit starts at -1, so it begins unbounded.
     */
    public PhotoLibraryHandler(OutputSink sink) {
        this.activity = sink;
        this.channel = new ArrayDeque<>();
        this.executor = new ArrayDeque<>();
        this.mainHandler = new PriorityQueue<>();
        this.limit = -1;
    }

    /**
     * Reports full, limited or denied; API 33 and above check READ_MEDIA_IMAGES and older versions
     * check READ_EXTERNAL_STORAGE.
     */
    public String getPermissionState() {
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            if (((Activity) activity).checkSelfPermission("android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED) {
                return "full";
            }
        } else if (((Activity) activity).checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            return "full";
        }
        // An API 33 device without full access falls through to here, but limited is returned only
        // on API 34 and above when the user-selected grant is held.
        if (android.os.Build.VERSION.SDK_INT >= 34 && ((Activity) activity).checkSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED) {
            return "limited";
        }
        return "denied";
    }

    /**
     * The caller keeps its buffer, because its remaining bytes are copied into a pooled chunk; the
     * code reads buffer.position but never moves it.
     */
    public final void enqueue(long releaseTimeUs, Packet buffer) {
        ArrayDeque requestPool = (ArrayDeque) executor;
        PriorityQueue queue = (PriorityQueue) mainHandler;
        // The sentinel time, or a limit of 0, writes straight to the sink with no buffering.
        if (releaseTimeUs == -9223372036854775807L || limit == 0) {
            ((OutputSink) activity).write(releaseTimeUs, buffer);
            return;
        }
        // When the queue is full and this time is earlier than the head, this time would be
        // evicted first anyway, so it goes straight out; for example, with limit 2, queued times
        // 100 and 200, and an incoming time of 50, the packet at 50 is written at once.
        if (limit != -1 && queue.size() >= limit && releaseTimeUs < ((PendingRequest) queue.peek()).timeUs) {
            ((OutputSink) activity).write(releaseTimeUs, buffer);
            return;
        }
        ArrayDeque packetPool = (ArrayDeque) channel;
        Packet chunk = packetPool.isEmpty() ? new Packet() : (Packet) packetPool.pop();
        // The chunk is sized from the source's remaining bytes, and that size is the length the
        // copy below uses.
        chunk.reset(buffer.bytesLeft());
        System.arraycopy(buffer.data, buffer.position, chunk.data, 0, chunk.bytesLeft());
        PendingRequest last = (PendingRequest) listener;
        // Only the last request created can merge, so times that alternate, like 5, 6, 5, make
        // three separate requests.
        if (last != null && releaseTimeUs == last.timeUs) {
            last.buffers.add(chunk);
            return;
        }
        PendingRequest request = requestPool.isEmpty() ? new PendingRequest() : (PendingRequest) requestPool.pop();
        ArrayList buffers = request.buffers;
        // The pooled request must be empty, and trimQueue clears each request's buffers before
        // returning it to the pool.
        Checks.checkArgument(releaseTimeUs != -9223372036854775807L);
        Checks.checkState(buffers.isEmpty());
        request.timeUs = releaseTimeUs;
        buffers.add(chunk);
        queue.add(request);
        listener = request;
        // Trimming after the add can flush the request just queued if it ends up at the head.
        if (limit != -1) {
            trimQueue(limit);
        }
    }

    /**
     * Drains from the head of the priority queue until at most limit requests remain, writing each
     * request's chunks to the sink in insertion order.
     */
    public final void trimQueue(int limit) {
        PriorityQueue queue = (PriorityQueue) mainHandler;
        while (queue.size() > limit) {
            PendingRequest request = (PendingRequest) queue.poll();
            for (int i = 0; i < request.buffers.size(); i++) {
                ((OutputSink) activity).write(request.timeUs, (Packet) request.buffers.get(i));
                ((ArrayDeque) channel).push((Packet) request.buffers.get(i));
            }
            request.buffers.clear();
            PendingRequest last = (PendingRequest) listener;
            // If the flushed request is the one enqueue would merge into, the link is dropped so
            // later packets cannot join a recycled object.
            if (last != null && last.timeUs == request.timeUs) {
                listener = null;
            }
            ((ArrayDeque) executor).push(request);
        }
    }

    /**
     * Expects activity to be a HandlerWrapper, as the HandlerFactory constructor sets up.
     */
    public final void post(Runnable runnable) {
        HandlerWrapper wrapper = (HandlerWrapper) activity;
        // Posting is skipped once the handler's looper thread has died, and the runnable is
        // dropped without notice.
        if (!wrapper.handler.getLooper().getThread().isAlive()) {
            return;
        }
        wrapper.post(runnable);
    }

    public final void setLimit(int limit) {
        // Negative values are rejected, so the unbounded -1 can only come from the OutputSink
        // constructor; the new limit is applied at once by trimming.
        Checks.checkState(limit >= 0);
        this.limit = limit;
        trimQueue(limit);
    }

    /**
     * The old value must be non-null, and any new value must be an Integer; listeners are notified
     * only when the value actually changes.
     */
    public final void setStoredValue(Object value) {
        Object old = mainHandler;
        mainHandler = value;
        if (!old.equals(value)) {
            SettingsEditor editor = ((SettingsHolder) executor).editor;
            Integer integer = (Integer) value;
            int intValue = integer;
            // The thread check runs before the two messages and the event, which all carry the new
            // integer.
            editor.checkThread();
            editor.sendMessage(1, integer, 10);
            editor.sendMessage(2, integer, 10);
            editor.listeners.sendEvent(21, new EventTask(intValue, 1));
        }
    }
}
