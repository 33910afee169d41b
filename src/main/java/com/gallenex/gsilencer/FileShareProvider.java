/*
 * Serves one file, read-only, to other apps through the ContentProvider interface. Both openFile
 * and query go through file(), which builds a new File from the static directory and fileName on
 * every call, so those fields must be set before another app opens or queries the provider. A
 * subclass that overrides file() serves its own file with the same read and metadata behaviour.
 * Insert, update and delete change nothing.
 */
package com.gallenex.gsilencer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands out the file that MainActivity published in directory and fileName, read-only, under
 * content://com.gallenex.gsilencer.provider/<fileName>.
 */
public class FileShareProvider extends ContentProvider {

    /**
     * Static, so every provider instance and the code that publishes the file share one value,
     * which lasts only as long as the process.
     */
    public static File directory;
    public static String fileName;

    /**
     * The published file. FileShareProviderLogs answers its own.
     */
    File file() {
        return new File(directory, fileName);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri and mode are not used: the current file() is always opened read-only, and a
        // missing file throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = file();
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Always one row, whatever projection is asked for. File.length() is 0 for a missing file,
        // so query still answers where openFile would throw.
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
