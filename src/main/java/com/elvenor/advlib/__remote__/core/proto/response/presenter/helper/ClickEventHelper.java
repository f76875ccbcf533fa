/*
 * Builds query parameters holding a view's on-screen position, such as "click_x=120&click_y=640",
 * to append to a click URL.
 */
package com.elvenor.advlib.__remote__.core.proto.response.presenter.helper;

import android.view.View;

public class ClickEventHelper {
    /** 点击事件参数：被点击 View 在屏幕上的位置，无 View 时为 "" */
    public static String getClickEvent(View view) {
        if (view == null) {
            return "";
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return "click_x=" + location[0] + "&click_y=" + location[1];
    }
}
