/*
 * Runs MainActivity under Robolectric as a scripted host. main runs this class through JUnitCore,
 * passing an optional photo directory, and run reads standard input line by line, turning each
 * line into either a channel call with its own Reply or an @ action performed on the shadow
 * activity. Open calls wait in pending, and settle idles the main looper and prints each reply
 * once it is done, so an answer that depends on a later @ line is printed after that line.
 */
package com.yoshinn.paperkeep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import channels.MethodCall;
import mediastore.MediaStoreProvider;

/**
 * The host's part for a run without a phone: starts MainActivity under Robolectric, plays the Dart
 * side with one channel call a line from standard input ("channel method {json}") and prints each
 * reply; lines starting with @ do what the phone would (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        if (args.length > 0) {
            // The photo directory reaches run through a system property, since JUnitCore creates
            // the test instance itself.
            System.setProperty("paperkeep.photos", args[0]);
        }
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Failures print their traces to standard error; the exit status is 0 only when the run
        // passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Each entry holds the printed label "channel method" and its Reply, in the order the calls
     * were sent.
     */
    private final List<Object[]> pending = new ArrayList<>();

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String photos = System.getProperty("paperkeep.photos");
        if (photos != null) {
            media.scan(new File(photos));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // At most three parts, so JSON in the third part keeps its spaces, as in
            // paperkeep/photo_library day {"start": 1}.
            String[] parts = line.trim().split("\\s+", 3);
            // Blank lines and lines starting with # are skipped.
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            // Without JSON the call gets an empty map, never null.
            Map args = parts.length > 2 ? (Map) plain(new JSONObject(parts[2])) : new LinkedHashMap();
            Reply reply = null;
            if (parts[0].startsWith("@")) {
                phone(activity, parts[0], parts.length > 1 ? parts[1] : null, args);
            } else {
                reply = new Reply();
                pending.add(new Object[]{parts[0] + " " + parts[1], reply});
                activity.messenger.send(parts[0], new MethodCall(parts[1], args), reply);
            }
            // An @ line passes null, so settle waits for every open call instead of a single one.
            settle(reply);
        }
        // After input ends, waits up to another 2 s for calls still open before the provider is
        // shut down.
        settle(null);
        media.shutdown();
    }

    // Replies come on the main thread once the workers are done. A call line waits for its own
    // reply, any other line for all open ones; a reply that waits for an @ line is printed when
    // it comes.
    private void settle(Reply reply) throws InterruptedException {
        // Each settle waits at most 2 s; a reply still open then stays in pending and is printed
        // by a later settle.
        long until = System.currentTimeMillis() + 2000;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // Prints every finished call, not just the awaited one, in the order the calls were
            // sent.
            for (Iterator<Object[]> it = pending.iterator(); it.hasNext(); ) {
                Object[] call = it.next();
                if (((Reply) call[1]).done) {
                    System.out.println(call[0] + " -> " + call[1]);
                    it.remove();
                }
            }
        } while ((reply != null ? !reply.done : !pending.isEmpty()) && System.currentTimeMillis() < until);
    }

    private static void phone(Activity activity, String action, String path, Map args) {
        ShadowActivity shadow = shadowOf(activity);
        switch (action) {
            case "@grant":
            case "@deny": {
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                // Zero-filled, so @grant reports every requested permission as granted, while
                // @deny fills the array with -1.
                int[] grants = new int[request.requestedPermissions.length];
                if (action.equals("@grant")) {
                    // Also grants in the shadow application, so later permission checks agree with
                    // the reported result.
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    java.util.Arrays.fill(grants, -1);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
                return;
            }
            case "@pick":
            case "@cancel": {
                // Answers the next activity started for result: a path gives RESULT_OK with that
                // file's URI, and no path gives RESULT_CANCELED, so @pick without a path acts like
                // @cancel.
                Intent picker = shadow.getNextStartedActivityForResult().intent;
                shadow.receiveResult(picker, path != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        path != null ? new Intent().setData(Uri.fromFile(new File(path))) : null);
                return;
            }
            case "@video": {
                DataSource source = DataSource.toDataSource(path);
                String[] keys = {"duration", "width", "height", "rotation", "mime"};
                // Each code pairs with the key at the same index; only keys present in args are
                // added, as strings.
                int[] codes = {9, 18, 19, 24, 12};
                for (int i = 0; i < keys.length; i++) {
                    if (args.containsKey(keys[i])) {
                        ShadowMediaMetadataRetriever.addMetadata(source, codes[i], String.valueOf(args.get(keys[i])));
                    }
                }
                if (args.containsKey("frame")) {
                    // A frame needs width and height in args as well, since they size the blank
                    // bitmap.
                    Bitmap frame = Bitmap.createBitmap(((Number) args.get("width")).intValue(),
                            ((Number) args.get("height")).intValue(), Bitmap.Config.ARGB_8888);
                    // The frame time from args is multiplied by 1000 before it is registered.
                    ShadowMediaMetadataRetriever.addFrame(source, ((Number) args.get("frame")).longValue() * 1000, frame);
                }
                return;
            }
            case "@audio": {
                // mime, sampleRate, channels and durationUs must all be present in args.
                MediaFormat format = MediaFormat.createAudioFormat((String) args.get("mime"),
                        ((Number) args.get("sampleRate")).intValue(), ((Number) args.get("channels")).intValue());
                format.setLong(MediaFormat.KEY_DURATION, ((Number) args.get("durationUs")).longValue());
                Object samples = args.get("samples");
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format,
                        samples != null ? samples.toString().getBytes() : new byte[0]);
                return;
            }
            default:
                // An unknown action only prints a notice, and reading goes on.
                System.out.println(action + " -> unknown action");
        }
    }

    // JSON objects and arrays as the maps and lists a channel codec would give.
    private static Object plain(Object json) throws Exception {
        // Converts recursively, keeping the order that keys() yields in a LinkedHashMap.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
