/*
 * A coroutine body that asks the owner's processing engine to process a list with the given start,
 * count and step, and returns the engine's result. invoke builds a fresh copy through create,
 * carrying over every field, and runs it at once. The scope argument is not kept.
 */
package app.capture;

import java.util.ArrayList;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ListProcessingJob extends SuspendLambda implements Function2<Object, Object, Object> {
   public final SessionHost owner;
   public final ArrayList items;
   public final int start;
   public final int count;
   public final int step;

   public ListProcessingJob(SessionHost owner, Continuation completion, ArrayList items, int start, int count, int step) {
      super(2, completion);
      this.owner = owner;
      this.items = items;
      this.start = start;
      this.count = count;
      this.step = step;
   }

   @Override
   public final Object invoke(Object p1, Object p2) {
      CoroutineScope scope = (CoroutineScope)p1;
      // The fresh copy is started with Unit because its body reads no resumed value.
      return ((ListProcessingJob)create(scope, (Continuation)p2)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new ListProcessingJob(this.owner, completion, this.items, this.start, this.count, this.step);
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      // A failure passed in as the resume value is rethrown before the engine is touched.
      ResultKt.throwOnFailure($result);
      ProcessingEngine engine = SessionHost.engineOf(this.owner);
      return engine.processItems(this.items, this.start, this.count, this.step);
   }
}
