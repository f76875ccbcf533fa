/*
 * Models one ad as Gson maps it from the server's JSON. Its getters read through native_material
 * and return null or 0 when it is absent, and a per-request stash is kept out of serialization.
 * marshal turns the ad back into a JSONObject, and AsyncRcvReport sends a trace report whose query
 * comes from getTraceRcvBean.
 */
package com.elvenor.advlib.__remote__.core.proto.response;

import android.content.Context;

import com.elvenor.advlib.__remote__.framework.report.flow.ReportHelper;
import com.elvenor.advlib.__remote__.utils.JSONPaser;
import com.elvenor.advlib.core.IMultiAdObject;

import java.util.HashMap;

import org.json.JSONObject;

public class AdsObject implements IMultiAdObject {
    public int style_id;
    public int material_type;
    public NativeMaterial native_material;
    public String feature_id;
    public String search_id;
    /** 请求方带来的附加数据，不参与序列化 */
    private final transient HashMap<String, Object> stash = new HashMap<>();
    private transient ADStateListener stateListener;

    @SuppressWarnings("unchecked")
    public <T> T getStash(String key, T defaultValue) {
        Object value = stash.get(key);
        return value == null ? defaultValue : (T) value;
    }

    public void putStash(String key, Object value) {
        stash.put(key, value);
    }

    @Override
    public void setADStateListener(ADStateListener listener) {
        stateListener = listener;
    }

    public ADStateListener getAdStateListener() {
        return stateListener;
    }

    public String getAppName() {
        return native_material == null ? null : native_material.app_name;
    }

    public String getTitle() {
        return native_material == null ? null : native_material.title;
    }

    public int getInteractionType() {
        return native_material == null ? 0 : native_material.interaction_type;
    }

    public String getPackageName() {
        return native_material == null ? null : native_material.app_package;
    }

    public boolean isMarketDeepLink() {
        return native_material != null && native_material.deep_link != null
                && native_material.deep_link.startsWith("market://");
    }

    public String getClickUrl() {
        return native_material == null ? null : native_material.c_url;
    }

    /** 点击地址带上点击事件参数 */
    public String getClickUrl(String clickEvent) {
        String url = getClickUrl();
        if (url == null || clickEvent == null || clickEvent.isEmpty()) {
            return url;
        }
        // Example: url "a?x=1" with event "click_x=5&click_y=9" gives "a?x=1&click_x=5&click_y=9";
        // a url without "?" gets "?" as the separator instead.
        return url + (url.contains("?") ? "&" : "?") + clickEvent;
    }

    public String getSearchID() {
        return search_id;
    }

    public JSONObject marshal() throws Exception {
        // The transient stash and stateListener are left out, because Gson skips transient fields.
        return JSONPaser.toJSONObject(this);
    }

    public String getTraceRcvBean() {
        // Null parts print as "null"; for example, "sid=s1&fid=null&pkg=null" when feature_id and
        // native_material are missing.
        return "sid=" + search_id + "&fid=" + feature_id + "&pkg=" + getPackageName();
    }

    public void AsyncRcvReport(Context context, String op, String event) {
        ReportHelper.getInstance().trace(op, event, getTraceRcvBean(), "from=" + context.getPackageName());
    }
}
