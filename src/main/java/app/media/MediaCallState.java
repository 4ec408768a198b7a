/*
 * Serves the audio method channel. The constructor installs a MediaDispatcher as the channel's
 * handler. probeAudio opens a file path or content URI, finds the first audio track and reports
 * its duration, sample rate, channel count and MIME type. With extract set, it also copies that
 * track's encoded samples unchanged into a new MPEG-4 file in the cache directory. executor has a
 * single thread, so probes queued on it never overlap, and handler posts replies to the main
 * looper.
 */
package app.media;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.photos.PhotoException;
import bridge.Messenger;
import channels.MethodChannel;
import com.yoshinn.paperkeep.MainActivity;

/**
 * State of the audio channel: probes run one at a time on the executor and reply on the main
 * thread through handler.
 */
public final class MediaCallState {
    public final Activity activity;
    public final MethodChannel channel;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public MediaCallState(MainActivity activity, Messenger messenger) {
        this.activity = activity;
        this.channel = new MethodChannel(messenger, "paperkeep/audio_media", 1);
        this.channel.setHandler(new MediaDispatcher(12, this));
    }

    /**
     * Reads the first audio track of path; with extract, also copies its samples into an .m4a file
     * in the cache folder and adds that file's path and size.
     */
    public Map probeAudio(String path, boolean extract) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (path.startsWith("content://")) {
                extractor.setDataSource(activity, Uri.parse(path), null);
            } else {
                extractor.setDataSource(path);
            }
            int track = -1;
            MediaFormat format = null;
            // The track < 0 condition stops the loop at the first audio track, so format is left
            // holding that track's format. With no audio track, the throw below is reached before
            // format is used.
            for (int i = 0; i < extractor.getTrackCount() && track < 0; i++) {
                format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i;
                }
            }
            if (track < 0) {
                // Thrown as a PhotoException; the outer finally still releases the extractor.
                throw new PhotoException("NO_AUDIO");
            }
            Map<String, Object> map = new LinkedHashMap<>();
            // KEY_DURATION is in microseconds, and integer division gives milliseconds: 3,500,400
            // becomes 3500.
            map.put("durationMs", format.getLong(MediaFormat.KEY_DURATION) / 1000);
            map.put("sampleRate", format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            map.put("channels", format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            map.put("mime", format.getString(MediaFormat.KEY_MIME));
            if (extract) {
                // createTempFile picks a unique audio_*.m4a name in the cache folder, so repeated
                // extractions never overwrite each other; nothing here deletes the file.
                File out = File.createTempFile("audio_", ".m4a", activity.getCacheDir());
                MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                try {
                    // The muxer track is added from the source format before start, because
                    // MediaMuxer accepts no new tracks once started.
                    int outTrack = muxer.addTrack(format);
                    muxer.start();
                    // Selecting the track makes readSampleData return only this track's samples.
                    extractor.selectTrack(track);
                    // One 1 << 20 byte (1 MiB) buffer is reused for every sample.
                    ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    while (true) {
                        // clear resets position and limit before each read, so the previous
                        // sample's bytes are overwritten.
                        buffer.clear();
                        int size = extractor.readSampleData(buffer, 0);
                        // readSampleData returns a negative size at the end of the stream, which
                        // ends the copy.
                        if (size < 0) {
                            break;
                        }
                        // Offset 0 and the read size describe the bytes now in buffer; the
                        // timestamp and flags are carried over, so samples are remuxed without
                        // re-encoding.
                        info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                        muxer.writeSampleData(outTrack, buffer, info);
                        extractor.advance();
                    }
                    // stop finishes the MP4 container. The finally releases the muxer even when a
                    // write throws, and stop is skipped in that case.
                    muxer.stop();
                } finally {
                    muxer.release();
                }
                map.put("path", out.getPath());
                // The length is read after the muxer is stopped and released, so it counts the
                // finished file.
                map.put("bytes", out.length());
            }
            return map;
        } finally {
            extractor.release();
        }
    }
}
