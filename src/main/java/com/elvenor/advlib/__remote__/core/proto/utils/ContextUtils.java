/*
 * Gets the running Application by reflection on ActivityThread; any failure in that lookup returns
 * null instead of throwing.
 */
package com.elvenor.advlib.__remote__.core.proto.utils;

import android.content.Context;

public class ContextUtils {
    /** 宿主的 Application，由 ActivityThread 反射取得，无需初始化 */
    public static Context getAppContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
