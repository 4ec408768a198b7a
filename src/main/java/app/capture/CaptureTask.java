/*
 * Runs one of several jobs, chosen by a kind code, and casts up to four untyped arguments to what
 * that kind expects. Kinds 0 and 1 relay capture completion or failure to a wrapped camera
 * callback, and kind 2 reports an error to a result callback. Kind 3 probes audio, kind 4 copies a
 * file into a content URI, and kind 5 inspects a video or extracts one frame from it. Any other
 * kind submits a request to a task runner. Kinds 3 to 5 work on the calling thread and post their
 * outcome to a handler. A throwable that escapes a job is rethrown as is.
 */
package app.capture;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.Executor;

import app.camera.CaptureCallbackWrapper;
import app.media.MediaCallState;
import app.photos.CallbackRunnable;
import app.photos.ErrorRunnable;
import app.photos.PhotoException;
import app.photos.VideoLibraryHandler;
import app.support.TaskRequest;
import app.support.TaskRunner;
import app.tasks.PostedResult;
import channels.MethodCall;
import io.flutter.plugin.platform.ExportFailedReply;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import results.ResultCallback;

public final class CaptureTask implements Runnable {
   /**
    * Selects the branch of run, so callers must pass arg0 to arg3 in the order that branch casts
    * them.
    */
   public final int $kind;
   public final Object $arg0;
   public final Object $arg1;
   public final Object $arg2;
   public final Object $arg3;

   public CaptureTask(Object arg0, Object arg1, Object arg2, Object arg3, int kind) {
      this.$kind = kind;
      this.$arg0 = arg0;
      this.$arg1 = arg1;
      this.$arg2 = arg2;
      this.$arg3 = arg3;
   }

   @Override
   public final void run() {
      try {
         // An argument of the wrong type for the chosen kind fails at these casts with a
         // ClassCastException.
         switch (this.$kind) {
            case 0: {
               CaptureCallbackWrapper listener = (CaptureCallbackWrapper)this.$arg0;
               CameraCaptureSession session = (CameraCaptureSession)this.$arg1;
               CaptureRequest request = (CaptureRequest)this.$arg2;
               TotalCaptureResult result = (TotalCaptureResult)this.$arg3;
               listener.callback.onCaptureCompleted(session, request, result);
               break;
            }
            case 1: {
               CaptureCallbackWrapper listener = (CaptureCallbackWrapper)this.$arg0;
               CameraCaptureSession session = (CameraCaptureSession)this.$arg1;
               CaptureRequest request = (CaptureRequest)this.$arg2;
               CaptureFailure failure = (CaptureFailure)this.$arg3;
               listener.callback.onCaptureFailed(session, request, failure);
               break;
            }
            case 2: {
               ResultCallback callback = (ResultCallback)this.$arg0;
               String code = (String)this.$arg1;
               String message = (String)this.$arg2;
               // arg3 is forwarded as the error details object without any cast, so it may be of
               // any type, including null.
               callback.error(code, message, this.$arg3);
               break;
            }
            case 3: {
               MediaCallState state = (MediaCallState)this.$arg0;
               Handler handler = state.handler;
               String path = (String)this.$arg1;
               MethodCall call = (MethodCall)this.$arg2;
               ResultCallback callback = (ResultCallback)this.$arg3;
               try {
                  // The flag is true only when the method name is exactly "extractAudio"; every
                  // other method name passes false.
                  Map map = state.probeAudio(path, Intrinsics.areEqual(call.method, "extractAudio"));
                  // Success and failure are both posted to the state's handler, so the callback
                  // runs on that handler's thread and not on this worker.
                  handler.post(new PostedResult(20, callback, map));
               } catch (Exception e) {
                  // Only a PhotoException carries a reason code. Any other exception, or a
                  // PhotoException with a null reason, is reported as "UNSUPPORTED_AUDIO".
                  PhotoException failure = e instanceof PhotoException ? (PhotoException)e : null;
                  String code;
                  if (failure == null || (code = failure.reason) == null) {
                     code = "UNSUPPORTED_AUDIO";
                  }
                  handler.post(new PostedResult(21, callback, code));
               }
               break;
            }
            case 4: {
               VideoLibraryHandler library = (VideoLibraryHandler)this.$arg0;
               Uri uri = (Uri)this.$arg1;
               File file = (File)this.$arg2;
               ResultCallback callback = (ResultCallback)this.$arg3;
               try {
                  // openOutputStream may return null. That case is thrown as an exception so it
                  // reaches the catch below and reports failure like any I/O error.
                  OutputStream output = library.activity.getContentResolver().openOutputStream(uri);
                  if (output == null) {
                     throw new IllegalStateException();
                  }
                  // On an error, closeFinally closes the stream and keeps the original throwable
                  // as the one thrown. On success, each stream is closed explicitly, input first
                  // and then output.
                  try {
                     FileInputStream input = new FileInputStream(file);
                     try {
                        // Copies the file in 131072-byte (128 KiB) chunks.
                        ByteStreamsKt.copyTo(input, output, 131072);
                     } catch (Throwable t) {
                        CloseableKt.closeFinally(input, t);
                        throw t;
                     }
                     input.close();
                  } catch (Throwable t) {
                     CloseableKt.closeFinally(output, t);
                     throw t;
                  }
                  output.close();
                  // The URI is posted only after the output stream has closed, so the receiver
                  // sees fully written content.
                  library.mainHandler.post(new PostedResult(22, callback, uri));
               } catch (Exception e) {
                  // Every failure, including a null stream, posts the same export-failed reply,
                  // and the exception itself is not forwarded.
                  library.mainHandler.post(new ExportFailedReply(3, callback));
               }
               break;
            }
            case 5: {
               String path = (String)this.$arg0;
               MethodCall call = (MethodCall)this.$arg1;
               Handler mainHandler = ((VideoLibraryHandler)this.$arg2).mainHandler;
               ResultCallback callback = (ResultCallback)this.$arg3;
               MediaMetadataRetriever retriever = new MediaMetadataRetriever();
               try {
                  retriever.setDataSource(path);
                  String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                  // A missing metadata key defaults to 0, which the check below rejects for
                  // duration, width and height. A non-numeric value throws NumberFormatException,
                  // which the catch below reports.
                  long durationMs = durationText != null ? Long.parseLong(durationText) : 0L;
                  String widthText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                  int width = widthText != null ? Integer.parseInt(widthText) : 0;
                  String heightText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                  int height = heightText != null ? Integer.parseInt(heightText) : 0;
                  String rotationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                  int rotation = rotationText != null ? Integer.parseInt(rotationText) : 0;
                  if (durationMs <= 0L || width <= 0 || height <= 0) {
                     throw new IllegalArgumentException("Failed requirement.");
                  }
                  // Portrait rotation swaps the reported dimensions
                  if (rotation == 90 || rotation == 270) {
                     // For example, a 1920x1080 video tagged with rotation 90 ends up as width
                     // 1080 and height 1920.
                     int swapped = height;
                     height = width;
                     width = swapped;
                  }
                  // "inspectVideo" returns metadata only. Any other method name extracts a PNG
                  // frame instead.
                  if (Intrinsics.areEqual(call.method, "inspectVideo")) {
                     Pair[] pairs = new Pair[4];
                     pairs[0] = new Pair("durationMs", durationMs);
                     pairs[1] = new Pair("width", width);
                     pairs[2] = new Pair("height", height);
                     // bytes is the file's length on disk, which File.length reports as 0 when the
                     // path does not name a readable file.
                     pairs[3] = new Pair("bytes", new File(path).length());
                     Map map = MapsKt.mapOf(pairs);
                     mainHandler.post(new CallbackRunnable(callback, map, 1));
                  } else {
                     Number milliseconds = (Number)call.argument("milliseconds");
                     // The requested time is clamped to the range 0 to duration minus 50 ms, then
                     // converted to the microseconds getFrameAtTime expects. For example, with a
                     // duration of 10000 and a request of 12000, the time becomes 9950 ms, which
                     // is 9950000 µs. A duration under 50 ms clamps every request to 0.
                     Bitmap frame = retriever.getFrameAtTime(RangesKt.coerceIn(milliseconds != null
                           ? milliseconds.longValue() : 0L, 0L, Math.max(0L, durationMs - 50)) * 1000,
                           MediaMetadataRetriever.OPTION_CLOSEST);
                     if (frame == null) {
                        throw new IllegalArgumentException("Missing frame");
                     }
                     // Rotate the frame only when its aspect ratio does not already match the rotated size
                     Bitmap rotated;
                     // Example: a rotated target of 1080x1920 has a ratio of 0.5625. A 1920x1080
                     // frame has a ratio of 1.78, which differs by more than 0.1, so it is
                     // rotated. A frame that is already 1080x1920 is kept as is.
                     if (rotation != 90 && rotation != 270 || !(Math.abs((double)frame.getWidth()
                           / frame.getHeight() - (double)width / height) > 0.1)) {
                        rotated = frame;
                     } else {
                        int frameWidth = frame.getWidth();
                        int frameHeight = frame.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        rotated = Bitmap.createBitmap(frame, 0, 0, frameWidth, frameHeight, matrix, true);
                        Intrinsics.checkNotNullExpressionValue(rotated, "createBitmap(...)");
                     }
                     // The longest side is capped at 1280 px and the frame is never enlarged. For
                     // example, 1080x1920 gives a scale of 0.667 and an output of 720x1280. The
                     // max(1, …) calls keep each side at least 1 px.
                     double scale = Math.min(1.0, 1280.0 / Math.max(rotated.getWidth(), rotated.getHeight()));
                     Bitmap scaled = Bitmap.createScaledBitmap(rotated,
                           Math.max(1, (int)(rotated.getWidth() * scale)),
                           Math.max(1, (int)(rotated.getHeight() * scale)), true);
                     Intrinsics.checkNotNullExpressionValue(scaled, "createScaledBitmap(...)");
                     ByteArrayOutputStream stream = new ByteArrayOutputStream();
                     scaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
                     byte[] bytes = stream.toByteArray();
                     // createScaledBitmap and createBitmap can return their input, so each
                     // intermediate bitmap is recycled only when it is a distinct object. The PNG
                     // bytes are already copied out by this point.
                     if (scaled != rotated) {
                        scaled.recycle();
                     }
                     if (rotated != frame) {
                        rotated.recycle();
                     }
                     frame.recycle();
                     mainHandler.post(new PostedResult(24, callback, bytes));
                  }
               } catch (Exception e) {
                  // Every failure on this path is posted as an error, including the metadata
                  // requirement and the missing frame. The finally block releases the retriever on
                  // both paths.
                  mainHandler.post(new ErrorRunnable(callback, e, 1));
               } finally {
                  retriever.release();
               }
               break;
            }
            default:
               ((TaskRunner)this.$arg0).submit((TaskRequest)this.$arg1, (Executor)this.$arg2, (MediaCallState)this.$arg3);
         }
      } catch (Throwable thrown) {
         // run cannot declare checked exceptions, so the original throwable is rethrown through
         // the generic helper instead of being wrapped.
         throw rethrowUnchecked(thrown);
      }
   }

   // Rethrows a checked throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // Because T is erased, the cast does no check and the original object is thrown with its
      // stack trace intact. The method never returns normally.
      throw (T)thrown;
   }
}
