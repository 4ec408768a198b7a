/*
 * Carries one lost-buffer capture event so it can be handed to another thread and delivered later.
 * The constructor stores the listener, session, request, target surface and frame number. run
 * passes them unchanged to the wrapped camera capture callback.
 */
package app.capture;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import app.camera.CaptureCallbackWrapper;
import app.listeners.CaptureListener;
import kotlin.jvm.internal.Intrinsics;

public final class BufferLostTask implements Runnable {
   public final CaptureListener callbackHolder;
   public final CameraCaptureSession session;
   public final CaptureRequest request;
   public final Surface surface;
   public final long frameNumber;

   public BufferLostTask(CaptureCallbackWrapper callbackHolder, CameraCaptureSession session, CaptureRequest request, Surface surface, long frameNumber) {
      this.callbackHolder = callbackHolder;
      this.session = session;
      this.request = request;
      this.surface = surface;
      this.frameNumber = frameNumber;
   }

   @Override
   public final void run() {
      // The stored listener is read back as a CaptureCallbackWrapper, whose callback field is the
      // camera2 CaptureCallback that receives the event.
      CameraCaptureSession.CaptureCallback callback = ((CaptureCallbackWrapper)this.callbackHolder).callback;
      // Each reference is null-checked before the call, so a missing value fails here with a
      // Kotlin null-parameter exception rather than inside the callback.
      Intrinsics.checkNotNullParameter(callback, "callback");
      CameraCaptureSession session = this.session;
      Intrinsics.checkNotNullParameter(session, "session");
      CaptureRequest request = this.request;
      Intrinsics.checkNotNullParameter(request, "request");
      Surface surface = this.surface;
      Intrinsics.checkNotNullParameter(surface, "surface");
      callback.onCaptureBufferLost(session, request, surface, this.frameNumber);
   }
}
