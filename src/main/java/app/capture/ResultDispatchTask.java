/*
 * Delivers a capture outcome to a listener as an integer code on whichever thread runs the task.
 * Kind 0 calls onResult and every other kind calls onResults, each with the code ResultCodes
 * derives from the outcome.
 */
package app.capture;

import app.listeners.CaptureListener;
import app.results.CaptureOutcome;

public final class ResultDispatchTask implements Runnable {
   public final int $kind;
   public final CaptureListener $callback;
   public final CaptureOutcome $result;

   public ResultDispatchTask(CaptureListener callback, ResultCodes obj, CaptureOutcome result, int kind) {
      this.$kind = kind;
      this.$callback = callback;
      this.$result = result;
   }

   @Override
   public final void run() {
      switch (this.$kind) {
         case 0: {
            int code = ResultCodes.codeOf(this.$result);
            this.$callback.onResult(code);
            break;
         }
         default: {
            int code = ResultCodes.codeOf(this.$result);
            this.$callback.onResults(code);
         }
      }
   }
}
