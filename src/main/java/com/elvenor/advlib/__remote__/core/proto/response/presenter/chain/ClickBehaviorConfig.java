/*
 * Handles a click on a special-task download button. A Builder collects the ad, activity, button
 * and apk URL, and doClick then opens, installs or downloads the ad's app. Download progress comes
 * through DownloadMan's main-thread callback and is written onto the button, and a finished
 * download goes straight to the system package installer. addAdsObject and addSpecialTaskDownLoad
 * must both be called before doClick, which reads their fields without null checks.
 */
package com.elvenor.advlib.__remote__.core.proto.response.presenter.chain;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadEntity;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadMan;
import com.elvenor.advlib.__remote__.utils.LogMan;

import java.io.File;

public class ClickBehaviorConfig {
    private final Builder mBuilder;

    private ClickBehaviorConfig(Builder builder) {
        mBuilder = builder;
    }

    public static class Builder {
        private AdsObject adsObject;
        private Activity activity;
        private TextView button;
        private String url;
        /**
         * Used only in the log line of doClick.
         */
        private boolean isRealClick;

        public Builder addAdsObject(AdsObject adsObject) {
            this.adsObject = adsObject;
            return this;
        }

        /** 特殊任务的下载：进度显示在 button 上 */
        public Builder addSpecialTaskDownLoad(Activity activity, TextView button, String url, boolean isRealClick) {
            this.activity = activity;
            this.button = button;
            this.url = url;
            this.isRealClick = isRealClick;
            return this;
        }

        public ClickBehaviorConfig build() {
            return new ClickBehaviorConfig(this);
        }
    }

    /** 已安装则打开，已下载则安装，下载中不重复，否则开始下载 */
    public void doClick(View view) {
        Builder b = mBuilder;
        LogMan.wqculog("点击下载:" + b.adsObject.getPackageName() + ",真实点击:" + b.isRealClick);
        // A non-null launch intent means the package is installed with a launchable activity, so
        // opening the app wins over installing or downloading.
        Intent launch = b.activity.getPackageManager().getLaunchIntentForPackage(b.adsObject.getPackageName());
        if (launch != null) {
            b.activity.startActivity(launch);
            return;
        }
        Pair<File, DownloadEntity> apk = DownloadMan.getDownloadapkFile(b.activity, b.adsObject);
        // A pair that is still downloading matches neither branch, so a repeat click during a
        // download does nothing. A failed download has already been removed from DownloadMan's
        // map, so it gives null here and starts a fresh download.
        if (apk != null && apk.second.status == DownloadEntity.STATUS_FINISHED) {
            install(apk.first);
        } else if (apk == null) {
            DownloadMan.download(b.activity, b.adsObject, b.url, entity -> {
                if (entity.status == DownloadEntity.STATUS_FINISHED) {
                    b.button.setText("立即安装");
                    // Looked up again because the pair fetched before the download was null; by
                    // now the map entry reads finished.
                    install(DownloadMan.getDownloadapkFile(b.activity, b.adsObject).first);
                } else {
                    b.button.setText(entity.status == DownloadEntity.STATUS_FAILED ? "下载失败，点击重试" : "下载中 " + entity.progress + "%");
                }
            });
        }
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mBuilder.activity.startActivity(intent);
    }
}
