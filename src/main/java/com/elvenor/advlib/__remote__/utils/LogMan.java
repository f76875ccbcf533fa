/*
 * Thin static wrappers over android.util.Log: wqculog logs under one fixed tag at INFO or VERBOSE,
 * and d passes its tag and text straight through.
 */
package com.elvenor.advlib.__remote__.utils;

import android.util.Log;

public class LogMan {
    private static final String TAG = "wqculog";

    public static void wqculog(String msg) {
        wqculog(true, msg);
    }

    /** important 为 false 时以 verbose 级别输出，如整段物料 */
    public static void wqculog(boolean important, String msg) {
        // String.valueOf turns a null msg into the text "null", because Log.println does not
        // accept null.
        Log.println(important ? Log.INFO : Log.VERBOSE, TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
