// Stand-in for Android's MediaStore (authority "media"): an SQLite table of the images of the
// folders it is given, answering queries of the images collection and opening their files.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER, date_added INTEGER,"
                + " width INTEGER, height INTEGER, _display_name TEXT, bucket_display_name TEXT, relative_path TEXT,"
                + " is_favorite INTEGER)");
        return true;
    }

    /** Adds a row for each image file of folder. */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        for (File file : files != null ? files : new File[0]) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            if (!file.isFile() || options.outWidth <= 0) {
                continue;
            }
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("datetaken", file.lastModified());
            row.put("date_added", file.lastModified() / 1000);
            row.put("width", options.outWidth);
            row.put("height", options.outHeight);
            row.put("_display_name", file.getName());
            row.put("bucket_display_name", folder.getName());
            // Here relative_path is always Pictures/<folder>/, wherever the folder really lies,
            // while MediaStore takes it from the file's real location.
            row.put("relative_path", "Pictures/" + folder.getName() + "/");
            row.put("is_favorite", 0);
            db.insert("images", null, row);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored and every query reads the images table, while MediaStore chooses the
        // table from the uri.
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = db.query("images", new String[]{"_data"}, "_id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every uri, while MediaStore answers with the item's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
