/*
 * Hands a request's items, start, count and step to a ListProcessingJob run on the default
 * dispatcher, then stores the job's value in SessionState.
 */
package app.capture;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

/**
 * Runs processing requests on the host's engine.
 */
public final class SessionController {
    public final SessionHost host;

    public SessionController(SessionHost host) {
        this.host = host;
    }

    /**
     * Suspends while the engine processes the request on a background dispatcher, then keeps the
     * engine's result in state and returns it. Written in the form Kotlin compiles a suspend
     * function to: ContinuationWrapper keeps request and state across the suspension.
     */
    public static Object process(SessionController controller, SessionRequest request, SessionState state, Continuation continuation) {
        ContinuationWrapper frame;
        // The sign bit of flags marks a frame being resumed; clearing it leaves the label, 0 or 1,
        // that the switch picks. Any other continuation is wrapped in a new frame.
        if (continuation instanceof ContinuationWrapper && (((ContinuationWrapper) continuation).flags & Integer.MIN_VALUE) != 0) {
            frame = (ContinuationWrapper) continuation;
            frame.flags -= Integer.MIN_VALUE;
        } else {
            frame = new ContinuationWrapper(controller, continuation);
        }
        Object result = frame.data;
        switch (frame.flags) {
            case 0:
                // A failure passed in on entry is rethrown before any work starts.
                ResultKt.throwOnFailure(result);
                frame.request = request;
                frame.state = state;
                // Label 1 is set before the call so that the resumed call lands in case 1.
                frame.flags = 1;
                result = BuildersKt.withContext(Dispatchers.getDefault(), new ListProcessingJob(controller.host, null,
                        request.items, request.start, request.count, request.step), frame);
                // On suspension the marker goes back to the caller, and state is written only
                // after the resume.
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
                break;
            case 1:
                request = frame.request;
                state = frame.state;
                // Here result is the job's value or a failure, which is rethrown instead of
                // stored.
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // Both paths end here, so an immediate result and a resumed one are stored the same way.
        state.result = result;
        return result;
    }
}
