/*
 * Both list calls build a GET URL from the server address, a path and the open mode. They then
 * share one reply handler, which turns the JSON into a StoreListInfo and reports an error, an
 * empty list or a list through the Callback.
 */
package com.oblevex.store.data;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.oblevex.store.R;
import com.oblevex.store.bean.OpenMode;
import com.oblevex.store.bean.StoreDetailInfo;
import com.oblevex.store.bean.StoreListInfo;
import com.oblevex.store.bean.WashInfo;

/**
 * Asks the store server (R.string.store_server) for its lists.
 */
public class StoreApi {

    private static final StoreApi INSTANCE = new StoreApi();

    /**
     * One Gson instance, shared by all replies of this singleton.
     */
    private final Gson gson = new Gson();

    public static StoreApi getInstance() {
        return INSTANCE;
    }

    /**
     * Called on the main thread. error is true when the server could not be reached or its reply
     * could not be read; listInfo is null when the list is empty.
     */
    public interface Callback {
        void onResultListener(boolean error, StoreListInfo listInfo, StoreDetailInfo detailInfo);
    }

    public void getApkList(Context context, OpenMode.ADS ads, Callback callback) {
        request(buildUri(context, "list", ads), callback);
    }

    public void washApkList(Context context, OpenMode.ADS ads, WashInfo washInfo, Callback callback) {
        // washInfo and its washList must be non-null; the packages go comma-joined in one apks
        // parameter.
        request(buildUri(context, "wash", ads).buildUpon()
                .appendQueryParameter("apks", TextUtils.join(",", washInfo.washList)).build(), callback);
    }

    private Uri buildUri(Context context, String path, OpenMode.ADS ads) {
        // With mode "_self" and space 5 this yields <server>/list?mode=_self&space=5; a space of 0
        // is sent as 0.
        return Uri.parse(context.getString(R.string.store_server)).buildUpon().appendPath(path)
                .appendQueryParameter("mode", ads.openMode)
                .appendQueryParameter("space", String.valueOf(ads.space)).build();
    }

    private void request(Uri uri, final Callback callback) {
        OkGo.get(uri.toString()).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                StoreListInfo info;
                try {
                    info = gson.fromJson(response.body(), StoreListInfo.class);
                } catch (JsonParseException e) {
                    // Unreadable JSON is treated like a null result: both end as an error.
                    info = null;
                }
                if (info == null) {
                    callback.onResultListener(true, null, null);
                } else {
                    // A reply that parses but has no rows is not an error: error is false and
                    // listInfo is null.
                    boolean empty = info.list == null || info.list.isEmpty();
                    callback.onResultListener(false, empty ? null : info, null);
                }
            }

            @Override
            public void onError(Response<String> response) {
                // A failed request gives the same callback values as an unreadable reply, so
                // callers cannot tell the two apart.
                callback.onResultListener(true, null, null);
            }
        });
    }
}
