/*
 * Drives MainActivity's paperkeep/video_media channel under Robolectric the way the Dart side
 * would. call() sends a MethodCall through the activity's messenger, and settle() then drains the
 * channel's executor and the main looper so the Reply holds the answer. meta() and Robolectric's
 * ShadowMediaMetadataRetriever supply the metadata and frames for the path of a five-byte
 * clip.mp4, which is made fresh in a temporary folder before each test. The save tests play the
 * document picker: they read the intent the activity started, then feed a result back through the
 * activity's shadow.
 */
package com.yoshinn.paperkeep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import channels.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class VideoChannelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;
    private File video;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so it is fully started
        // before any call reaches its messenger.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        video = tmp.newFile("clip.mp4");
        // Five bytes is why the replies below report bytes=5, and why the saved copy must equal
        // {1, 2, 3, 4, 5}.
        Files.write(video.toPath(), new byte[] {1, 2, 3, 4, 5});
    }

    /**
     * The Reply is read after settling. A saveFile Reply stays empty until the picker's result
     * comes back and settle() runs again.
     */
    private Reply call(String method, Object args) throws Exception {
        Reply r = new Reply();
        activity.messenger.send("paperkeep/video_media", new MethodCall(method, args), r);
        settle();
        return r;
    }

    /**
     * Waiting on an empty task lets work queued earlier on the channel's executor run first, if
     * that executor runs tasks in order. Idling the main looper then delivers anything posted back
     * to the main thread.
     */
    private void settle() throws Exception {
        activity.videos.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Values go to the keys in the order duration, width, height, rotation, mime, and a shorter
     * list leaves the later keys unset. For example, meta("10000", "1920", "0") gives a zero
     * height and no rotation. The DataSource is returned so a test can add frames for the same
     * path.
     */
    private DataSource meta(String... values) {
        DataSource source = DataSource.toDataSource(video.getPath());
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
            MediaMetadataRetriever.METADATA_KEY_MIMETYPE};
        for (int i = 0; i < values.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
        }
        return source;
    }

    @Test
    public void inspectVideoSwapsSidesForRotation() throws Exception {
        // A 1920x1080 clip with rotation 90 shows upright as 1080x1920, so inspectVideo must
        // report the sides swapped.
        meta("10000", "1920", "1080", "90");
        Reply r = call("inspectVideo", Map.of("path", video.getPath()));
        assertEquals("ok {durationMs=10000, width=1080, height=1920, bytes=5}", r.toString());
    }

    @Test
    public void videoPosterClampsTimeRotatesAndScales() throws Exception {
        Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(frame);
        canvas.clipRect(0, 0, 960, 540);
        canvas.drawColor(Color.RED);
        // 12000 ms lies past the 10000 ms duration, and the only frame is registered at 9_950_000
        // µs (9.95 s). A poster can therefore only come back if the requested time is pulled into
        // the clip.
        ShadowMediaMetadataRetriever.addFrame(meta("10000", "1920", "1080", "90"), 9_950_000L, frame);
        Reply r = call("videoPoster", Map.of("path", video.getPath(), "milliseconds", 12000));
        byte[] png = (byte[]) r.value;
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        Bitmap poster = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The rotated frame is 1080x1920, and 720x1280 is that size scaled by 2/3 with its aspect
        // kept.
        assertEquals(720, poster.getWidth());
        assertEquals(1280, poster.getHeight());
        // Turned clockwise: the frame's red top-left quarter lands at the top-right.
        assertEquals(Color.RED, poster.getPixel(600, 100));
        // Red spans x 0–960, y 0–540 in the frame. Turned clockwise it spans x 540–1080, y 0–960,
        // and at 2/3 scale x 360–720, y 0–640, so (600,100) is red and (100,100) stays blue.
        assertEquals(Color.BLUE, poster.getPixel(100, 100));
    }

    @Test
    public void saveFileCopiesIntoPickedDocument() throws Exception {
        Reply r = call("saveFile", Map.of("path", video.getPath()));
        // The reply is still empty here; so far the channel has only launched the create-document
        // picker.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals(20555, picker.requestCode);
        Uri document = Uri.fromFile(new File(tmp.getRoot(), "saved.zip"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        // The copy and the reply come after the result arrives, so settle() lets them finish
        // before the checks.
        settle();
        assertEquals("ok " + document, r.toString());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(new File(document.getPath()).toPath()));
    }

    @Test
    public void videoDiagnosticsReportsRawMetadata() throws Exception {
        meta("10000", "1920", "1080", "90", "video/mp4");
        Reply r = call("videoDiagnostics", Map.of("path", video.getPath()));
        // Unlike inspectVideo, diagnostics reports the stored width and height unswapped, and also
        // echoes rotation and mime.
        assertEquals("ok {path=" + video.getPath() + ", exists=true, bytes=5, duration=10000, width=1920,"
            + " height=1080, rotation=90, mime=video/mp4}", r.toString());
        // With null arguments the path is null, and only path, exists and bytes appear, with no
        // metadata keys.
        assertEquals("ok {path=null, exists=false, bytes=0}", call("videoDiagnostics", null).toString());
    }

    @Test
    public void errorsAndCancel() throws Exception {
        // The temporary folder's root exists but is a directory, so inspectVideo answers with the
        // code INVALID_FILE.
        assertEquals("INVALID_FILE", call("inspectVideo", Map.of("path", tmp.getRoot().getPath())).code);
        // The channel answers trimVideo with notImplemented, which Reply prints as "not
        // implemented".
        assertEquals("not implemented", call("trimVideo", Map.of("path", video.getPath())).toString());
        // A height of 0, with no rotation set, is enough to make inspectVideo answer
        // UNSUPPORTED_VIDEO.
        meta("10000", "1920", "0");
        assertEquals("UNSUPPORTED_VIDEO", call("inspectVideo", Map.of("path", video.getPath())).code);

        Reply first = call("saveFile", Map.of("path", video.getPath()));
        assertEquals("BUSY", call("saveFile", Map.of("path", video.getPath())).code);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // There is no settle() before this check, so the cancel must reach the first Reply
        // directly, as a success with null.
        assertEquals("ok null", first.toString());
        call("saveFile", Map.of("path", video.getPath()));
        // After the cancel a new saveFile is accepted again and opens another picker with the same
        // request code 20555.
        assertEquals(20555, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
