/*
 * Holds the host package name, which is read once when the class loads, and the ad service base
 * address, which is read again on every call.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import com.elvenor.advlib.__remote__.core.proto.utils.ContextUtils;

public class CoreConstant {
    /** 宿主包名 */
    public static String PKGID = ContextUtils.getAppContext().getPackageName();

    /** 广告服务地址，系统属性 advlib.host 可改 */
    public static String host() {
        return System.getProperty("advlib.host", "http://localhost:8790");
    }
}
