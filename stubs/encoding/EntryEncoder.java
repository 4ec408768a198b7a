// Stand-in for the player library's entry encoder: the text in the format's charset.
package encoding;

import java.nio.charset.Charset;

import formats.FormatInfo;

public final class EntryEncoder {
    public static byte[] encode(String payload, FormatInfo format) {
        return payload.getBytes(Charset.forName(format.charset));
    }
}
