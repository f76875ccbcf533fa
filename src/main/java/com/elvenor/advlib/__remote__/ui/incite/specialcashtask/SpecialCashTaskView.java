/*
 * Callbacks through which the presenter returns an ad or a task result; SpecialCashTaskPrensenter
 * may call them from a pool thread.
 */
package com.elvenor.advlib.__remote__.ui.incite.specialcashtask;

import android.content.Context;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

public interface SpecialCashTaskView {
    Context getLifeContext();

    /** code 为 0 表示任务完成 */
    void showToastMsg(String message, int code);

    boolean isQTT();

    boolean isCaiDan();

    /** adsObject 为 null 表示加载失败 */
    void onAdLoaded(AdsObject adsObject);
}
