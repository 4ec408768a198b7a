package app.capture;

import app.continuations.Continuation;
import app.coroutines.SuspendLambda;
import app.functions.Function2;
import app.lang.Unit;
import app.scopes.CoroutineScope;
import app.support.Results;

/**
 * Coroutine body that closes the owner's engine if one is set; a null engine is skipped.
 */
public final class SessionCloser extends SuspendLambda implements Function2 {
   public final SessionHost owner;

   public SessionCloser(Continuation completion, SessionHost obj) {
      super(2, completion);
      this.owner = obj;
   }

   @Override
   public final Object invoke(Object p1, Object p2) {
      CoroutineScope scope = (CoroutineScope)p1;
      // invoke builds a fresh instance for the given continuation, runs it at once and always
      // returns Unit.
      SessionCloser closer = (SessionCloser)create((Continuation)p2, scope);
      Unit unit = Unit.INSTANCE;
      closer.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Continuation completion, Object value) {
      return new SessionCloser(completion, this.owner);
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      // A failed resume result is rethrown before the engine is touched.
      Results.throwOnFailure($result);
      ProcessingEngine engine = this.owner.engine;
      if (engine != null) {
         engine.close();
      }

      return Unit.INSTANCE;
   }
}
