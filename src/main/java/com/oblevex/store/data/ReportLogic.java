/*
 * Sends each URL of a list as its own request with the list's method. The list form only fills in
 * the touch position, then hands every URL to the single-URL form.
 */
package com.oblevex.store.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.Request;
import com.oblevex.store.bean.ClickInfo;

import java.util.List;

/**
 * Sends the report URLs of a store list.
 */
public class ReportLogic {

    /**
     * Placeholders in a click report URL that take the touch position when flag_replace is 1.
     */
    private static final String X = "__X__";
    private static final String Y = "__Y__";

    /**
     * Sends each URL, replies dropped. A null list sends nothing.
     */
    public static void report(Context context, String method, List<String> urls, int flagReplace,
                              ClickInfo clickInfo) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            // Needs both the flag and a position; with flag 0 or a null position the placeholders
            // are sent as they stand.
            if (flagReplace == 1 && clickInfo != null) {
                // For x=12 and y=7, ...?x=__X__&y=__Y__ becomes ...?x=12&y=7.
                url = url.replace(X, String.valueOf(clickInfo.x)).replace(Y, String.valueOf(clickInfo.y));
            }
            report(context, method, url, false, 0, null);
        }
    }

    /**
     * Sends one URL with the list's method (GET unless "POST"), now or, when delayed, after
     * delayMillis; the reply goes to the callback, which may be null.
     */
    public static void report(Context context, String method, String url, boolean delayed,
                              long delayMillis, final StringCallback callback) {
        // Any method other than POST, in any letter case, and null as well, becomes GET.
        final Request request = "POST".equalsIgnoreCase(method) ? OkGo.post(url) : OkGo.get(url);
        if (!delayed) {
            request.execute(callback);
            return;
        }
        // The delayed form waits on the main looper: the request is built now but sent only when
        // the looper reaches it, after delayMillis.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                request.execute(callback);
            }
        }, delayMillis);
    }
}
