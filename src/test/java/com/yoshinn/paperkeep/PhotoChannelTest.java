/*
 * Tests the paperkeep/photo_library channel under Robolectric against a shadow MediaStore provider
 * filled by scanning real image files. Permission state is set through the shadow application and
 * answered by calling onRequestPermissionsResult by hand, so a request's Reply stays open until
 * then. Query methods run on the photos executor: run flushes that executor and the main looper
 * before the Reply is read, while call returns at once for methods that answer directly or wait on
 * the system.
 */
package com.yoshinn.paperkeep;

import static android.graphics.Bitmap.CompressFormat.JPEG;
import static android.graphics.Bitmap.CompressFormat.PNG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import channels.MethodCall;
import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PhotoChannelTest {
    private static final String IMAGES = "android.permission.READ_MEDIA_IMAGES";
    private static final String SELECTED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";
    /**
     * Base taken time in milliseconds; each photo is offset from it.
     */
    private static final long T = 1_700_000_000_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;
    private MediaStoreProvider store;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Test
    public void accessReportsGrantedState() {
        // No permission gives denied, the selected-photos permission alone gives limited, and the
        // images permission gives full.
        assertEquals("ok denied", call("access", Map.of()).toString());
        shadowOf(activity.getApplication()).grantPermissions(SELECTED);
        assertEquals("ok limited", call("access", Map.of()).toString());
        shadowOf(activity.getApplication()).grantPermissions(IMAGES);
        assertEquals("ok full", call("access", Map.of()).toString());
    }

    @Test
    public void accessRequestRepliesWhenSystemAnswers() {
        Reply r = call("access", Map.of("request", true));
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A single request asks for both permissions under code 9256, which the later result must
        // repeat.
        assertEquals(9256, asked.requestCode);
        assertArrayEquals(new String[]{IMAGES, SELECTED}, asked.requestedPermissions);
        assertFalse(r.done);
        shadowOf(activity.getApplication()).grantPermissions(SELECTED);
        // With SELECTED granted in the shadow and results of -1 and 0, the open reply settles as
        // limited.
        activity.onRequestPermissionsResult(9256, asked.requestedPermissions, new int[]{-1, 0});
        assertEquals("ok limited", r.toString());
    }

    @Test
    public void manageAlwaysAsksAndSecondRequestIsBusy() {
        shadowOf(activity.getApplication()).grantPermissions(IMAGES);
        // manage asks again even though IMAGES is already granted, and its reply stays open.
        Reply r = call("manage", null);
        assertEquals(9256, shadowOf(activity).getLastRequestedPermission().requestCode);
        // While that request is open, another access request is refused at once with BUSY and no
        // message or details.
        assertEquals("error BUSY null null", call("access", Map.of("request", true)).toString());
        assertFalse(r.done);
        activity.onRequestPermissionsResult(9256, new String[]{IMAGES, SELECTED}, new int[]{0, -1});
        assertEquals("ok full", r.toString());
    }

    @Test
    public void dayListsPhotosOfRange() throws Exception {
        photo("a.jpg", 40, 30, T + 1000);
        photo("Screenshot_1.png", 20, 50, T + 2000);
        photo("c.jpg", 40, 30, T + 3000);
        photo("late.jpg", 40, 30, T + 9000);
        // late.jpg at T + 9000 lies outside start T to end T + 5000, leaving three photos and
        // hasMore false.
        Map<?, ?> all = (Map<?, ?>) run("day", Map.of("start", T, "end", T + 5000)).value;
        assertEquals("3 false", ((List<?>) all.get("photos")).size() + " " + all.get("hasMore"));
        // Offset 1 with limit 1 returns only the second file, flagged as a screenshot, and hasMore
        // is true because a third remains.
        assertEquals("ok {photos=[{id=2, taken=" + (T + 2000) + ", width=20, height=50, estimatedDate=false,"
                + " screenshot=true, favorite=false}], hasMore=true}",
                run("day", Map.of("start", T, "end", T + 5000, "offset", 1, "limit", 1)).toString());
    }

    @Test
    public void imageIsThumbnailOrOriginal() throws Exception {
        File file = photo("big.jpg", 800, 600, T);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        byte[] thumb = (byte[]) run("image", Map.of("id", "1")).value;
        BitmapFactory.decodeByteArray(thumb, 0, thumb.length, o);
        // The 800x600 original comes back as a 384x288 JPEG thumbnail, keeping the 4:3 shape.
        assertEquals("image/jpeg 384x288", o.outMimeType + " " + o.outWidth + "x" + o.outHeight);
        // With original true the reply holds the file's exact bytes.
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                (byte[]) run("image", Map.of("id", "1", "original", true)).value);
    }

    @Test
    public void badArgumentsReplyUnavailable() throws Exception {
        // An empty range, end equal to start, fails with IllegalArgumentException and is reported
        // as UNAVAILABLE with the exception's simple name as message.
        assertEquals("error UNAVAILABLE IllegalArgumentException null",
                run("day", Map.of("start", T, "end", T)).toString());
        // A non-numeric id fails its number parse and is reported the same way.
        assertEquals("error UNAVAILABLE NumberFormatException null",
                run("image", Map.of("id", "x")).toString());
    }

    @Test
    public void settingsOpensAppDetails() {
        assertEquals("ok null", call("settings", null).toString());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The settings intent points at this app's package through a package: URI.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.yoshinn.paperkeep",
                intent.getAction() + " " + intent.getDataString());
    }

    @Test
    public void otherMethodIsNotImplemented() {
        assertEquals("not implemented", call("delete", null).toString());
    }

    private Reply call(String method, Object args) {
        Reply r = new Reply();
        activity.messenger.send("paperkeep/photo_library", new MethodCall(method, args), r);
        return r;
    }

    private Reply run(String method, Object args) throws Exception {
        Reply r = call(method, args);
        ((ExecutorService) activity.photos.executor).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    // One folder per image, scanned at once: ids follow the calls.
    private File photo(String name, int width, int height, long time) throws Exception {
        File file = new File(tmp.newFolder(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .compress(name.endsWith(".png") ? PNG : JPEG, 90, out);
        }
        // The modification time set here is what the day query is expected to report as taken.
        file.setLastModified(time);
        store.scan(file.getParentFile());
        return file;
    }
}
