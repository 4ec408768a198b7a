/*
 * Runs one photo-library request for PhotoLibraryHandler as a Kotlin Function0, reading arguments
 * from the MethodCall. Kind 0 pages through MediaStore images within a millisecond time window and
 * returns a map with a list of photo entries and a hasMore flag. Any other kind loads one image by
 * id and returns JPEG bytes of a downscaled copy, or the original bytes capped at 25 MiB when
 * original is true. Every throwable, checked ones included, leaves invoke unwrapped through
 * rethrow.
 */
package app.photos;

import channels.MethodCall;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public final class PhotoTask implements Function0 {
    public final int kind;
    public final MethodCall call;
    /**
     * Its activity field must hold the Activity whose content resolver is used.
     */
    public final PhotoLibraryHandler host;

    public PhotoTask(MethodCall call, PhotoLibraryHandler host, int kind) {
        this.kind = kind;
        this.call = call;
        this.host = host;
    }

    @Override
    public Object invoke() {
        try {
            switch (kind) {
                case 0: {
                    // start and end are required; a missing one throws NullPointerException and an
                    // empty window throws IllegalArgumentException.
                    long start = ((Number) Objects.requireNonNull(call.argument("start"))).longValue();
                    long end = ((Number) Objects.requireNonNull(call.argument("end"))).longValue();
                    if (end <= start) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    Integer offsetArg = (Integer) call.argument("offset");
                    // A missing or negative offset becomes 0, and the page size defaults to 100
                    // and is forced into 1 to 100, so a limit of 500 becomes 100 and 0 becomes 1.
                    int offset = Math.max(0, offsetArg != null ? offsetArg : 0);
                    Integer limitArg = (Integer) call.argument("limit");
                    int limit = RangesKt.coerceIn(limitArg != null ? limitArg : 100, 1, 100);

                    ArrayList photos = new ArrayList();
                    ContentResolver cr = ((Activity) host.activity).getContentResolver();
                    Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ArrayList projectionArrayList = CollectionsKt.arrayListOf(
                            new String[]{"_id", "datetaken", "date_added", "width", "height", "_display_name", "bucket_display_name"});
                    // relative_path is queried only on API 29 and above, and is_favorite only on
                    // API 30 and above; the reads below handle these columns being absent.
                    if (android.os.Build.VERSION.SDK_INT >= 29) {
                        projectionArrayList.add("relative_path");
                    }
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
                        projectionArrayList.add("is_favorite");
                    }
                    String[] projection = (String[]) projectionArrayList.toArray(new String[0]);
                    // Rows with no usable datetaken are matched on date_added instead, which is in
                    // seconds while the bounds are in milliseconds.
                    String selection =
                            "(datetaken >= ? AND datetaken < ?) OR (" +
                                    "(datetaken IS NULL OR datetaken <= 0) " +
                                    "AND date_added >= ? AND date_added < ?)";
                    String[] selectionArgs =
                            new String[]{
                                    String.valueOf(start),
                                    String.valueOf(end),
                                    String.valueOf(start / 1000),
                                    String.valueOf(end / 1000),
                            };
                    // Ordering by datetaken and then _id gives a stable order, so offset paging
                    // does not skip or repeat rows between calls.
                    Cursor cursor = cr.query(uri, projection, selection, selectionArgs, "datetaken ASC, _id ASC");
                    boolean hasMore = false;
                    if (cursor == null) {
                        throw new IllegalStateException("Photo query unavailable");
                    }
                    try {
                        if (offset > 0) {
                            // Moving to offset - 1 makes the first moveToNext land on row offset;
                            // an offset past the row count leaves an empty page.
                            cursor.moveToPosition(offset - 1);
                        }
                        while (cursor.moveToNext()) {
                            // One extra row is read past a full page to set hasMore; for example,
                            // with limit 100, a 101st row sets hasMore and is not added.
                            if (photos.size() == limit) {
                                hasMore = true;
                                break;
                            }
                            long takenRaw = cursor.getLong(cursor.getColumnIndexOrThrow("datetaken"));
                            // getColumnIndex returns -1 for a column that was not projected, and
                            // these text fields then stay empty rather than null.
                            int relPathIdx = cursor.getColumnIndex("relative_path");
                            String rel = "";
                            if (relPathIdx >= 0) {
                                String r = cursor.getString(relPathIdx);
                                if (r != null) {
                                    rel = r;
                                }
                            }
                            int bucketIdx = cursor.getColumnIndex("bucket_display_name");
                            String bucket = "";
                            if (bucketIdx >= 0) {
                                String b = cursor.getString(bucketIdx);
                                if (b != null) {
                                    bucket = b;
                                }
                            }
                            int nameIdx = cursor.getColumnIndex("_display_name");
                            String name = "";
                            if (nameIdx >= 0) {
                                String n = cursor.getString(nameIdx);
                                if (n != null) {
                                    name = n;
                                }
                            }
                            // The path, bucket and file name are joined and lowercased so that a
                            // keyword in any of them marks a screenshot.
                            String signal = (rel + "/" + bucket + "/" + name).toLowerCase(Locale.ROOT);
                            boolean screenshot = StringsKt.contains(signal, "screenshot", false)
                                    || StringsKt.contains(signal, "screen_shot", false)
                                    || StringsKt.contains(signal, "\u622a\u5c4f", false)
                                    || StringsKt.contains(signal, "\u622a\u56fe", false);
                            long idRaw = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                            String id = String.valueOf(idRaw);
                            // When datetaken is 0 or less, date_added in seconds is scaled to
                            // milliseconds, and estimatedDate reports that the fallback was used.
                            long taken = takenRaw > 0 ? takenRaw : cursor.getLong(cursor.getColumnIndexOrThrow("date_added")) * 1000;
                            long width = cursor.getLong(cursor.getColumnIndexOrThrow("width"));
                            long height = cursor.getLong(cursor.getColumnIndexOrThrow("height"));
                            boolean favorite =
                                    android.os.Build.VERSION.SDK_INT >= 30
                                            && cursor.getLong(cursor.getColumnIndexOrThrow("is_favorite")) != 0;

                            photos.add(
                                    MapsKt.mapOf(
                                            new Pair[]{
                                                    new Pair("id", id),
                                                    new Pair("taken", taken),
                                                    new Pair("width", width),
                                                    new Pair("height", height),
                                                    new Pair("estimatedDate", takenRaw <= 0),
                                                    new Pair("screenshot", screenshot),
                                                    new Pair("favorite", favorite),
                                            }));
                        }
                    } catch (Throwable e) {
                        // On failure closeFinally closes the cursor and keeps the original
                        // exception; on success the cursor is closed after the loop.
                        CloseableKt.closeFinally(cursor, e);
                        throw e;
                    }
                    cursor.close();
                    return MapsKt.mapOf(new Pair[]{new Pair("photos", photos), new Pair("hasMore", hasMore)});
                }
                default: {
                    Context context = (Activity) host.activity;
                    // The id arrives as a decimal string, and a non-numeric value throws
                    // NumberFormatException.
                    long id = Long.parseLong((String) Objects.requireNonNull(call.argument("id")));
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    byte[] bytes;
                    // Anything other than Boolean.TRUE, including a missing argument, takes the
                    // thumbnail path.
                    if (!Objects.equals(call.argument("original"), Boolean.TRUE)) {
                        Bitmap bitmap;
                        if (Build.VERSION.SDK_INT >= 28) {
                            // On API 28 and above, DownscaleListener sets the size during
                            // decoding.
                            bitmap = ImageDecoder.decodeBitmap(
                                    ImageDecoder.createSource(context.getContentResolver(), uri), new DownscaleListener());
                        } else {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The first pass reads only the bounds; each pass opens a fresh
                            // descriptor so it reads from the start of the file.
                            options.inJustDecodeBounds = true;
                            ParcelFileDescriptor boundsDescriptor =
                                    Objects.requireNonNull(context.getContentResolver().openFileDescriptor(uri, "r"));
                            try {
                                BitmapFactory.decodeFileDescriptor(boundsDescriptor.getFileDescriptor(), null, options);
                            } catch (Throwable e) {
                                CloseableKt.closeFinally(boundsDescriptor, e);
                                throw e;
                            }
                            boundsDescriptor.close();
                            options.inJustDecodeBounds = false;
                            // The sample size is the longer edge divided by 384 with integer
                            // division, at least 1; for example, 4000x3000 gives 10, and 700x500
                            // gives 1.
                            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 384);
                            ParcelFileDescriptor decodeDescriptor =
                                    Objects.requireNonNull(context.getContentResolver().openFileDescriptor(uri, "r"));
                            Bitmap decoded;
                            try {
                                decoded = BitmapFactory.decodeFileDescriptor(decodeDescriptor.getFileDescriptor(), null, options);
                            } catch (Throwable e) {
                                CloseableKt.closeFinally(decodeDescriptor, e);
                                throw e;
                            }
                            decodeDescriptor.close();
                            // A null result from the decode throws NullPointerException here.
                            Objects.requireNonNull(decoded);
                            ParcelFileDescriptor exifDescriptor =
                                    Objects.requireNonNull(context.getContentResolver().openFileDescriptor(uri, "r"));
                            int orientation;
                            try {
                                orientation = new ExifInterface(exifDescriptor.getFileDescriptor())
                                        .getAttributeInt("Orientation", 1);
                            } catch (Throwable e) {
                                CloseableKt.closeFinally(exifDescriptor, e);
                                throw e;
                            }
                            exifDescriptor.close();
                            // 按 EXIF 方向旋转或翻转
                            Matrix matrix = new Matrix();
                            switch (orientation) {
                                case 2:
                                    matrix.postScale(-1.0F, 1.0F);
                                    break;
                                case 3:
                                    matrix.postRotate(180.0F);
                                    break;
                                case 4:
                                    matrix.postScale(1.0F, -1.0F);
                                    break;
                                case 5:
                                    matrix.postRotate(90.0F);
                                    matrix.postScale(-1.0F, 1.0F);
                                    break;
                                case 6:
                                    matrix.postRotate(90.0F);
                                    break;
                                case 7:
                                    matrix.postRotate(270.0F);
                                    matrix.postScale(-1.0F, 1.0F);
                                    break;
                                case 8:
                                    matrix.postRotate(270.0F);
                                    break;
                                default:
                                    break;
                            }
                            // createBitmap can hand back the source itself when nothing changes,
                            // so decoded is recycled only when a new bitmap was made.
                            bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(),
                                    matrix, true);
                            if (bitmap != decoded) {
                                decoded.recycle();
                            }
                        }
                        try {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            try {
                                // The JPEG is written at quality 84, and the bitmap is recycled in
                                // the finally block even when compression fails.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 84, stream);
                                bytes = stream.toByteArray();
                            } catch (Throwable e) {
                                CloseableKt.closeFinally(stream, e);
                                throw e;
                            }
                            stream.close();
                        } finally {
                            bitmap.recycle();
                        }
                        return bytes;
                    }
                    InputStream input = Objects.requireNonNull(context.getContentResolver().openInputStream(uri));
                    try {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        // Reads in 64 KiB chunks until read returns a negative value at end of
                        // stream.
                        byte[] buffer = new byte[65536];
                        while (true) {
                            int read = input.read(buffer);
                            if (read < 0) {
                                bytes = output.toByteArray();
                                break;
                            }
                            // The cap is 26214400 bytes (25 MiB) and is checked before each write;
                            // for example, with 26200000 bytes held, another 65536 would exceed
                            // it, so TOO_LARGE is thrown and nothing past the cap is buffered.
                            if (output.size() + read > 26214400) {
                                throw new IllegalArgumentException("TOO_LARGE");
                            }
                            output.write(buffer, 0, read);
                        }
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(input, e);
                        throw e;
                    }
                    input.close();
                    return bytes;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // 以非受检方式重新抛出原异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the original throwable propagates as is and
        // the returned RuntimeException is never actually produced.
        throw (T) thrown;
    }
}
