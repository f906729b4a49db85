/*
 * Forwards straight to MoreListActivity and closes itself, passing on the DOWN_LIST string extra
 * when the launching intent has one. Without that extra, MoreListActivity is started with no
 * extras.
 */
package com.oblevex.store.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class ProviderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MoreListActivity.class);
        String down_list = getIntent().getStringExtra("DOWN_LIST");
        if (down_list != null) {
            Log.d("my_store", "down_list " + down_list);
            intent.putExtra("DOWN_LIST", down_list);
        }
        startActivity(intent);
        finish();
    }
}
