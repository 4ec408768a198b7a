/*
 * Holds the suspended state of SessionController.process between resumptions. invokeSuspend stores
 * the resumed value, sets the top bit of flags, and calls process again with this object so it
 * resumes from its saved state.
 */
package app.capture;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinuationWrapper extends ContinuationImpl {
   public Object data;
   public int flags;
   public final SessionController controller;
   public SessionRequest request;
   public SessionState state;

   public ContinuationWrapper(SessionController controller, Continuation completion) {
      super(completion);
      this.controller = controller;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.data = $result;
      this.flags |= Integer.MIN_VALUE;
      return SessionController.process(this.controller, null, null, this);
   }
}
