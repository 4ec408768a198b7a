/*
 * Builds the photo, video and audio channel handlers on one shared Messenger in onCreate. Results
 * the system delivers to the activity go back to the handler that asked for them. Each handler
 * keeps a single pending callback and request code. The pending callback is cleared before it is
 * answered, so each call gets one reply.
 */
package com.yoshinn.paperkeep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import app.capture.CaptureTask;
import app.media.MediaCallState;
import app.photos.PhotoLibraryHandler;
import app.photos.VideoLibraryHandler;
import bridge.Messenger;
import results.ResultCallback;

/**
 * Hosts the three method channels on the engine's messenger and hands the system's answers for
 * the permission request and the document picker back to the call that waits for them.
 */
public class MainActivity extends Activity {
    public final Messenger messenger = new Messenger();
    public PhotoLibraryHandler photos;
    public VideoLibraryHandler videos;
    public MediaCallState audio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photos = new PhotoLibraryHandler(this, messenger);
        videos = new VideoLibraryHandler(this, messenger);
        audio = new MediaCallState(this, messenger);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The waiting photo call is kept in listener; null means no call is waiting.
        ResultCallback result = (ResultCallback) photos.listener;
        // A different request code belongs to another request, and the waiting call is left in
        // place.
        if (requestCode != photos.limit || result == null) {
            return;
        }
        // Cleared before replying, so a second delivery of the same result finds nothing to
        // answer.
        photos.listener = null;
        result.success(photos.getPermissionState());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ResultCallback result = videos.listener;
        // Read before the check because both fields are reset below once the result is taken.
        File file = videos.cacheFile;
        if (requestCode != videos.requestCode || result == null) {
            return;
        }
        videos.listener = null;
        videos.cacheFile = null;
        // A cancelled picker, or a result without a URI, still answers the waiting call, with
        // null.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The copy runs off the main thread and replies through the handler's main handler.
            videos.executor.execute(new CaptureTask(videos, data.getData(), file, result, 4));
        } else {
            result.success(null);
        }
    }
}
