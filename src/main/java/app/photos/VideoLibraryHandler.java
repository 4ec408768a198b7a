/*
 * Holds the state for the paperkeep/video_media method channel: the activity, the channel with a
 * MediaDispatcher registered on it, a single-thread executor, a main-looper handler and a fixed
 * request code of 20555. listener and cacheFile are mutable and start null.
 */
package app.photos;

import results.ResultCallback;

import bridge.Messenger;

import channels.MethodChannel;

import app.media.MediaDispatcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yoshinn.paperkeep.MainActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;

public final class VideoLibraryHandler {

    public final Activity activity;
    public final MethodChannel channel;
    public final ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final int requestCode;

    public ResultCallback listener;
    public File cacheFile;

    public VideoLibraryHandler(MainActivity activity, Messenger messenger) {
        this.activity = activity;
        this.channel = new MethodChannel(messenger, "paperkeep/video_media", 1);
        this.requestCode = 20_555;
        // The dispatcher gets this instance, so the handler must be fully built before setHandler
        // runs, which is why this line comes last.
        this.channel.setHandler(new MediaDispatcher(14, this));
    }

}
