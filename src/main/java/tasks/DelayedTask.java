/*
 * Runs one of three deferred jobs chosen by kind, with its arguments cast to that job's types.
 * Kind 11 handles a cancelled stream update. Kind 20 runs a PhotoTask and posts its value or error
 * to the photo handler's main handler. Any other kind reads a video file's size and metadata and
 * posts the resulting map to the video handler's main handler. The work runs on whichever thread
 * calls run, and replies always go out as main-handler posts.
 */
package tasks;

import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.photos.CallbackRunnable;
import app.photos.ErrorRunnable;
import app.photos.PhotoLibraryHandler;
import app.photos.PhotoTask;
import app.photos.VideoLibraryHandler;
import camera.CameraSession;
import results.ResultCallback;
import video.StreamUpdater;

/**
 * Runs one of several deferred jobs chosen by kind; each case casts the arguments to its own types.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object arg0;
    public final Object arg1;
    public final Object arg2;

    public DelayedTask(Object arg0, Object arg1, Object arg2, int kind) {
        this.kind = kind;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public void run() {
        switch (kind) {
            case 11: {
                // The stream update was cancelled: the updater stops and leaves the session.
                ((AtomicBoolean) arg0).set(true);
                ((CameraSession) arg1).sessionBuilder.updaters.remove((StreamUpdater) arg2);
                return;
            }
            case 20: {
                Handler mainHandler = (Handler) ((PhotoLibraryHandler) arg1).mainHandler;
                ResultCallback callback = (ResultCallback) arg2;
                try {
                    // invoke runs on the current thread; only its reply is posted to the main
                    // thread.
                    mainHandler.post(new CallbackRunnable(callback, ((PhotoTask) arg0).invoke(), 0));
                } catch (Exception e) {
                    // Any exception from invoke becomes an error reply instead of escaping run, so
                    // the callback is always answered.
                    mainHandler.post(new ErrorRunnable(callback, e, 0));
                }
                return;
            }
            default: {
                String path = (String) arg0;
                Handler mainHandler = ((VideoLibraryHandler) arg1).mainHandler;
                ResultCallback callback = (ResultCallback) arg2;
                try {
                    // exists is true only for a regular file; a directory or a missing path gives
                    // false and skips the metadata read.
                    boolean exists = path != null && new File(path).isFile();
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("path", path);
                    map.put("exists", exists);
                    // File.length returns 0 for a missing file, so bytes is 0 for both a null path
                    // and a nonexistent one.
                    map.put("bytes", path != null ? new File(path).length() : 0L);
                    if (exists) {
                        // Each extractMetadata value is a string, or null when the file lacks that
                        // key, and goes into the map as returned.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(path);
                            map.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            map.put("width", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            map.put("height", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                            map.put("rotation", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                            map.put("mime", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
                        } finally {
                            // Released in finally even when setDataSource throws; in that case the
                            // outer catch answers with an error.
                            retriever.release();
                        }
                    }
                    // The map keeps insertion order: path, exists and bytes come first, then the
                    // metadata keys.
                    mainHandler.post(new CallbackRunnable(callback, map, 1));
                } catch (Exception e) {
                    mainHandler.post(new ErrorRunnable(callback, e, 2));
                }
            }
        }
    }
}
