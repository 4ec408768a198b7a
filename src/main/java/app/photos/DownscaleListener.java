/*
 * Shrinks large images as their header is read, so the longer edge comes out at about 384 pixels
 * with the aspect ratio kept, and then passes every decoder, resized or not, to
 * DecoderHelper.configure.
 */
package app.photos;

import decoding.DecoderHelper;

/**
 * 按长边约 384px 缩小解码。
 */
public final class DownscaleListener implements android.graphics.ImageDecoder.OnHeaderDecodedListener {
    @Override
    public void onHeaderDecoded(
            android.graphics.ImageDecoder decoder,
            android.graphics.ImageDecoder.ImageInfo info,
            android.graphics.ImageDecoder.Source source) {
        int maxEdge = 384;
        // The ratio is the longer edge over 384; for example, 4000x3000 gives about 10.42, and the
        // target becomes 384x288 after truncation.
        double ratio = Math.max(info.getSize().getWidth(), info.getSize().getHeight()) / (double) maxEdge;
        // Images whose longer edge is already 384 or less keep their size, so this only ever
        // scales down.
        if (ratio > 1.0) {
            decoder.setTargetSize(
                    Math.max(1, (int) (info.getSize().getWidth() / ratio)),
                    Math.max(1, (int) (info.getSize().getHeight() / ratio)));
        }
        DecoderHelper.configure(decoder);
    }
}
