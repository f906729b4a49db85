/*
 * Runs once per process before any activity, so the database helper, the saved wash list and the
 * downloader's Context exist before the screens use them.
 */
package com.oblevex.store;

import android.app.Application;

import com.oblevex.store.data.DownloadCart;
import com.oblevex.store.data.DownloadLogic;
import com.oblevex.store.sqlite.PublicDao;

/**
 * Sets up, once, what the store's static calls need a Context for.
 */
public class StoreApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PublicDao.init(this);
        DownloadCart.getInstance().loadWash(this);
        DownloadLogic.getInstance().init(this);
    }
}
