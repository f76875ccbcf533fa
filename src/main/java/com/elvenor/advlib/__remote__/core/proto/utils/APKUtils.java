/*
 * Decides whether the ad's app counts as installed through this library's own download.
 * DownloadMan must report a finished apk for the ad, and the package manager must know the
 * package.
 */
package com.elvenor.advlib.__remote__.core.proto.utils;

import android.content.Context;
import android.util.Pair;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadEntity;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadMan;

import java.io.File;

public class APKUtils {
    /** 广告的应用已安装，且安装包由 DownloadMan 下载完成 */
    public static boolean checkIsInstallFromQTT(Context context, AdsObject adsObject) {
        if (context == null || adsObject == null) {
            return false;
        }
        Pair<File, DownloadEntity> apk = DownloadMan.getDownloadapkFile(context, adsObject);
        if (apk == null || apk.second.status != DownloadEntity.STATUS_FINISHED) {
            return false;
        }
        try {
            // getPackageInfo throws when the package is not installed, and the catch turns that
            // into false.
            context.getPackageManager().getPackageInfo(adsObject.getPackageName(), 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
