/*
 * Moves camera capture events off the camera's callback thread: each completed, failed or
 * buffer-lost event is packed with its arguments into a task and handed to executor, and the
 * wrapped callback receives it only when that task runs. Tasks reach the executor in the order
 * events arrive, so a queue-backed executor replays them in order. The wrapper also acts as a
 * CaptureListener, keeping the most recent outcome code.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;

import java.util.concurrent.Executor;

import app.capture.BufferLostTask;
import app.capture.CaptureTask;
import app.listeners.CaptureListener;

/**
 * Runs the wrapped callback's completed, failed and buffer-lost captures on the executor, and
 * keeps the last result code it is told.
 */
public final class CaptureCallbackWrapper extends CameraCaptureSession.CaptureCallback implements CaptureListener {
    public final CameraCaptureSession.CaptureCallback callback;
    public final Executor executor;
    /**
     * Stays -1 until a code arrives; volatile so a code written on one thread is seen by readers
     * on others, and either listener method overwrites it.
     */
    public volatile int lastCode = -1;

    public CaptureCallbackWrapper(CameraCaptureSession.CaptureCallback callback, Executor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        // Kind 0 marks a completed capture; the task gets the wrapper itself rather than callback.
        executor.execute(new CaptureTask(this, session, request, result, 0));
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        // Kind 1 marks a failure, using the same task type with the CaptureFailure in the result
        // slot.
        executor.execute(new CaptureTask(this, session, request, failure, 1));
    }

    @Override
    public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
        executor.execute(new BufferLostTask(this, session, request, target, frameNumber));
    }

    @Override
    public void onResult(int code) {
        lastCode = code;
    }

    @Override
    public void onResults(int code) {
        lastCode = code;
    }
}
