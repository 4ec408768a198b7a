/*
 * Drives the paperkeep/audio_media channel end to end under Robolectric. Each test writes a
 * one-byte file, registers shadow extractor tracks for its path, sends a MethodCall through the
 * activity's messenger and reads the Reply. A reply arrives only after the audio executor has run
 * the work and the main looper has been idled, which await does in that order. Expected strings
 * come from Reply.toString, so a change to its format changes these assertions.
 */
package com.yoshinn.paperkeep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import app.capture.CaptureTask;
import app.support.TaskRequest;
import app.support.TaskRunner;
import channels.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class AudioChannelTest {
    /**
     * Bytes of the audio track; extraction is expected to write them back unchanged.
     */
    private static final byte[] SAMPLES = {1, 2, 3, 4, 5, 6, 7};
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A file whose first track is video and whose second is the given audio format. */
    private String file(String name, MediaFormat audio) throws Exception {
        File f = new File(activity.getFilesDir(), name);
        // The one-byte write gives the path a real file, which the missing-path case lacks.
        Files.write(f.toPath(), new byte[] {0});
        DataSource source = DataSource.toDataSource(f.getPath());
        // The video track comes first, so the handler has to look past track 0 to find audio.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 64, 48), new byte[] {9, 9});
        if (audio != null) {
            ShadowMediaExtractor.addTrack(source, audio, SAMPLES);
        }
        return f.getPath();
    }

    private static MediaFormat aac() {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // 1_500_000 microseconds comes back as durationMs=1500.
        format.setLong(MediaFormat.KEY_DURATION, 1_500_000L);
        return format;
    }

    private Reply await(Reply r) throws Exception {
        // An empty task queued behind the work finishes after it only if the executor runs tasks
        // in submission order; idling then delivers the posted reply.
        activity.audio.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(r.done);
        return r;
    }

    private Reply call(String method, String path) throws Exception {
        Reply r = new Reply();
        activity.messenger.send("paperkeep/audio_media", new MethodCall(method, Map.of("path", path)), r);
        return await(r);
    }

    @Test
    public void inspectAudio() throws Exception {
        String path = file("a.mp4", aac());
        String expected = "ok {durationMs=1500, sampleRate=44100, channels=2, mime=audio/mp4a-latm}";
        assertEquals(expected, call("inspectAudio", path).toString());

        Reply queued = new Reply();
        TaskRequest request = new TaskRequest(path, new MethodCall("inspectAudio", null), queued);
        // Running the CaptureTask directly on the request must give the same reply as the channel
        // path.
        new CaptureTask(new TaskRunner(), request, activity.audio.executor, activity.audio, 99).run();
        assertEquals(expected, await(queued).toString());
    }

    @Test
    public void extractAudio() throws Exception {
        Map value = (Map) call("extractAudio", file("a.mp4", aac())).value;
        File out = new File((String) value.get("path"));
        // Output goes to the cache directory under an .m4a name, and bytes is reported as a long.
        assertEquals(activity.getCacheDir(), out.getParentFile());
        assertTrue(out.getName().endsWith(".m4a"));
        assertArrayEquals(SAMPLES, Files.readAllBytes(out.toPath()));
        assertEquals((long) SAMPLES.length, value.get("bytes"));
        assertEquals(44100, value.get("sampleRate"));
    }

    @Test
    public void errors() throws Exception {
        String path = file("a.mp4", aac());
        assertEquals("not implemented", call("trimAudio", path).toString());
        assertEquals("INVALID_FILE", call("inspectAudio", path + ".missing").code);
        assertEquals("NO_AUDIO", call("inspectAudio", file("v.mp4", null)).code);
        MediaFormat noDuration = MediaFormat.createAudioFormat("audio/opus", 48000, 1);
        // An opus format with no duration is rejected by extractAudio with UNSUPPORTED_AUDIO.
        assertEquals("UNSUPPORTED_AUDIO", call("extractAudio", file("b.mp4", noDuration)).code);
    }
}
