/*
 * Turns the cart state and the package manager's view of an app into one status number for a row's
 * label. Files and launches go to the system through intents started with NEW_TASK, because the
 * Context may be the application.
 */
package com.oblevex.store.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.oblevex.store.data.DownloadCart;

import java.io.File;

public class ApkUtils {

    /**
     * getUriForFile throws when no provider with this authority is declared.
     */
    private static final String FILE_AUTHORITY = "com.oblevex.store.fileprovider";

    /**
     * @return -1 downloading or 4 waiting while the cart holds the app; else 3 when the package is
     * installed at versioncode or newer, 2 when its file is downloaded, 1 when an older version is
     * installed, 0 to download
     */
    public static int getStatus(Context context, String appid, String apk, int versioncode) {
        Integer cart = DownloadCart.getInstance().getApkStatus(appid);
        // Queue states win over everything, so an installed app that is being downloaded still
        // reads -1 or 4.
        if (cart != null && (cart == DownloadCart.STATUS_DOWNLOADING || cart == DownloadCart.STATUS_WAITING)) {
            return cart;
        }
        PackageInfo installed = getInstalled(context, apk);
        // An installed version 231 meets a versioncode of 231, giving 3; a versioncode of 232
        // falls through.
        if (installed != null && installed.versionCode >= versioncode) {
            return 3;
        }
        // Reached only when the app is missing or older: a downloaded file for 232 while 231 is
        // installed gives 2.
        if (cart != null && cart == DownloadCart.STATUS_DOWNLOADED) {
            return 2;
        }
        // An older install asks for an update (1); nothing installed asks for a download (0).
        return installed != null ? 1 : 0;
    }

    /**
     * @return 0 when the package is not installed or older than versionCode, else 1
     */
    public static int checkNeedDownload(Context context, String pkg, int versionCode) {
        PackageInfo installed = getInstalled(context, pkg);
        // A versionCode of 0 with any install gives 1; a missing package always gives 0.
        return installed == null || installed.versionCode < versionCode ? 0 : 1;
    }

    /**
     * Hands the file to the system installer.
     *
     * @return false when the file is missing
     */
    public static boolean tryInstall(Context context, File file) {
        if (!file.exists()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, FILE_AUTHORITY, file),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK is required when
        // starting from a non-activity Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
        return true;
    }

    public static void startApp(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // A package without a launcher activity gets no intent, and nothing is started.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private static PackageInfo getInstalled(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
