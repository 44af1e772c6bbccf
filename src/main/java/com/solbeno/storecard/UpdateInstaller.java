/*
 * Asks the user to confirm an update, then downloads the package to a fixed cache file and hands
 * it to the system installer. start only shows the dialog. download fetches on a worker thread,
 * then returns to the UI thread to show either a failure toast or the install intent built from
 * ApkProvider.uriFor.
 */
package com.solbeno.storecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/** 升级：弹版本和说明，同意后后台下载 APK 到缓存，再经 ApkProvider 打开系统安装器。 */
public class UpdateInstaller {

    /**
     * Uses one fixed name, so each download overwrites the previous file.
     */
    public static File apkFile(Context ctx) { return new File(ctx.getCacheDir(), "update.apk"); }

    public static void start(Activity a, String ver, String url, String notes) {
        new AlertDialog.Builder(a)
                .setTitle("发现新版 v" + ver)
                .setMessage(notes != null && notes.length() > 0 ? notes : "点「升级」下载安装")
                .setPositiveButton("升级", (d, w) -> download(a, url))
                .setNegativeButton("以后再说", null)
                .show();
    }

    private static void download(Activity a, String url) {
        Toast.makeText(a, "正在下载新版…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(apkFile(a))) {
                // readAll loads the whole package into memory before anything is written to the
                // file.
                out.write(Api.readAll(new URL(url).openStream()));
            } catch (Exception e) {
                a.runOnUiThread(() -> Toast.makeText(a, "下载失败，稍后再试", Toast.LENGTH_LONG).show());
                return;
            }
            // The read-URI grant lets the installer open the content URI returned by ApkProvider.
            a.runOnUiThread(() -> a.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(ApkProvider.uriFor(a), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK)));
        }, "xc-upd-dl").start();
    }
}
