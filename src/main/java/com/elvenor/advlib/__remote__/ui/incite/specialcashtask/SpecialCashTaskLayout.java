/*
 * Hosts the special cash task page. updateUI builds the layout from the bundled "specialcashtask"
 * JSON and fills its text views from the TipBean and the ad. onResume then sets the button and tip
 * from the app's install and download state. setTipBean and setSceneValue must be called before
 * updateUI. onStop logs leaving the page, and after onDestroy the stored views are cleared, so a
 * later onResume returns at once.
 */
package com.elvenor.advlib.__remote__.ui.incite.specialcashtask;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.utils.APKUtils;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadEntity;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadMan;
import com.elvenor.advlib.__remote__.ui.banner.json2view.Paser;
import com.elvenor.advlib.__remote__.ui.banner.json2view.cache.JsonCache;

import java.io.File;
import java.util.Map;

/** 特殊提现任务页面，由 json 视图 specialcashtask 生成 */
public class SpecialCashTaskLayout extends RelativeLayout {
    private String mSceneValue;
    private TipBean mTipBean;
    private AdsObject mAdsObject;
    private TextView mBtn;
    private TextView mTip;

    public SpecialCashTaskLayout(Context context) {
        super(context);
    }

    public void setSceneValue(String sceneValue) {
        mSceneValue = sceneValue;
    }

    public void setTipBean(TipBean tipBean) {
        mTipBean = tipBean;
    }

    public void updateUI(AdsObject adsObject, Map<String, OnClickListener> listenerMap) {
        mAdsObject = adsObject;
        Paser paser = new Paser(getContext(), adsObject, listenerMap);
        // The JSON must provide TextView-based views with the ids active, title, app, desc, btn
        // and tip, because the casts and calls below have no null checks.
        View view = paser.json2ViewWithRecode(JsonCache.hasLocalJsonWithRecode("specialcashtask"));
        // Old views are removed first, so calling updateUI again replaces the tree instead of
        // stacking a second one.
        removeAllViews();
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ((TextView) paser.getViewById("active")).setText(mTipBean.getActive_name());
        ((TextView) paser.getViewById("title")).setText(mTipBean.getTitle_tip());
        ((TextView) paser.getViewById("app")).setText(adsObject.getAppName());
        ((TextView) paser.getViewById("desc")).setText(adsObject.getTitle());
        mBtn = (TextView) paser.getViewById("btn");
        mTip = (TextView) paser.getViewById("tip");
        WqculogUtil.logEvent(adsObject, "展示", "场景", mSceneValue);
        // Sets the initial button state right after the build instead of waiting for the host's
        // next resume.
        onResume();
    }

    /** 按安装、下载状态刷新按钮与提示，下载中不变 */
    public void onResume() {
        if (mBtn == null) {
            return;
        }
        // A pair that is still downloading matches no branch below, so the texts stay as they are.
        Pair<File, DownloadEntity> apk = DownloadMan.getDownloadapkFile(getContext(), mAdsObject);
        // Checked first because an installed app also has a finished apk, which would otherwise
        // show the install prompt.
        if (APKUtils.checkIsInstallFromQTT(getContext(), mAdsObject)) {
            mBtn.setText("打开App玩1分钟");
            mTip.setText(mTipBean.getPlay_tip());
        } else if (apk == null) {
            mBtn.setText("立即下载");
            mTip.setText(mTipBean.getDownload_tip());
        } else if (apk.second.status == DownloadEntity.STATUS_FINISHED) {
            mBtn.setText("立即安装");
            mTip.setText(mTipBean.getInstall_tip());
        }
    }

    public void onStop() {
        WqculogUtil.logEvent(mAdsObject, "离开页面", "场景", mSceneValue);
    }

    public void onDestroy() {
        removeAllViews();
        mBtn = null;
        mTip = null;
        mAdsObject = null;
    }

    public TextView getBtn() {
        return mBtn;
    }

    public TextView getTip() {
        return mTip;
    }
}
