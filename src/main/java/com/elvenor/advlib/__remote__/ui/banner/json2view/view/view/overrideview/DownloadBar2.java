/*
 * Adds no behavior to DownloadBar; it lets Paser create the bar from the type name "DownloadBar2".
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview;

import android.content.Context;

import com.elvenor.advlib.__remote__.ui.elements.DownloadBar;

/** json 视图里 type 为 DownloadBar2 的下载条 */
public class DownloadBar2 extends DownloadBar {
    public DownloadBar2(Context context) {
        super(context);
    }
}
