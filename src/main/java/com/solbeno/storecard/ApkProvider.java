/*
 * Serves one update APK to other apps through a fixed content URI. openFile opens the file that
 * UpdateInstaller.apkFile returns, read-only, and query describes it as a single row with a
 * display name and a size. The URI path, the mode argument and the query selection are ignored, so
 * every request resolves to the same file. Insert, delete and update change nothing and return
 * null or zero.
 */
package com.solbeno.storecard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** 把更新 APK 文件以 content:// 地址只读分享给系统安装器。 */
public class ApkProvider extends ContentProvider {
    /**
     * The Context argument is unused, so every call returns the same constant URI.
     */
    public static Uri uriFor(Context c) {
        return Uri.parse("content://com.solbeno.storecard.apk/update.apk");
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(UpdateInstaller.apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] sa, String order) {
        File f = UpdateInstaller.apkFile(getContext());
        // With no projection, both known columns are returned. Any other requested column name
        // gets null in the row.
        if (projection == null) projection = new String[]{"_display_name", "_size"};
        MatrixCursor c = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if ("_display_name".equals(projection[i])) row[i] = "xc-card.apk";
            else if ("_size".equals(projection[i])) row[i] = f.length();
        }
        c.addRow(row);
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] s2) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] s2) { return 0; }
}
