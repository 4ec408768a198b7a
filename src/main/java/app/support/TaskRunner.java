/*
 * Wraps the request in a kind 3 CaptureTask bound to state, so the probe runs on whichever
 * executor the caller passes in.
 */
package app.support;

import java.util.concurrent.Executor;

import app.capture.CaptureTask;
import app.media.MediaCallState;

/**
 * Queues the probe of an audio request on the given executor.
 */
public final class TaskRunner {
    public void submit(TaskRequest request, Executor executor, MediaCallState state) {
        executor.execute(new CaptureTask(state, request.path, request.call, request.result, 3));
    }
}
