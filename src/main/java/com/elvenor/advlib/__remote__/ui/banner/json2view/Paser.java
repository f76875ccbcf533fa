/*
 * Builds an Android view tree from a JSON description by recursion. create instantiates each node
 * by type name and applies visibility, padding, background, click listener and text attributes,
 * and for a LinearLayout it builds and adds every child with its size and margin. Nodes with an id
 * are recorded for getViewById. Any error anywhere in the tree makes json2ViewWithRecode return
 * null, so a partly built tree never reaches the caller.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.utils.PixelUtils;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.helper.util.Background;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.DownloadBar2;
import com.elvenor.advlib.__remote__.utils.LogMan;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 由 json 视图生成 View：type 为 android.widget 下的类名或 DownloadBar2，尺寸单位 dp */
public class Paser {
    private final Context mContext;
    /**
     * Keys are the onClick names used in the JSON.
     */
    private final Map<String, View.OnClickListener> mListeners;
    /**
     * Filled during create and never cleared, so a reused instance keeps ids from earlier builds.
     */
    private final Map<String, View> mViews = new HashMap<>();

    public Paser(Context context, AdsObject adsObject, Map<String, View.OnClickListener> listeners) {
        mContext = context;
        mListeners = listeners;
    }

    /** json 有误时返回 null */
    public View json2ViewWithRecode(Pair<String, Boolean> json) {
        try {
            // A null pair fails on json.first, and a missing or malformed type, class or color
            // throws inside create; all of these end up in the catch below.
            return create(new JSONObject(json.first));
        } catch (Exception e) {
            LogMan.wqculog("json2view 失败:" + e);
            return null;
        }
    }

    public View getViewById(String id) {
        return mViews.get(id);
    }

    private View create(JSONObject json) throws Exception {
        String type = json.getString("type");
        View view = "DownloadBar2".equals(type) ? new DownloadBar2(mContext)
                : (View) Class.forName("android.widget." + type).getConstructor(Context.class).newInstance(mContext);
        String id = json.optString("id");
        if (!id.isEmpty()) {
            mViews.put(id, view);
            view.setTag(id);
        }
        // A missing key gives 0, which is View.VISIBLE.
        view.setVisibility(json.optInt("visibility"));
        int padding = dp(json.optInt("padding"));
        view.setPadding(padding, padding, padding, padding);
        if (json.has("background")) {
            view.setBackground(Background.build().color(Color.parseColor(json.getString("background")))
                    .radius(dp(json.optInt("radius"))).createBackground());
        }
        if (json.has("onClick")) {
            view.setOnClickListener(mListeners.get(json.getString("onClick")));
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(json.optString("text"));
            // Missing values default to a text size of 14 (sp) and vertically centred gravity.
            textView.setTextSize(json.optInt("textSize", 14));
            textView.setTextColor(Color.parseColor(json.optString("textColor", "#333333")));
            textView.setGravity(json.optInt("gravity", Gravity.CENTER_VERTICAL));
        }
        // A missing orientation gives 0, which is horizontal. Children are built depth first, and
        // each is added once its own subtree is complete.
        if (view instanceof LinearLayout) {
            ((LinearLayout) view).setOrientation(json.optInt("orientation"));
            JSONArray children = json.optJSONArray("children");
            for (int i = 0; children != null && i < children.length(); i++) {
                JSONObject child = children.getJSONObject(i);
                // Size and margin come from the child's own JSON because they are the layout
                // params it gets from its parent.
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(size(child, "width"), size(child, "height"));
                int margin = dp(child.optInt("margin"));
                params.setMargins(margin, margin, margin, margin);
                ((LinearLayout) view).addView(create(child), params);
            }
        }
        return view;
    }

    /** -1 占满，-2 自适应，其余为 dp */
    private int size(JSONObject json, String key) {
        int value = json.optInt(key, -2);
        // -1 and -2 pass through as MATCH_PARENT and WRAP_CONTENT, and a missing key gives -2. For
        // example, a width of 100 at density 2 becomes 200 px.
        return value < 0 ? value : dp(value);
    }

    private int dp(int value) {
        return PixelUtils.dp2px(mContext, value);
    }
}
