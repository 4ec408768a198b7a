// Stand-in for the camera pipeline's coroutine that fetches which cameras are present and sets
// the completer with them.
package pipeline;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import components.CameraPresenceState;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class PresenceFetchBlock extends SuspendLambda implements Function2<Object, Object, Object> {
    public final CameraPresenceState presence;
    public final Completer completer;

    public PresenceFetchBlock(CameraPresenceState presence, Completer completer, Continuation completion) {
        super(2, completion);
        this.presence = presence;
        this.completer = completer;
    }

    @Override
    public Object invoke(Object scope, Object completion) {
        return ((PresenceFetchBlock) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Continuation create(Object value, Continuation completion) {
        return new PresenceFetchBlock(presence, completer, completion);
    }

    @Override
    public Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        try {
            completer.set(presence.findCameras());
        } catch (Exception e) {
            completer.setException(e);
        }
        return Unit.INSTANCE;
    }
}
