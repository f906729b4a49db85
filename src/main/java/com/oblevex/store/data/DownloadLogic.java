/*
 * addQueue marks an app as waiting on the main thread, then a single-thread executor runs
 * download, so files arrive one after another in call order. The worker thread writes the file and
 * the shared DownloadStatus counters, and it hands every cart change and listener call back to the
 * main looper through post. This keeps each app's events in order: waiting, start, progress ticks,
 * then success or error. init must run before the first download, because the file path needs the
 * Context.
 */
package com.oblevex.store.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.oblevex.store.bean.DmBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the queued apps one at a time, keeps DownloadCart current and tells the listeners.
 * The listeners and the cart are touched on the main thread only.
 */
public class DownloadLogic {

    private static final DownloadLogic INSTANCE = new DownloadLogic();

    /**
     * One worker thread: a second addQueue waits until the first download ends, which gives the
     * order waiting 101, waiting 102, start 101, success 101, start 102.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Touched on the main thread only; setDownloadListener refuses duplicates.
     */
    private final List<DownloadListener> listeners = new ArrayList<>();
    private Context context;

    public static DownloadLogic getInstance() {
        return INSTANCE;
    }

    public interface DownloadListener {
        void onProgressListener(String appId);

        void onError(String appId);

        void onStart(String appId);

        void onWaiting(String appId);

        void onSuccess(String appId);
    }

    /**
     * Called once by the application.
     */
    public void init(Context context) {
        // Keeps the application Context, so this singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * @return where the app's file is saved, in the app's own files
     */
    public static String buildUrl(Context context, String appname) {
        return new File(context.getFilesDir(), appname + ".apk").getAbsolutePath();
    }

    public void setDownloadListener(DownloadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void revokeDownloadListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public void addQueue(final DmBean bean) {
        DownloadCart cart = DownloadCart.getInstance();
        // Set here, before the task is queued, so a row reads waiting at once, before the worker
        // starts.
        cart.setApkStatus(bean.appId, DownloadCart.STATUS_WAITING);
        final DownloadCart.DownloadStatus status = new DownloadCart.DownloadStatus(0, 0, 0, bean.iconUrl,
                bean.appName, bean.downUrl, bean.appId, bean.packageName, bean.versionCode, bean.repDc,
                bean.repDel, bean.method);
        cart.setApkCartDownloadStatus(bean.appId, status);
        tell(WAITING, bean.appId);
        queue.execute(new Runnable() {
            @Override
            public void run() {
                download(bean, status);
            }
        });
    }

    /**
     * Runs on the queue's thread.
     */
    private void download(final DmBean bean, final DownloadCart.DownloadStatus status) {
        post(new Runnable() {
            @Override
            public void run() {
                DownloadCart.getInstance().setApkStatus(bean.appId, DownloadCart.STATUS_DOWNLOADING);
                tell(START, bean.appId);
            }
        });
        File file = new File(buildUrl(context, bean.appName));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(bean.downUrl).openConnection();
            // Both streams close before the finally block disconnects; an IOException from
            // connecting, opening the file or reading lands in the catch below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // getContentLengthLong gives -1 when the length is unknown, which keeps progress
                // at 0 below.
                status.total = connection.getContentLengthLong();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    status.downloaded += read;
                    // Percent as a float: after 8192 of 204800 bytes, 100f * 8192 / 204800 = 4.0.
                    status.progress = status.total > 0 ? 100f * status.downloaded / status.total : 0;
                    // Posts one main-thread tick per chunk read, so the number of progress calls
                    // depends on chunk sizes.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            tell(PROGRESS, bean.appId);
                        }
                    });
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Removes a partly written file, so a later install cannot find it.
            file.delete();
            post(new Runnable() {
                @Override
                public void run() {
                    // Clearing both entries makes getApkStatus return null, so ApkUtils falls back
                    // to the installed state and the row can be downloaded again.
                    DownloadCart.getInstance().remove(bean.appId);
                    DownloadCart.getInstance().removeDownloadStatus(bean.appId);
                    tell(ERROR, bean.appId);
                }
            });
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                DownloadCart.getInstance().setApkStatus(bean.appId, DownloadCart.STATUS_DOWNLOADED);
                tell(SUCCESS, bean.appId);
                // The repDc URLs are sent once per finished download, with flagReplace 0, so no
                // touch position is put into them.
                ReportLogic.report(context, bean.method, bean.repDc, 0, null);
            }
        });
    }

    private static final int WAITING = 0, START = 1, PROGRESS = 2, SUCCESS = 3, ERROR = 4;

    /**
     * Tells every listener of one event; called on the main thread.
     */
    private void tell(final int event, final String appId) {
        // Iterates over a copy, so a listener can register or revoke itself during the call
        // without disturbing the loop.
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            switch (event) {
                case WAITING:
                    listener.onWaiting(appId);
                    break;
                case START:
                    listener.onStart(appId);
                    break;
                case PROGRESS:
                    listener.onProgressListener(appId);
                    break;
                case SUCCESS:
                    listener.onSuccess(appId);
                    break;
                // Any other event, ERROR included, goes to onError.
                default:
                    listener.onError(appId);
            }
        }
    }

    private void post(Runnable runnable) {
        // Each call makes a new Handler on the main looper, and runnables posted from the worker
        // still run in the order they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
