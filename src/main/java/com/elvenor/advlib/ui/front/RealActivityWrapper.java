/*
 * FrontActivity passes itself in, calls init once after creation, and then forwards lifecycle and
 * key callbacks; every one of them does nothing here until a subclass overrides it.
 */
package com.elvenor.advlib.ui.front;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/** 前台 Activity 把生命周期交给它，子类实现具体页面 */
public class RealActivityWrapper {
    protected Activity mActivity;
    protected Intent mIntent;
    protected AdsObject mAdsObject;

    public RealActivityWrapper(Activity activity) {
        mActivity = activity;
    }

    /**
     * A subclass that overrides init needs to call this version, or mIntent stays null.
     */
    public void init() {
        mIntent = mActivity.getIntent();
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /** 返回 true 表示已处理 */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
