/*
 * A coroutine body that closes the owner's processing engine when one exists. invoke creates a
 * fresh instance bound to the same owner, runs it synchronously, and always returns Unit.
 */
package app.capture;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SessionCloser extends SuspendLambda implements Function2<Object, Object, Object> {
   public final SessionHost owner;

   public SessionCloser(Continuation completion, SessionHost owner) {
      super(2, completion);
      this.owner = owner;
   }

   @Override
   public final Object invoke(Object p1, Object p2) {
      CoroutineScope scope = (CoroutineScope)p1;
      SessionCloser closer = (SessionCloser)create(scope, (Continuation)p2);
      Unit unit = Unit.INSTANCE;
      closer.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new SessionCloser(completion, this.owner);
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      // A failure passed in as the resume value is rethrown before the engine is read.
      ResultKt.throwOnFailure($result);
      ProcessingEngine engine = this.owner.engine;
      // When the owner has no engine there is nothing to close, and the body still completes with
      // Unit.
      if (engine != null) {
         engine.close();
      }

      return Unit.INSTANCE;
   }
}
