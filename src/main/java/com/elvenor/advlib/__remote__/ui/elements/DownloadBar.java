/*
 * A centred TextView that shows download state through UpdateProgress.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadEntity;

public class DownloadBar extends TextView {
    public DownloadBar(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    /** 下载完成（64206）显示安装，其余显示进度 */
    public void UpdateProgress(int status, int progress) {
        // Every status other than finished, failed included, shows the percentage; for example,
        // status 1 with progress 40 shows "40%".
        setText(status == DownloadEntity.STATUS_FINISHED ? "安装" : progress + "%");
    }
}
