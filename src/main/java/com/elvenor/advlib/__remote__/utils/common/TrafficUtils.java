/*
 * Looks up the uid of an installed package and adds up the bytes the platform has counted as
 * received and sent for that uid.
 */
package com.elvenor.advlib.__remote__.utils.common;

import android.content.Context;
import android.net.TrafficStats;

public class TrafficUtils {
    /** 目标应用已用流量（收发字节之和），未安装时为 0 */
    public static long getTargetTrafficUsed(Context context, String pkg) {
        try {
            int uid = context.getPackageManager().getApplicationInfo(pkg, 0).uid;
            return TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
        } catch (Exception e) {
            // A NameNotFoundException for a package that is not installed, like any other failure,
            // ends here as 0.
            return 0;
        }
    }
}
