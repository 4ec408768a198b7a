/*
 * Routes many unrelated callbacks through one class: each instance pairs an integer kind with a
 * target object, and every callback casts target to the type its kind selects and forwards the
 * work there. The branches encode timed entries, handle camera images and surface requests, turn
 * times into sample indexes, answer platform method calls for audio files, the photo library and
 * video files, and attach future completers for stream updates, audio release, job completion,
 * camera presence and camera shutdown. Kind and target are fixed at construction and shared by all
 * callbacks, and toSampleIndex and onResult ignore kind. The method-call handlers use a stored
 * listener field as a one-request-at-a-time guard and answer BUSY while it is set.
 */
package app.media;

import tasks.IndexedCallback;
import tasks.DelayedTask;
import tasks.SupplierTask;

import components.CameraPresenceState;

import camera.CameraChannel;
import camera.CameraSession;
import camera.ChannelRegistry;
import camera.EventListener;
import camera.ImageReader;
import camera.SessionAttributes;

import channel.ResultHandler;

import channels.MethodCall;

import results.ResultCallback;

import runnables.ActionTask;

import video.StreamHolder;
import video.StreamUpdater;
import video.CaptureConfig;

import kotlin.Unit;

import timing.ClockSource;
import timing.SampleIndexer;

import formats.Callback;
import formats.FormatInfo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import mapping.Mapper;

import pipeline.PresenceFetchBlock;
import pipeline.RecorderHolder;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import util.IndexedRunnable;
import util.MathUtils;
import util.ResultListener;

import cameracore.CameraAdapter;
import cameracore.ImageProxy;
import cameracore.VideoRecorder;
import cameracore.SurfaceRequest;
import cameracore.CameraHolder;
import cameracore.CameraController;
import cameracore.CameraObserver;

import androidx.arch.core.util.Function;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter.Resolver;

import timeline.EncodedEntry;
import timeline.EntryCollector;
import timeline.TimedEntry;

import encoding.EntryEncoder;

import logging.LogGate;

import kotlin.text.StringsKt;

import app.capture.CaptureTask;
import app.photos.PhotoTask;
import app.photos.PhotoLibraryHandler;
import app.photos.VideoLibraryHandler;

import audio.AudioSource;

import completion.IndexedHandler;

import com.google.common.util.concurrent.ListenableFuture;

import immediate.ImmediateFutures;

import camerautil.CameraExecutors;

import executor.DirectExecutor;

public final class MediaDispatcher implements Function, CameraObserver, Resolver, SampleIndexer, EventListener, CameraAdapter, ResultHandler, ResultListener {

    /**
     * Chooses the branch each callback takes, and the same number can mean different things in
     * different callbacks; 12 and 13, for example, only matter to onMethodCall.
     */
    public final int kind;
    /**
     * Cast on each call to the type the chosen branch expects, so a kind paired with the wrong
     * target fails with ClassCastException when that callback first runs.
     */
    public final Object target;

    public MediaDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object value) {
        switch (this.kind) {
            case 15:
                {
                    // Every entry is encoded and added to collector.entries; the threshold check
                    // below only decides whether it is also emitted. Example: with threshold 5000,
                    // an entry ending at 4000 is stored but not emitted, and one ending at 5000 is
                    // emitted.
                    EntryCollector collector = (EntryCollector) this.target;
                    TimedEntry entry = (TimedEntry) value;
                    long startTime = entry.startTime;
                    FormatInfo format = entry.format;
                    byte[] encoded = EntryEncoder.encode(entry.payload, format);
                    EncodedEntry encodedEntry = new EncodedEntry(startTime, encoded);
                    collector.entries.add(encodedEntry);
                    long threshold = collector.thresholdTime;
                    // -9223372036854775807L marks an unset threshold
                    if (threshold == -9223372036854775807L || entry.endTime >= threshold) {
                        collector.emit(encodedEntry);
                    }
                    return;
                }
            // Any kind other than 15 forwards the raw entry without encoding or storing it.
            default:
                ((Callback) this.target).onEntry((TimedEntry) value);
                return;
        }
    }

    @Override
    public Object apply(Object t) {
        switch (this.kind) {
            // Kind 0 hands the value to the completion unchanged; any other kind needs t to be a
            // Long, or the cast throws ClassCastException.
            case 0:
                Completion completion = (Completion) this.target;
                return completion.complete(t);
            default:
                Mapper mapper = (Mapper) this.target;
                return mapper.map((Long) t);
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        switch (this.kind) {
            case 10:
                // A null image means none is ready, and the handler is then not called.
                RecorderHolder holder = (RecorderHolder) this.target;
                try {
                    ImageProxy acquireLatestImage = reader.acquireLatestImage();
                    if (acquireLatestImage != null) {
                        holder.imageHandler.onImage(acquireLatestImage);
                    }
                    return;
                } catch (IllegalStateException e) {
                    if (LogGate.isEnabled()) {
                        Log.e("CXCP", "Failed to acquire latest image");
                        return;
                    }
                    return;
                }
            default:
                VideoRecorder recorder = (VideoRecorder) this.target;
                // The counter is raised under recorder.lock before handleImage runs, so code
                // reading it under that lock sees the image as pending before handling starts;
                // handleImage itself runs outside the lock.
                synchronized (recorder.lock) {
                    recorder.pendingImages++;
                }
                recorder.handleImage(reader);
                return;
        }
    }

    @Override
    public void onSurfaceRequest(SurfaceRequest surfaceRequest) {
        switch (this.kind) {
            default:
                StreamHolder holder = (StreamHolder) this.target;
                // Overwrites any earlier request, so only the latest one is kept.
                holder.surfaceRequest = surfaceRequest;
                return;
        }
    }

    // Converts a time in microseconds to a sample index kept within bounds.
    @Override
    public long toSampleIndex(long timeUs) {
        ClockSource clock = (ClockSource) this.target;
        // Multiplying before dividing keeps sub-second precision. Example: 1,500,000 us at 48000
        // samples per second gives 72000, whereas dividing first would give 48000; with
        // sampleCount 50000 the result is clamped to 49999.
        return MathUtils.clamp(timeUs * clock.sampleRate / 1000000L, 0L, clock.sampleCount - 1L);
    }

    @Override
    public void onResult() {
        // Kind is ignored, and the deferred always completes with the unit result.
        CompletableDeferred deferred = (CompletableDeferred) target;
        deferred.complete(Unit.INSTANCE);
    }

    @Override
    public void onMethodCall(MethodCall call, ResultCallback result) {
        switch (kind) {
            case 12:
                {
                    MediaCallState state = (MediaCallState) target;
                    String method = call.method;
                    // Only these two methods are served; any other name, including null, gets
                    // notImplemented.
                    if (!Objects.equals(method, "inspectAudio") && !Objects.equals(method, "extractAudio")) {
                        result.notImplemented();
                    } else {
                        String path = (String) call.argument("path");
                        if (path != null && (StringsKt.startsWith(path, "content://", false) || new File(path).isFile())) {
                            // The work runs on state.executor, and result goes to the task instead
                            // of being answered here.
                            state.executor.execute(new CaptureTask(state, path, call, result, 3));
                        } else {
                            result.error("INVALID_FILE", null, null);
                        }
                    }
                    return;
                }
            case 13:
                {
                    PhotoLibraryHandler handler = (PhotoLibraryHandler) target;
                    Executor executor = (ExecutorService) handler.executor;
                    Activity activity = (Activity) handler.activity;
                    String command = call.method;
                    // Needed because a switch on a null String throws NullPointerException.
                    if (command == null) {
                        result.notImplemented();
                        return;
                    }
                    switch (command) {
                        case "access":
                        case "manage":
                            // manage always goes on to request permissions; access does so only
                            // when its request argument is exactly Boolean.TRUE, and otherwise
                            // answers at once with the current permission state.
                            if (!command.equals("manage") && !Objects.equals(call.argument("request"), Boolean.TRUE)) {
                                result.success(handler.getPermissionState());
                                return;
                            }
                            // Only one permission request may be open at a time. While
                            // listener is set, further calls get BUSY.
                            if (handler.listener != null) {
                                result.error("BUSY", null, null);
                                return;
                            }
                            // The result is stored instead of answered here, and handler.limit
                            // serves as the request code for requestPermissions.
                            handler.listener = result;
                            int sdk = Build.VERSION.SDK_INT;
                            // Example: SDK 33 requests only READ_MEDIA_IMAGES, SDK 34 and above
                            // also add the user-selected permission, and anything below 33 uses
                            // READ_EXTERNAL_STORAGE.
                            String[] permissions = sdk >= 34 ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"} : (sdk >= 33 ? new String[]{"android.permission.READ_MEDIA_IMAGES"} : new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
                            activity.requestPermissions(permissions, handler.limit);
                            return;
                        case "day":
                            // day and image differ only in the PhotoTask mode, 0 or 1; both run
                            // through the same DelayedTask wrapper with code 20 on the handler's
                            // executor.
                            PhotoTask dayTask = new PhotoTask(call, handler, 0);
                            executor.execute(new DelayedTask(dayTask, handler, result, 20));
                            return;
                        case "image":
                            PhotoTask imageTask = new PhotoTask(call, handler, 1);
                            executor.execute(new DelayedTask(imageTask, handler, result, 20));
                            return;
                        case "settings":
                            // Opens this app's details page and answers success right away,
                            // without waiting for the user to come back.
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                            result.success(null);
                            return;
                        default:
                            result.notImplemented();
                            return;
                    }
                }
            default:
                {
                    VideoLibraryHandler videoHandler = (VideoLibraryHandler) target;
                    Executor executor = videoHandler.executor;
                    String path = (String) call.argument("path");
                    String command = call.method;
                    // Diagnostics skip the file check, so path may be null or invalid here.
                    if (Objects.equals(command, "videoDiagnostics")) {
                        executor.execute(new DelayedTask(path, videoHandler, result, 21));
                    } else if (path != null && new File(path).isFile()) {
                        if (Objects.equals(command, "saveFile")) {
                            // A stored listener means an earlier save has not been answered yet,
                            // so the new call gets BUSY.
                            if (videoHandler.listener != null) {
                                result.error("BUSY", null, null);
                            } else {
                                // Both fields are set before the picker launches and are cleared
                                // in the catch below if the launch throws, so a failed launch does
                                // not leave later saves stuck on BUSY.
                                videoHandler.listener = result;
                                videoHandler.cacheFile = new File(path);
                                try {
                                    Activity saveActivity = videoHandler.activity;
                                    Intent saveIntent = new Intent("android.intent.action.CREATE_DOCUMENT");
                                    saveIntent.addCategory("android.intent.category.OPENABLE");
                                    // The zip MIME type is declared whatever the file holds, and
                                    // the source file's name is offered as the suggested title.
                                    saveIntent.setType("application/zip");
                                    saveIntent.putExtra("android.intent.extra.TITLE", new File(path).getName());
                                    saveActivity.startActivityForResult(saveIntent, videoHandler.requestCode);
                                } catch (Exception e) {
                                    videoHandler.listener = null;
                                    videoHandler.cacheFile = null;
                                    result.error("EXPORT_FAILED", null, null);
                                }
                            }
                        } else if (Objects.equals(command, "inspectVideo") || Objects.equals(command, "videoPoster")) {
                            // Both commands share one CaptureTask with code 5 and receive call,
                            // which carries the method name.
                            executor.execute(new CaptureTask(path, call, videoHandler, result, 5));
                        } else {
                            result.notImplemented();
                        }
                    } else {
                        result.error("INVALID_FILE", null, null);
                    }
                    return;
                }
        }
    }

    @Override
    public Object attachCompleter(Completer completer) {
        // The returned string is the debug tag of the future that CallbackToFutureAdapter builds;
        // each branch hands the completer to code that runs later.
        switch (kind) {
            case 2:
                {
                    CameraSession session = (CameraSession) target;
                    // The completer's hash is stored in the session attributes and also printed in
                    // the returned tag, so the two can be matched. Example: hash 255 gives a tag
                    // ending in [0xff].
                    Integer hash = Integer.valueOf(completer.hashCode());
                    SessionAttributes attributes = session.sessionBuilder.attributes;
                    attributes.values.put("androidx.camera.video.VideoCapture.streamUpdate", hash);
                    // This flag is shared by the updater and the cancellation callback, so both
                    // see the same state.
                    AtomicBoolean disabled = new AtomicBoolean(false);
                    StreamUpdater updater = new StreamUpdater(disabled, completer, session);
                    DelayedTask callback = new DelayedTask(disabled, session, updater, 11);
                    DirectExecutor executor = CameraExecutors.directExecutor();
                    completer.addCancellationListener(callback, executor);
                    session.sessionBuilder.register(updater);
                    return String.format("%s[0x%x]", "androidx.camera.video.VideoCapture.streamUpdate", hash);
                }
            case 3:
                {
                    AudioSource source = (AudioSource) target;
                    // The release is queued on the source's own executor rather than run on the
                    // caller's thread, and the completer goes with it.
                    source.executor.execute(new ActionTask(24, source, completer));
                    return "AudioSource-release";
                }
            case 8:
                {
                    Job job = (Job) target;
                    // The handler receives the completer and runs when the job finishes, whether
                    // it completes, fails or is cancelled.
                    job.invokeOnCompletion(new IndexedHandler(5, completer));
                    return "Job.asListenableFuture";
                }
            case 9:
                {
                    CameraPresenceState presence = (CameraPresenceState) target;
                    // CoroutineStart.DEFAULT schedules the fetch at once in presence.scope; the
                    // tag is returned without waiting for it.
                    BuildersKt.launch(presence.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PresenceFetchBlock(presence, completer, null));
                    return "FetchData for PipeCameraPresence0";
                }
            default:
                {
                    // Shutdown order: stop the registry, reset holder state, release open
                    // channels, and only after that release completes run the final step with the
                    // completer.
                    CameraController controller = (CameraController) target;
                    controller.registry.shutdown();
                    // Checking isInitialized avoids creating the holder just to clear it; if it
                    // was never created there is nothing to reset.
                    if (controller.lazyHolder.isInitialized()) {
                        CameraHolder holder = (CameraHolder) controller.lazyHolder.getValue();
                        synchronized (holder.lock) {
                            holder.listener.disable();
                            holder.pending.clear();
                            holder.lastValue = -1;
                        }
                    }
                    ChannelRegistry channels = controller.channels;
                    ListenableFuture future;
                    synchronized (channels.lock) {
                        // With no active channels, any release future still stored is reused, or
                        // an already-completed future lets the final step run at once.
                        if (channels.active.isEmpty()) {
                            future = channels.releaseFuture;
                            if (future == null) {
                                future = ImmediateFutures.COMPLETED;
                            }
                        } else {
                            future = channels.releaseFuture;
                            if (future == null) {
                                // The release future is created once and stored, so a repeated
                                // shutdown finds active empty and reuses it instead of making
                                // another.
                                future = CallbackToFutureAdapter.getFuture(new SupplierTask(13, channels));
                                channels.releaseFuture = future;
                            }
                            // Channels are copied into releasing before their release calls start
                            // and active is cleared afterwards, all under channels.lock, so other
                            // code holding the lock never sees a channel missing from both maps.
                            channels.releasing.addAll(channels.active.values());
                            for (CameraChannel cameraChannel : channels.active.values()) {
                                // Each channel's release result notifies IndexedCallback 20 with
                                // the registry and that channel.
                                cameraChannel.release().addListener(new IndexedCallback(20, channels, cameraChannel), CameraExecutors.directExecutor());
                            }
                            channels.active.clear();
                        }
                    }
                    // Added outside channels.lock; it runs on controller.executor once the chosen
                    // future completes, which may already have happened.
                    future.addListener(new IndexedRunnable(6, controller, completer), controller.executor);
                    return "CameraX shutdownInternal";
                }
        }
    }

    /**
     * Sets kind 2, so attachCompleter on this instance takes the session branch.
     */
    public MediaDispatcher(CaptureConfig config, CameraSession session) {
        this.kind = 2;
        this.target = session;
    }
}
