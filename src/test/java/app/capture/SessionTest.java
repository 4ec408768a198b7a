/*
 * Plain JUnit checks of the capture session pieces: SessionController.process is driven as a
 * suspend function through runBlocking, SessionCloser's invokeSuspend is called directly, and
 * CaptureTask's error path is read back through a Reply. Each test builds its own engine, host and
 * state, so the closed flag and the stored result start fresh.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yoshinn.paperkeep.Reply;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

import org.junit.Test;

public class SessionTest {
    @Test
    public void processRunsOnEngineAndKeepsResult() throws Exception {
        SessionController controller = new SessionController(new SessionHost(new ProcessingEngine()));
        // The three numbers select indices 1 and 4 of the seven items, which the assertion expects
        // as b and e.
        SessionRequest request = new SessionRequest(new ArrayList<>(List.of("a", "b", "c", "d", "e", "f", "g")), 1, 2, 3);
        SessionState state = new SessionState();
        Function2<CoroutineScope, Continuation<? super Object>, Object> block =
                (scope, cont) -> SessionController.process(controller, request, state, cont);
        Object result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
        assertEquals(List.of("b", "e"), result);
        assertEquals(result, state.result);
    }

    @Test
    public void closerClosesEngineAndSkipsNull() throws Exception {
        ProcessingEngine engine = new ProcessingEngine();
        assertEquals(Unit.INSTANCE, new SessionCloser(null, new SessionHost(engine)).invokeSuspend(Unit.INSTANCE));
        assertTrue(engine.closed);
        // A host without an engine still returns Unit instead of failing.
        assertEquals(Unit.INSTANCE, new SessionCloser(null, new SessionHost(null)).invokeSuspend(Unit.INSTANCE));
    }

    @Test
    public void errorTaskRepliesWithError() {
        Reply reply = new Reply();
        new CaptureTask(reply, "CODE", "msg", List.of(7), 2).run();
        assertEquals("error CODE msg [7]", reply.toString());
    }
}
