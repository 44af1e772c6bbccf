/*
 * Serves one staged image and one staged export file to other apps through content URIs, opening
 * whatever File the static stage methods last set. stage and stageFile overwrite their volatile
 * slot, so a URI handed out earlier resolves to the newest file of its kind. Each request is
 * routed by path alone, so the name inside a /file/ URI does not choose which file is served.
 */
package com.solbeno.storecard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** 分享用的 ContentProvider：以只读 Uri 暴露「最近一张」待分享的图，或最近一个导出文件（xlsx）。
 *  /file/<name> 路径走文件槽并返回 xlsx 的 mime，其余路径走图槽。 */
public class ShareProvider extends ContentProvider {
    // 图槽和文件槽分别保留；按 path 判定 openFile/getType/query 该走哪一槽。
    private static volatile File sImage;
    private static volatile File sFile;
    private static volatile String sFileName = "report.xlsx";

    public static Uri stage(File png) {
        sImage = png;
        // 固定路径：每次覆盖前一张
        return Uri.parse("content://com.solbeno.storecard.share/img.png");
    }

    /** 给导出的文件发一张 Uri；displayName 为空时用 report.xlsx。 */
    public static Uri stageFile(File xlsx, String displayName) {
        sFile = xlsx;
        // A null or empty name becomes report.xlsx. Uri.encode escapes the name for the path, so
        // "Q1 sales" becomes Q1%20sales.
        sFileName = (displayName == null || displayName.length() == 0) ? "report.xlsx" : displayName;
        // The name in the path is only for display and routing; openFile serves the current sFile
        // for any /file/ URI.
        return Uri.parse("content://com.solbeno.storecard.share/file/" + Uri.encode(sFileName));
    }

    /**
     * There is nothing to set up here; all state lives in the static fields filled by the stage
     * methods.
     */
    @Override public boolean onCreate() { return true; }
    // 接收方可经 query 取 _display_name / _size
    @Override public Cursor query(Uri u, String[] cols, String sel, String[] sa, String so) {
        // Exactly one row is returned even when nothing is staged; size then reads 0 while the
        // name is still given.
        boolean file = isFileUri(u);
        File holder = file ? sFile : sImage;
        String display = file ? sFileName : "xc_receipt.png";
        // A null projection means both openable columns; any other requested column comes back
        // null.
        String[] proj = cols != null ? cols :
                new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(proj, 1);
        Object[] row = new Object[proj.length];
        for (int i = 0; i < proj.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(proj[i])) row[i] = display;
            else if (OpenableColumns.SIZE.equals(proj[i])) row[i] = holder == null ? 0L : holder.length();
            else row[i] = null;
        }
        c.addRow(row);
        return c;
    }
    @Override public String getType(Uri u) {
        // /file/* 路径返回 xlsx 的 mime
        if (isFileUri(u)) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        return "image/png";
    }
    private boolean isFileUri(Uri u) {
        String p = u.getPath();
        return p != null && p.startsWith("/file/");
    }
    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        // 按 uri path 分流：/file/* 走文件槽，其余走图槽；一律只读打开。
        if (isFileUri(u)) {
            if (sFile == null) throw new FileNotFoundException("没有待打开的导出文件");
            return ParcelFileDescriptor.open(sFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        if (sImage == null) throw new FileNotFoundException("没有待分享的图");
        return ParcelFileDescriptor.open(sImage, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * Mutating calls change nothing: insert returns null, and delete and update report zero rows.
     */
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
