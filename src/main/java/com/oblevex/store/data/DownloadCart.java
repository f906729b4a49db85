/*
 * Two in-memory maps keyed by appid hold each app's queue state and its download record;
 * DownloadLogic writes them and ApkUtils reads the state to pick a row's label. The wash list
 * lives both in memory and in private preferences as one comma-joined string, so loadWash must run
 * before getWashCart can see a list saved in an earlier run.
 */
package com.oblevex.store.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.oblevex.store.bean.WashInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store knows of each app it downloads, and the saved list of packages to recover.
 * Used on the main thread only.
 */
public class DownloadCart {

    /**
     * The three cart states share one number space with the ApkUtils.getStatus results 0, 1 and 3,
     * so getStatus can return a cart state unchanged.
     */
    public static final int STATUS_DOWNLOADING = -1;
    public static final int STATUS_DOWNLOADED = 2;
    public static final int STATUS_WAITING = 4;

    private static final String PREFS = "store_wash";
    private static final String KEY_WASH = "wash_list";

    private static final DownloadCart INSTANCE = new DownloadCart();

    /**
     * Maps appid to one of the STATUS values; no entry means the cart knows nothing, and the
     * installed state decides instead.
     */
    private final Map<String, Integer> apkStatus = new HashMap<>();
    /**
     * Maps appid to the live download record, whose counters DownloadLogic updates while the file
     * arrives.
     */
    private final Map<String, DownloadStatus> downloadStatus = new HashMap<>();
    private WashInfo washInfo;

    public static DownloadCart getInstance() {
        return INSTANCE;
    }

    public static class DownloadStatus {
        public long downloaded;
        public long total;
        public float progress;
        public String icon;
        public String appname;
        public String url;
        public String appid;
        public String apk;
        public String versioncode;
        public List<String> rpt_dc;
        public List<String> rpt_dl;
        public String method;

        public DownloadStatus(long downloaded, long total, float progress, String icon, String appname,
                              String url, String appid, String apk, String versioncode,
                              List<String> rpt_dc, List<String> rpt_dl, String method) {
            this.downloaded = downloaded;
            this.total = total;
            this.progress = progress;
            this.icon = icon;
            this.appname = appname;
            this.url = url;
            this.appid = appid;
            this.apk = apk;
            this.versioncode = versioncode;
            this.rpt_dc = rpt_dc;
            this.rpt_dl = rpt_dl;
            this.method = method;
        }
    }

    public void setApkStatus(String appid, int status) {
        apkStatus.put(appid, status);
    }

    /**
     * @return the app's status, or null when the cart does not hold it
     */
    public Integer getApkStatus(String appid) {
        return apkStatus.get(appid);
    }

    /**
     * Drops only the state; the download record stays until removeDownloadStatus is called.
     */
    public void remove(String appid) {
        apkStatus.remove(appid);
    }

    public void setApkCartDownloadStatus(String appid, DownloadStatus status) {
        downloadStatus.put(appid, status);
    }

    public DownloadStatus getDownloadStatus(String appid) {
        return downloadStatus.get(appid);
    }

    public void removeDownloadStatus(String appid) {
        downloadStatus.remove(appid);
    }

    /**
     * Reads the saved wash list; called once by the application.
     */
    public void loadWash(Context context) {
        String saved = prefs(context).getString(KEY_WASH, null);
        // Cleared first, so a missing key leaves null rather than a list from an earlier load.
        washInfo = null;
        if (saved != null) {
            washInfo = new WashInfo();
            // For the saved text "a,b" this gives [a, b], held in a mutable ArrayList.
            washInfo.washList = new ArrayList<>(Arrays.asList(TextUtils.split(saved, ",")));
        }
    }

    /**
     * @return the packages to recover, or null when none are saved
     */
    public WashInfo getWashCart() {
        return washInfo;
    }

    public void setWashCart(Context context, List<String> washList) {
        washInfo = new WashInfo();
        washInfo.washList = new ArrayList<>(washList);
        // The in-memory copy is set before the asynchronous save, so a read right after this call
        // sees the new list even before it reaches storage.
        prefs(context).edit().putString(KEY_WASH, TextUtils.join(",", washList)).apply();
    }

    public void cleanWash(Context context) {
        washInfo = null;
        prefs(context).edit().remove(KEY_WASH).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
