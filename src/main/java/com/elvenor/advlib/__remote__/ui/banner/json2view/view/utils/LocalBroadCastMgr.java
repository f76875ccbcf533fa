/*
 * Keeps a table from short action keys to full broadcast actions. It sends broadcasts restricted
 * by setPackage to the app's own package, so receivers in other apps do not get them.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class LocalBroadCastMgr {
    public static final HashMap<String, String> actionMap = new HashMap<>();

    static {
        actionMap.put("action_special_task", "com.elvenor.advlib.action.SPECIAL_TASK");
    }

    /** 广播只发给本应用 */
    public static void sendMessage(Context context, String action, Bundle bundle) {
        context.sendBroadcast(new Intent(action).putExtras(bundle).setPackage(context.getPackageName()));
    }
}
