/*
 * Fetches the ad for a special cash task slot and reports task completion to the ad service,
 * handing the results to a SpecialCashTaskView. Network work runs on the thread pool, and its
 * callbacks arrive on that pool thread. A stored ad is delivered at once on the caller's thread.
 * destroy clears the view so late results are dropped.
 */
package com.elvenor.advlib.__remote__.ui.incite.specialcashtask;

import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.UniBundle;
import com.elvenor.advlib.__remote__.utils.JSONPaser;
import com.elvenor.advlib.__remote__.utils.LogMan;
import com.elvenor.advlib.__remote__.utils.ThreadPool;
import com.elvenor.advlib.__remote__.utils.network.HttpJobMsg;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;

import org.json.JSONObject;

public class SpecialCashTaskPrensenter {
    /**
     * Volatile so that pool threads see the null written by destroy.
     */
    private volatile SpecialCashTaskView mView;

    public SpecialCashTaskPrensenter(SpecialCashTaskView view) {
        mView = view;
    }

    /** 栏位上次的广告优先复用（见 saveAdsData），unlimited 时总是请求服务端；失败回调 null */
    public void loadAds(String adslotId, boolean unlimited) {
        if (!unlimited) {
            // A slot with nothing stored gives null here, because UniBundle returns null and Gson
            // parses null input to null.
            AdsObject saved = JSONPaser.parseObject(UniBundle.getString("sp_incite_specialcashtask" + adslotId), AdsObject.class);
            if (saved != null) {
                saved.search_id = UniBundle.getString("sp_incite_specialcashtask_sid" + adslotId);
                mView.onAdLoaded(saved);
                return;
            }
        }
        ThreadPool.getInstance().execute(() -> {
            AdsObject adsObject = null;
            try {
                JSONObject response = new JSONObject(NetUtils.Request(new HttpJobMsg(CoreConstant.host() + "/ad?slot=" + adslotId, null)));
                adsObject = JSONPaser.parseObject(response.getJSONArray("ads").getString(0), AdsObject.class);
                // Falls back to the search_id at the top level of the response, which optString
                // turns into "" when it is absent.
                if (adsObject.search_id == null) {
                    adsObject.search_id = response.optString("search_id");
                }
            } catch (Exception e) {
                // Any failure, such as an empty ads array or a parse that yields null, leaves
                // adsObject null, and the view reads null as a load failure.
                LogMan.wqculog("sctask 广告请求失败:" + e);
            }
            // Read once into a local so that a destroy between the check and the call cannot cause
            // a null dereference.
            SpecialCashTaskView view = mView;
            if (view != null) {
                view.onAdLoaded(adsObject);
            }
        });
    }

    /** 上报任务完成，服务端的结果交给 showToastMsg */
    public void uploadTaskStatus(AdsObject adsObject, String atn, String source) {
        ThreadPool.getInstance().execute(() -> {
            try {
                // Gson leaves out the transient stash and listener, so the body is the ad's JSON
                // fields plus atn and source.
                JSONObject body = JSONPaser.toJSONObject(adsObject).put("atn", atn).put("source", source);
                JSONObject result = new JSONObject(NetUtils.Request(new HttpJobMsg(CoreConstant.host() + "/task", body.toString())));
                SpecialCashTaskView view = mView;
                if (view != null) {
                    // A missing code gives -1, which is not the completion value 0.
                    view.showToastMsg(result.optString("message"), result.optInt("code", -1));
                }
            } catch (Exception e) {
                LogMan.wqculog("sctask 任务上报失败:" + e);
            }
        });
    }

    public void destroy() {
        mView = null;
    }
}
