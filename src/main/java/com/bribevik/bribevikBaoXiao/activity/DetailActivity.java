/*
 * A WebViewActivity subclass whose hooks return a null URL and do nothing, and whose two-argument
 * onCreate logs its start and reads the name, price and detail extras.
 */
package com.bribevik.bribevikBaoXiao.activity;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

public class DetailActivity extends WebViewActivity {

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public void initViews() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        Log.i("DetailActivity==","onCreate");
        getIntent().getStringExtra("name");
        getIntent().getStringExtra("price");
        getIntent().getStringExtra("detail");


    }

    @Override
    public void onKeyboardVisibilityChanged(String visible) {

    }
}
