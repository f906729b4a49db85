package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * Stand-in for an OkGo request (OkGo is not served by any registry): sends one GET or POST through
 * okhttp3 and hands the reply to the callback on the main thread.
 */
public class Request {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String method;
    private final String url;

    public Request(String method, String url) {
        this.method = method;
        this.url = url;
    }

    /**
     * @param callback may be null: the request is sent and the reply dropped
     */
    public void execute(final StringCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url);
        if ("POST".equals(method)) {
            builder.post(RequestBody.create(null, new byte[0]));
        }
        // Only onSuccess or onError is ever called here, whereas OkGo's own requests also call
        // onStart before sending and onFinish after delivery.
        CLIENT.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(main, callback, false, null);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    deliver(main, callback, response.isSuccessful(), response.body().string());
                } catch (IOException e) {
                    deliver(main, callback, false, null);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void deliver(Handler main, final StringCallback callback, final boolean success,
                                final String body) {
        if (callback == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(new Response<>(body));
                } else {
                    callback.onError(new Response<>(body));
                }
            }
        });
    }
}
