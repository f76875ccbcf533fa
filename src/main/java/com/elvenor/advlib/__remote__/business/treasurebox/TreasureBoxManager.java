/*
 * Serves and tracks "treasure box" task ads, keyed by a task key carried in the request's extra
 * bundle or in the ad object's stash. requestAd runs on a worker thread: it tries the in-memory
 * map and the TreasureBoxDao store through tryLoadMaterialFromCache, then a network request, then
 * a locally built default material, and records the result with cacheMaterial as a STATUS_DEFAULT
 * task. startTask later moves a cached task to STATUS_DOING and keeps its ad's listener.
 * finishTask marks it STATUS_FINISH, fires that listener and greys out the action button that
 * renderView registered. Status changes reach memory at once and reach the DAO on the thread pool.
 */
package com.elvenor.advlib.__remote__.business.treasurebox;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.response.NativeMaterial;
import com.elvenor.advlib.__remote__.core.proto.utils.ContextUtils;
import com.elvenor.advlib.__remote__.core.proto.utils.PixelUtils;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadEntity;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadMan;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.util.HandlerUtil;
import com.elvenor.advlib.__remote__.ui.banner.json2view.Paser;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.helper.util.Background;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview.DownloadBar2;
import com.elvenor.advlib.__remote__.ui.elements.DownloadBar;
import com.elvenor.advlib.__remote__.utils.JSONPaser;
import com.elvenor.advlib.__remote__.utils.LogMan;
import com.elvenor.advlib.__remote__.utils.ThreadPool;
import com.elvenor.advlib.__remote__.utils.network.HttpJobMsg;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;
import com.elvenor.advlib.core.AdRequestParam;
import com.elvenor.advlib.core.IMultiAdObject;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton, so every caller shares the same task, listener and button maps.
 */
public class TreasureBoxManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile TreasureBoxManager sManager;
    public static String PARAMS_TREASURE_TASK_KEY = "treasure_task_key";
    /** 忽略缓存数据，默认缓存数据 */
    public static String PARAMS_TREASURE_TASK_CACHE_IGNORE = "treasure_task_cache_ignore";
    /** 服务端维护，任务是否完成，true服务端认为用户已经完成，false用户未完成，默认false */
    public static String PARAMS_TREASURE_TASK_DONE = "treasure_task_done";


    /**
     * Task lifecycle: STATUS_DEFAULT means material is cached but the task is not started,
     * STATUS_DOING follows startTask, and STATUS_FINISH follows finishTask.
     */
    public static int STATUS_DEFAULT = -1;
    public static int STATUS_DOING = 1;
    public static int STATUS_FINISH = 2;
    private final TreasureBoxDao mTreasureDao;
    /**
     * Listener of the ad whose task was started, kept until finishTask removes and fires it.
     */
    private Map<String, IMultiAdObject.ADStateListener> mListenerMap;
    /**
     * In-memory copy of tasks by key; it takes precedence over the DAO and over the server's done
     * flag.
     */
    private Map<String, TreasureBoxDao.TreasureTask> mTreasureTaskMap;
    /** 修改按钮文案，用软引用持有按钮 */
    private Map<String, SoftReference<TextView>> mActionBtnMap;

    private TreasureBoxManager() {
        mTreasureDao = TreasureBoxDao.getInstance();
        // All three maps are synchronized because worker threads, the pool and the main thread all
        // touch them.
        mListenerMap = Collections.synchronizedMap(new HashMap<>());
        mTreasureTaskMap = Collections.synchronizedMap(new HashMap<>());
        mActionBtnMap = Collections.synchronizedMap(new HashMap<>());
    }

    public static TreasureBoxManager getInstance() {
        if (sManager == null) {
            synchronized (TreasureBoxManager.class) {
                if (sManager == null) {
                    sManager = new TreasureBoxManager();
                }
            }
        }
        return sManager;
    }

    /**
     * 同步请求广告
     * @param httpJobMsg
     * @return
     */
    @WorkerThread
    public String requestAd(HttpJobMsg httpJobMsg, final AdRequestParam param, long timeout) {
        // An empty key means the request is not a treasure task, so an empty string goes back and
        // no default material is built.
        String taskKey = getTaskKey(param);
        String material = "";
        if (TextUtils.isEmpty(taskKey) || taskKey.equals("adVideo")) {
            return material;
        }
        // Logs the key, the ignore-cache flag, the server done flag and the slot id read from the
        // request.
        LogMan.wqculog("请求宝箱任务：taskKey:" + taskKey
                + ",忽略缓存:" + isIgnoreCache(param)
                + ",是否已完成：" + isDoneFromServer(param)
                + ",栏位id:" + param.getAdslotID());
        try {
            // The load runs on the pool so the wait below can be bounded even if the network call
            // hangs.
            Future<String> task = ThreadPool.getInstance().submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // Cached content wins; the network is only asked when the cache step yields an
                    // empty string.
                    String content = tryLoadMaterialFromCache(param);
                    if (TextUtils.isEmpty(content)) {
                        LogMan.wqculog("宝箱任务：走请求网络");
                        content = NetUtils.Request(httpJobMsg);
                    }
                    return content;
                }
            });
            // 等待时间为超时时间减去 200ms
            material = task.get(timeout - 200, TimeUnit.MILLISECONDS);
        } catch (Exception exception) {
            // Timeouts, interruption and load failures all end here, leaving material empty for
            // the fallback below.
            exception.printStackTrace();
        }

        if (TextUtils.isEmpty(material)) {
            // Guarantees a non-empty answer for a treasure request even when both the cache and
            // the network give nothing.
            material = getDefaultMaterial(param);
        }

        //刷新缓存
        getInstance().cacheMaterial(param, material);
        return material;
    }


    /**
     * Answers from the in-memory task when there is one, otherwise from the done flag in the ad's
     * stash; a missing ad or key gives false.
     */
    public boolean isTaskDone(AdsObject adsObject) {
        boolean isDone = false;
        if (adsObject == null) {
            return isDone;
        }
        String taskKey = getTaskKey(adsObject);
        if (TextUtils.isEmpty(taskKey)) {
            return isDone;
        }

        TreasureBoxDao.TreasureTask task = mTreasureTaskMap.get(taskKey);
        if (task != null) {
            isDone = task.status == STATUS_FINISH;
        } else {
            isDone = isDoneFromServer(adsObject);
        }
        return isDone;
    }

    /**
     * Only a task already cached in memory and not yet finished is started; this registers the
     * listener that finishTask needs for its callback.
     */
    public void startTask(AdsObject adsObject) {
        if (adsObject == null) {
            return;
        }
        String taskKey = getTaskKey(adsObject);
        if (TextUtils.isEmpty(taskKey)) {
            return;
        }
        TreasureBoxDao.TreasureTask task = mTreasureTaskMap.get(taskKey);
        if (task == null || task.status == STATUS_FINISH) {
            return;
        }
        mListenerMap.put(taskKey, adsObject.getAdStateListener());
        // Must come after the listener is stored, because the status update also writes the task
        // to the DAO.
        updateTaskStatus(taskKey, STATUS_DOING);
        LogMan.wqculog("开始宝箱任务:" + taskKey + ",广告物料：");
        LogMan.wqculog(false, JSONPaser.toJSONString(adsObject));
    }

    /**
     * Marks the task finished whether or not it was started; the callback and button update only
     * happen when startTask registered a listener for this key.
     */
    public void finishTask(final AdsObject adsObject) {
        if (adsObject == null) {
            return;
        }
        String taskKey = getTaskKey(adsObject);
        if (TextUtils.isEmpty(taskKey)) {
            return;
        }
        updateTaskStatus(taskKey, STATUS_FINISH);
        IMultiAdObject.ADStateListener stateListener = mListenerMap.remove(taskKey);
        if (stateListener != null) {
            LogMan.wqculog("完成宝箱任务:" + taskKey);
            // Reports event 6 to the ad's listener on the calling thread, before the button update
            // is queued.
            stateListener.onAdEvent(6, null);
            // The button is changed on the main handler because finishTask may run off the UI
            // thread; a button already collected through its soft reference is skipped.
            HandlerUtil.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    SoftReference<TextView> actionBtnSoft = mActionBtnMap.get(taskKey);
                    if (actionBtnSoft != null && actionBtnSoft.get() != null) {
                        TextView actionBtn = actionBtnSoft.get();
                        updateActionBtnToFinish(actionBtn);
                    }
                }
            });
        }
    }

    @WorkerThread
    public String getDefaultMaterial(AdRequestParam param) {
        String result = "";
        try {
            LogMan.wqculog("宝箱任务,走默认物料:" + getTaskKey(param));
            JSONObject jo = new JSONObject();
            jo.put("success", true);
            JSONArray adsArray = new JSONArray();
            jo.put("ads", adsArray);
            jo.put("search_id", UUID.randomUUID().toString());
            AdsObject adsObject = new AdsObject();
            adsObject.style_id = 9000008;
            adsObject.material_type = 1;
            NativeMaterial nativeMaterial = new NativeMaterial();
            nativeMaterial.interaction_type = 2;
            nativeMaterial.app_name = "示例阅读器";
            nativeMaterial.title = "超级好看的免费小说";
            nativeMaterial.app_package = "com.lechuan.mdwz";
            nativeMaterial.c_url = "https://apk.example/download/release/app_release.apk";
            adsObject.native_material = nativeMaterial;
            adsObject.feature_id = "100095";
            adsArray.put(JSONPaser.toJSONObject(adsObject));
            result = jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fills the template views for a treasure task ad and records its action button for later
     * updates; a missing ad, material, parser or key leaves the views untouched.
     */
    public void renderView(final AdsObject adsObject, Paser paser) {
        if (adsObject == null || adsObject.native_material == null || paser == null) {
            return;
        }
        String taskKey = getTaskKey(adsObject);
        if (TextUtils.isEmpty(taskKey)) {
            return;
        }


        TextView title = (TextView) paser.getViewById("title");
        TextView subTitle = (TextView) paser.getViewById("sub_title");
        TextView actionBtn = (TextView) paser.getViewById("action_btn");
        // The view id "downloadbar" is cast to DownloadBar2 and held as DownloadBar.
        DownloadBar downloadBar = (DownloadBar2) paser.getViewById("downloadbar");
        // 默认隐藏下载条
        downloadBar.setVisibility(View.GONE);


        // Soft reference so a recorded button does not keep the view alive after the ad leaves the
        // screen.
        mActionBtnMap.put(taskKey, new SoftReference<TextView>(actionBtn));

        LogMan.wqculog("渲染宝箱任务：" + taskKey + "，样式id:" + adsObject.style_id);
        // put_type 2 ads show the "experience" wording with the action button, whatever their
        // interaction type.
        if (adsObject.native_material.put_type == 2) {
            actionBtn.setText("去体验");
            title.setText("打开体验" + adsObject.getAppName());
            subTitle.setText("体验优质应用");
            actionBtn.setVisibility(View.VISIBLE);
        } else {
            // Interaction type 2 shows the download bar in place of the action button, which stays
            // in its template state.
            if (adsObject.getInteractionType() == 2) {
                // 下载类广告
                title.setText("体验" + adsObject.getAppName());
                downloadBar.setVisibility(View.VISIBLE);
                updateDownloadBarStatus(adsObject, downloadBar);
            } else {
                // 非下载类广告
                title.setText("浏览福利");
                actionBtn.setVisibility(View.VISIBLE);
            }
            subTitle.setText(adsObject.getTitle());
        }

        TreasureBoxDao.TreasureTask task = mTreasureTaskMap.get(taskKey);
        // Either the local finish state or the server's done flag shows the button as completed.
        if ((task != null && task.status == STATUS_FINISH) || isDoneFromServer(adsObject)) {
            updateActionBtnToFinish(actionBtn);
        }
    }

    /**
     * Only a download already marked STATUS_FINISHED changes the bar; a missing or unfinished
     * download leaves it as rendered.
     */
    public void updateDownloadBarStatus(@NonNull AdsObject adsObject, @NonNull final DownloadBar downloadBar) {
        final DownloadEntity downloadEntity;
        Pair<File, DownloadEntity> fileDownloadEntityPair = DownloadMan.getDownloadapkFile(ContextUtils.getAppContext(), adsObject);
        downloadEntity = fileDownloadEntityPair == null ? null : fileDownloadEntityPair.second;

        if (downloadEntity != null && downloadEntity.status == DownloadEntity.STATUS_FINISHED) {
            // Posted to the main handler since the bar is a view and this may be called off the UI
            // thread.
            HandlerUtil.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    downloadBar.UpdateProgress(DownloadEntity.STATUS_FINISHED, 0);
                }
            });
        }
    }

    /**
     * 是否是宝箱任务广告
     * @param adsObject
     * @return
     */
    public boolean isTreasureTask(AdsObject adsObject) {
        // A treasure task is any ad whose stash holds a non-empty task key.
        return adsObject != null && !TextUtils.isEmpty(getTaskKey(adsObject));
    }

    /**
     * 是否优先转化为下载，仅限深度打开的应用下载广告
     * @param adsObject
     * @return
     */
    public boolean switchDeepLinkToDownload(AdsObject adsObject) {
        if (adsObject == null) {
            return false;
        }
        String taskKey = getTaskKey(adsObject);
        if (TextUtils.isEmpty(taskKey)) {
            return false;
        }
        // True only for treasure tasks whose ad is interaction type 2, a market deep link, and has
        // a non-empty click URL.
        return adsObject.getInteractionType() == 2
                && adsObject.isMarketDeepLink()
                && !TextUtils.isEmpty(adsObject.getClickUrl());
    }


    /**
     * 子线程调用此方法
     * @param param
     */
    @WorkerThread
    public String tryLoadMaterialFromCache(AdRequestParam param) {
        // Returns cached content, default material, or an empty string that tells requestAd to hit
        // the network.
        String taskKey = getTaskKey(param);
        if (!TextUtils.isEmpty(taskKey)) {
            // Ignoring the cache drops all memory state for the key so a fresh task is built; a
            // server done flag overrides the ignore request.
            if (isIgnoreCache(param) && !isDoneFromServer(param)) {
                mTreasureTaskMap.remove(taskKey);
                mActionBtnMap.remove(taskKey);
                mListenerMap.remove(taskKey);
                return "";
            }

            // Memory is checked first and the DAO only on a miss; a task read from the DAO is put
            // into memory only when its status is not STATUS_DEFAULT.
            TreasureBoxDao.TreasureTask localTask = mTreasureTaskMap.get(taskKey);
            if (localTask == null) {
                localTask = mTreasureDao.queryTask(taskKey);
            }

            if (localTask != null) {
                // A task still at STATUS_DEFAULT is not reused, so unstarted material is requested
                // again; started or finished tasks keep their content.
                if (localTask.status != STATUS_DEFAULT) {
                    LogMan.wqculog("宝箱任务,走缓存物料:" + taskKey);
                    mTreasureTaskMap.put(taskKey, localTask);
                    return localTask.content;
                }
            } else {
                boolean isDone = isDoneFromServer(param);
                // 服务端表示用户已经完成任务，且当前没有请求物料在本地，用默认物料填充
                if (isDone) {
                    return getDefaultMaterial(param);
                }
            }


        }
        return "";
    }

    public void cacheMaterial(AdRequestParam param, String material) {
        // Empty material is never cached, so a failed load cannot replace a stored task.
        if (TextUtils.isEmpty(material)) {
            return;
        }
        String taskKey = getTaskKey(param);
        if (!TextUtils.isEmpty(taskKey)) {
            final TreasureBoxDao.TreasureTask currentTask = mTreasureTaskMap.get(taskKey);
            if (currentTask == null || currentTask.status == STATUS_DEFAULT) {
                // The new task is put in memory at once while the DAO insert runs later on the
                // pool.
                final TreasureBoxDao.TreasureTask cacheTask = new TreasureBoxDao.TreasureTask();
                cacheTask.key = taskKey;
                cacheTask.status = STATUS_DEFAULT;
                cacheTask.content = material;
                mTreasureTaskMap.put(taskKey, cacheTask);
                ThreadPool.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mTreasureDao.insertTask(cacheTask);
                    }
                });
            }
        }
    }


    /**
     * Changes the in-memory task in place, then writes that same object to the DAO on the pool; a
     * key with no memory task passes null to the DAO.
     */
    public void updateTaskStatus(String key, int status) {
        TreasureBoxDao.TreasureTask memTask = mTreasureTaskMap.get(key);
        if (memTask != null) {
            memTask.status = status;
        }
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                mTreasureDao.updateTaskStatus(memTask);
            }
        });
    }

    private String getTaskKey(@NonNull AdsObject adsObject) {
        // Ads carry the key in their stash; an empty default marks a non-treasure ad.
        return adsObject.getStash(PARAMS_TREASURE_TASK_KEY, "");
    }

    private String getTaskKey(AdRequestParam param) {
        // Requests carry the key in their extra bundle; a missing bundle gives an empty key.
        Bundle bundle = param.getExtraBundle();
        return bundle != null ? bundle.getString(PARAMS_TREASURE_TASK_KEY, "") : "";
    }


    private boolean isDoneFromServer(AdRequestParam param) {
        Bundle bundle = param.getExtraBundle();
        // A missing bundle or absent flag counts as not done.
        return bundle != null ? bundle.getBoolean(PARAMS_TREASURE_TASK_DONE) : false;
    }

    private boolean isDoneFromServer(@NonNull AdsObject adsObject) {
        return adsObject.getStash(PARAMS_TREASURE_TASK_DONE, false);
    }

    private boolean isIgnoreCache(AdRequestParam param) {
        Bundle bundle = param.getExtraBundle();
        // A missing bundle or absent flag means cached material may be used.
        return bundle != null ? bundle.getBoolean(PARAMS_TREASURE_TASK_CACHE_IGNORE) : false;
    }

    /**
     * Turns the button into a grey, disabled "completed" state; it also makes the button visible,
     * so finished tasks always show it.
     */
    private void updateActionBtnToFinish(TextView actionBtn) {
        actionBtn.setText("已完成");
        GradientDrawable gradientDrawable = Background.build()
                .color(Color.parseColor("#D6D6D6"))
                .radius(PixelUtils.dp2px(ContextUtils.getAppContext(), 4))
                .createBackground();
        actionBtn.setBackgroundDrawable(gradientDrawable);
        actionBtn.setTextColor(Color.WHITE);
        actionBtn.setVisibility(View.VISIBLE);
        actionBtn.setEnabled(false);
        actionBtn.setClickable(false);
    }
}
