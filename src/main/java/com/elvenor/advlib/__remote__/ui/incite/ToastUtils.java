/*
 * Shows a short toast; it needs a thread with a Looper, normally the main thread.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void showShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
