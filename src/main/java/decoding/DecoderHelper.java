/*
 * ALLOCATOR_SOFTWARE keeps the pixels in CPU memory instead of letting the decoder pick a hardware
 * bitmap.
 */
package decoding;

import android.graphics.ImageDecoder;

/**
 * Decodes into software memory, so the bitmap can be compressed and recycled.
 */
public final class DecoderHelper {
    public static void configure(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
