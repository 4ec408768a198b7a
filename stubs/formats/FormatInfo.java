// Stand-in for the player library's format of a text track: the charset of its text.
package formats;

public final class FormatInfo {
    public final String charset;

    public FormatInfo(String charset) {
        this.charset = charset;
    }
}
