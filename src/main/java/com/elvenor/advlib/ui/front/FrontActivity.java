/*
 * Hands the whole screen to a SpecialCashTaskActivityWrapper. onCreate builds and initialises the
 * wrapper; resume, stop and destroy reach it after the platform's own handling; key presses go to
 * the wrapper first.
 */
package com.elvenor.advlib.ui.front;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.elvenor.advlib.__remote__.ui.incite.specialcashtask.SpecialCashTaskActivityWrapper;

/** Android 启动的前台 Activity：建立特殊提现任务页面并转交生命周期 */
public class FrontActivity extends Activity {
    private RealActivityWrapper mWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before any setContentView, so it runs before init.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWrapper = new SpecialCashTaskActivityWrapper(this);
        mWrapper.init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWrapper.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mWrapper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWrapper.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the wrapper returns true, Activity's default handling is skipped, for example
        // finishing on back.
        return mWrapper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
