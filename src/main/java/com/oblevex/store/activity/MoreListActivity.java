/*
 * Never shows a screen of its own: it only routes the launch to another activity and finishes in
 * the same onCreate.
 */
package com.oblevex.store.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.oblevex.store.data.DownloadCart;

import java.util.Arrays;

/**
 * With DOWN_LIST (package names, comma separated) it saves them as the wash list and opens the
 * recover centre; without it, the essential list from outside. Then it closes.
 */
public class MoreListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String downList = getIntent().getStringExtra("DOWN_LIST");
        if (downList != null) {
            // For "a,b" the split gives [a, b]; setWashCart copies that fixed-size list and saves
            // it before the recover centre is started and reads it.
            DownloadCart.getInstance().setWashCart(this, Arrays.asList(downList.split(",")));
            RecoverAppActivity.start(this);
        } else {
            EssentialAppActivity.startForOnePot(this);
        }
        finish();
    }
}
