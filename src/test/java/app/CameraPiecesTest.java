/*
 * Robolectric tests of the camera, lifecycle, shutdown and audio pieces. A queue-backed executor
 * holds submitted tasks until the test runs them, so each test can check state both before and
 * after the deferred work. Many cases build a future through CallbackToFutureAdapter with a
 * MediaDispatcher whose kind number picks the job. They then assert on both the future and the
 * objects it touched.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import app.camera.CaptureCallbackWrapper;
import app.capture.ResultDispatchTask;
import app.listeners.CaptureListener;
import app.media.LifecycleBinding;
import app.media.LifecycleController;
import app.media.MediaDispatcher;
import app.results.CaptureOutcome;
import audio.AudioSource;
import camera.CameraChannel;
import camera.CameraSession;
import cameracore.CameraController;
import cameracore.CameraHolder;
import cameracore.ImageProxy;
import cameracore.SurfaceRequest;
import cameracore.VideoRecorder;
import components.CameraPresenceState;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import pipeline.RecorderHolder;
import video.StreamHolder;
import video.StreamUpdater;

@RunWith(RobolectricTestRunner.class)
public class CameraPiecesTest {
    /**
     * FIFO queue behind queued; tasks wait here until drain or poll runs them on the test thread.
     */
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private final Executor queued = queue::add;

    /**
     * Keeps polling until the queue is empty, so tasks queued by running tasks also run.
     */
    private void drain() {
        while (!queue.isEmpty()) {
            queue.poll().run();
        }
    }

    /**
     * Registers each id with default characteristics on the shadow CameraManager, so openCamera
     * and the id list both see it.
     */
    private static CameraManager cameras(String... ids) {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        for (String id : ids) {
            shadowOf(manager).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics());
        }
        return manager;
    }

    @Test
    public void wrapperRunsCaptureCallbacksOnTheExecutor() throws Exception {
        Handler main = new Handler(Looper.getMainLooper());
        CameraDevice[] device = new CameraDevice[1];
        cameras("0").openCamera("0", new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                device[0] = camera;
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
            }

            @Override
            public void onError(CameraDevice camera, int error) {
            }
        }, main);
        // Robolectric's main looper runs posted callbacks only when idled, so this idle is what
        // lets onOpened fill device[0].
        shadowOf(Looper.getMainLooper()).idle();
        Surface surface = new Surface(new SurfaceTexture(0));
        CameraCaptureSession[] session = new CameraCaptureSession[1];
        device[0].createCaptureSession(List.of(surface), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession configured) {
                session[0] = configured;
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession configured) {
            }
        }, main);
        // Same for the session: onConfigured runs only here, filling session[0].
        shadowOf(Looper.getMainLooper()).idle();
        CaptureRequest request = device[0].createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).build();
        // The result and the failure are only passed through; the test checks their identity, not
        // their contents.
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().build();
        CaptureFailure failure = new CaptureFailure(request, CaptureFailure.REASON_ERROR, false, 1, 7, null);

        List<Object> seen = new ArrayList<>();
        CaptureCallbackWrapper wrapper = new CaptureCallbackWrapper(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult t) {
                seen.addAll(List.of("completed", s, r, t));
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure f) {
                seen.addAll(List.of("failed", s, r, f));
            }

            @Override
            public void onCaptureBufferLost(CameraCaptureSession s, CaptureRequest r, Surface t, long frame) {
                seen.addAll(List.of("lost", s, r, t, frame));
            }
        }, queued);
        wrapper.onCaptureCompleted(session[0], request, result);
        wrapper.onCaptureFailed(session[0], request, failure);
        wrapper.onCaptureBufferLost(session[0], request, surface, 9);
        // The inner callback sees nothing before the drain, which shows the wrapper defers every
        // event rather than calling through.
        assertEquals(List.of(), seen);
        drain();
        // Order and identity of every argument are kept, and frame number 9 arrives boxed as a
        // Long.
        assertEquals(List.of("completed", session[0], request, result, "failed", session[0], request, failure,
                "lost", session[0], request, surface, 9L), seen);
    }

    @Test
    public void resultDispatchReportsTheOutcomeCodeByKind() {
        List<String> seen = new ArrayList<>();
        CaptureListener listener = new CaptureListener() {
            @Override
            public void onResult(int code) {
                seen.add("result " + code);
            }

            @Override
            public void onResults(int code) {
                seen.add("results " + code);
            }
        };
        // BUFFER_LOST has code 2 and kind 0 routes it to onResult; FAILED has code 1 and kind 1
        // routes it to onResults.
        new ResultDispatchTask(listener, null, CaptureOutcome.BUFFER_LOST, 0).run();
        new ResultDispatchTask(listener, null, CaptureOutcome.FAILED, 1).run();
        assertEquals(List.of("result 2", "results 1"), seen);
    }

    @Test
    public void lifecycleBindingTracksStartedOwners() {
        // Lambdas are enough as owners because the sets compare them only by identity.
        LifecycleOwner first = () -> null;
        LifecycleOwner second = () -> null;
        LifecycleController controller = new LifecycleController();
        LifecycleBinding binding = new LifecycleBinding(first, controller);
        // The binding records the owner passed to each event, not the one it was built with, which
        // is why second ends up bound.
        binding.onStart(first);
        binding.onStart(second);
        binding.onStop(first);
        assertEquals(Set.of(second), controller.active);
        assertEquals(Set.of(first, second), controller.bound);
        // Destroying second removes it from both sets, while first stays bound even though it is
        // stopped.
        binding.onDestroy(second);
        assertEquals(Set.of(), controller.active);
        assertEquals(Set.of(first), controller.bound);
    }

    @Test
    public void shutdownCompletesOnceEveryChannelIsReleased() throws Exception {
        // Runnable::run executes the controller's own work immediately on the test thread.
        CameraController controller = new CameraController(Runnable::run);
        CameraHolder holder = (CameraHolder) controller.lazyHolder.getValue();
        // Seeds the holder with state so that the shutdown's reset can be seen.
        holder.pending.add("state");
        holder.lastValue = 3;
        // Both channels release through queued, so their completion waits until the test runs the
        // queue.
        controller.channels.active.put("a", new CameraChannel(queued));
        controller.channels.active.put("b", new CameraChannel(queued));
        // Kind 0 starts the shutdown. Inside getFuture the registry is shut, the holder is reset
        // and the active channels are cleared, all synchronously.
        ListenableFuture future = CallbackToFutureAdapter.getFuture(new MediaDispatcher(0, controller));
        assertTrue(controller.registry.shut);
        assertFalse(holder.listener.enabled);
        assertEquals(List.of(), holder.pending);
        assertEquals(-1, holder.lastValue);
        assertTrue(controller.channels.active.isEmpty());
        // Running one queued task releases one channel; the other is still releasing, so the
        // future stays pending.
        queue.poll().run();
        assertFalse(future.isDone());
        // Draining releases the last channel, which completes the future with null.
        drain();
        assertNull(future.get());
    }

    @Test
    public void shutdownWithNoChannelsNorHolderCompletesAtOnce() {
        CameraController controller = new CameraController(Runnable::run);
        // With no channels to wait for, the future is already done when getFuture returns.
        ListenableFuture future = CallbackToFutureAdapter.getFuture(new MediaDispatcher(0, controller));
        assertTrue(future.isDone());
        assertTrue(controller.registry.shut);
        // The shutdown never creates the lazy holder, so shutting down does not force it into
        // existence.
        assertFalse(controller.lazyHolder.isInitialized());
    }

    @Test
    public void streamUpdateCompletesOnTheTaggedFrame() {
        CameraSession session = new CameraSession();
        // Kind 2 adds a StreamUpdater to the session builder and tags the attributes with its
        // completer's hash code.
        ListenableFuture future = CallbackToFutureAdapter.getFuture(new MediaDispatcher(2, session));
        StreamUpdater updater = session.sessionBuilder.updaters.get(0);
        assertEquals(updater.completer.hashCode(), session.sessionBuilder.attributes.values.get(StreamUpdater.KEY));
        assertFalse(future.isDone());
        // Completing the tagged frame finishes the future and removes the updater from the
        // session.
        session.sessionBuilder.completeFrame();
        assertTrue(future.isDone());
        assertTrue(session.sessionBuilder.updaters.isEmpty());
    }

    @Test
    public void cancelledStreamUpdateLeavesTheSession() {
        CameraSession session = new CameraSession();
        ListenableFuture future = CallbackToFutureAdapter.getFuture(new MediaDispatcher(2, session));
        StreamUpdater updater = session.sessionBuilder.updaters.get(0);
        // Cancelling the future sets the updater's disabled flag and removes it from the session.
        future.cancel(true);
        assertTrue(updater.disabled.get());
        assertTrue(session.sessionBuilder.updaters.isEmpty());
    }

    @Test
    public void audioReleaseCompletesOnTheSourceExecutor() {
        // The source runs its release on queued, so the future stays pending until the drain.
        AudioSource source = new AudioSource(queued);
        ListenableFuture future = CallbackToFutureAdapter.getFuture(new MediaDispatcher(3, source));
        assertFalse(future.isDone());
        drain();
        assertTrue(source.released);
        assertTrue(future.isDone());
    }

    @Test
    public void jobEndBecomesTheFutureEnd() throws Exception {
        // Job(null) creates jobs without a parent, so each one can be completed, cancelled or
        // failed on its own.
        CompletableJob done = JobKt.Job(null);
        CompletableJob cancelled = JobKt.Job(null);
        CompletableJob failed = JobKt.Job(null);
        ListenableFuture doneFuture = CallbackToFutureAdapter.getFuture(new MediaDispatcher(8, done));
        ListenableFuture cancelledFuture = CallbackToFutureAdapter.getFuture(new MediaDispatcher(8, cancelled));
        ListenableFuture failedFuture = CallbackToFutureAdapter.getFuture(new MediaDispatcher(8, failed));
        assertFalse(doneFuture.isDone());
        done.complete();
        // A null cause cancels with a default CancellationException, which the handler maps to a
        // cancelled future.
        cancelled.cancel((java.util.concurrent.CancellationException) null);
        IOException cause = new IOException("gone");
        failed.completeExceptionally(cause);
        assertNull(doneFuture.get());
        assertTrue(cancelledFuture.isCancelled());
        // The failure reaches get wrapped in an ExecutionException, with the original IOException
        // as its cause.
        ExecutionException thrown = assertThrows(ExecutionException.class, failedFuture::get);
        assertSame(cause, thrown.getCause());
    }

    @Test
    public void presenceFetchCompletesWithTheCameraIds() throws Exception {
        // The unconfined dispatcher runs the fetch without switching threads, and the five-second
        // timeout keeps a stalled fetch from hanging the test.
        CameraPresenceState presence = new CameraPresenceState(
                CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined()), cameras("0", "1"));
        ListenableFuture future = CallbackToFutureAdapter.getFuture(new MediaDispatcher(9, presence));
        // The ids come back in the order they were registered.
        assertEquals(List.of("0", "1"), future.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void latestImageGoesToTheRecorderHandler() {
        ImageProxy image = new ImageProxy() { };
        List<ImageProxy> handled = new ArrayList<>();
        MediaDispatcher dispatcher = new MediaDispatcher(10, new RecorderHolder(handled::add));
        // Only a real image reaches the handler; a null image and an acquire that throws are both
        // dropped without the exception escaping.
        dispatcher.onImageAvailable(() -> image);
        dispatcher.onImageAvailable(() -> null);
        dispatcher.onImageAvailable(() -> {
            throw new IllegalStateException("closed");
        });
        assertEquals(List.of(image), handled);
    }

    @Test
    public void otherKindsCountTheImageOnTheRecorder() {
        ImageProxy image = new ImageProxy() { };
        VideoRecorder recorder = new VideoRecorder();
        int[] pending = new int[1];
        // While the image is being acquired, pendingImages is already 1; afterwards it is back to
        // 0 and the frame is recorded.
        new MediaDispatcher(1, recorder).onImageAvailable(() -> {
            pending[0] = recorder.pendingImages;
            return image;
        });
        assertEquals(1, pending[0]);
        assertEquals(0, recorder.pendingImages);
        assertEquals(List.of(image), recorder.frames);
    }

    @Test
    public void onSurfaceRequestKeepsTheRequest() {
        StreamHolder holder = new StreamHolder();
        SurfaceRequest request = new SurfaceRequest();
        // Kind 0 with a StreamHolder stores the request exactly as given.
        new MediaDispatcher(0, holder).onSurfaceRequest(request);
        assertSame(request, holder.surfaceRequest);
    }
}
