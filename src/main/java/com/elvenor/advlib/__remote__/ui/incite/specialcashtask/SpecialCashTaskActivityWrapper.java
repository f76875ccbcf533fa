/*
 * Runs a cash-task screen for downloading an advertised app. On init it shows a spinner, reads the
 * task parameters from the launching intent, asks the presenter for an ad and registers for
 * package-install broadcasts. When the ad arrives, the layout is filled and given handlers for
 * back, download and a rules dialog. Leaving the screen for a matching ad starts a one-minute
 * traffic check, and an install broadcast can restart it; once the app's traffic grows, the task
 * status is uploaded and reports are sent. A code-0 toast broadcasts the result locally and
 * finishes, and onDestroy saves the ad and releases the handler, receiver and dialog.
 */
package com.elvenor.advlib.__remote__.ui.incite.specialcashtask;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.response.NativeMaterial;
import com.elvenor.advlib.__remote__.core.proto.response.presenter.chain.ClickBehaviorConfig;
import com.elvenor.advlib.__remote__.core.proto.response.presenter.helper.ClickEventHelper;
import com.elvenor.advlib.__remote__.core.proto.utils.APKUtils;
import com.elvenor.advlib.__remote__.framework.UniBundle;
import com.elvenor.advlib.__remote__.framework.report.flow.ReportHelper;
import com.elvenor.advlib.__remote__.ui.banner.json2view.Paser;
import com.elvenor.advlib.__remote__.ui.banner.json2view.cache.JsonCache;
import com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils.LocalBroadCastMgr;
import com.elvenor.advlib.__remote__.ui.incite.ToastUtils;
import com.elvenor.advlib.__remote__.utils.JSONPaser;
import com.elvenor.advlib.__remote__.utils.LogMan;
import com.elvenor.advlib.__remote__.utils.common.TrafficUtils;
import com.elvenor.advlib.ui.front.RealActivityWrapper;

import java.util.HashMap;
import java.util.Map;

public class SpecialCashTaskActivityWrapper extends RealActivityWrapper implements SpecialCashTaskView {

    public static String TAG = "sctask";

    /**
     * Intent extra keys read in initData. ADATN, SOURCE, EXTRA, ADSLOTID and STATUS are reused as
     * bundle keys in the local broadcast sent by showToastMsg.
     */
    public static String ADSLOTID = "adslotid";
    public static String SOURCE = "pkgname";
    public static String ADATN = "taskAtn";
    public static String STATUS = "status";
    public static String SCENE = "scene";
    public static String TIPS = "tips";
    public static String EXTRA = "extra";

    /**
     * Read as an int extra; only the value 1 makes loadAds ask for an unlimited request, and a
     * missing extra counts as 0.
     */
    private static String UNLIMITED = "unlimitedReq";

    /**
     * Cache key for the JSON layout of the rules dialog; without a cached layout the dialog is not
     * shown at all.
     */
    public static String SPECIAL_TASK_DIALOG_STYLE = "specialcashtaskdialog";

    protected SpecialCashTaskPrensenter mPresenter;

    protected View mLoadView;

    private SpecialCashTaskLayout mLayout;

    /**
     * Parsed from the TIPS extra, or the default bean when that extra is empty or fails to parse,
     * so it is non-null after initData.
     */
    private TipBean tipBean;

    /**
     * The rules dialog currently shown, or null once its close button, onDestroy or no dialog at
     * all applies.
     */
    private Dialog dialog;

    private String adslotId; //接入的广告位ID

    private String mAtn;

    private String mSource;

    private String mScene = "";

    private String mExtra = "";

    /**
     * Created on the main looper in initData and set to null in onDestroy; the traffic check and
     * onStop test it before scheduling.
     */
    private Handler mHandler;

    /**
     * One minute in milliseconds. It is both the first delay and the repeat period of mCountRun.
     */
    public static int TIME_INTERVAL = 60 * 1000;

    // Checks once per interval whether the installed app has used traffic, then reports the task as done
    private Runnable mCountRun = new Runnable() {
        @Override
        public void run() {
            // If the ad's app does not qualify or no traffic growth is seen, control falls through
            // to the repost below, so the check repeats every minute until success, onResume or
            // onDestroy removes it.
            if (mHandler != null && APKUtils.checkIsInstallFromQTT(mActivity, mAdsObject)) {
                long currData = TrafficUtils.getTargetTrafficUsed(mActivity, mAdsObject.getPackageName());
                // The baseline is the traffic total read in countTime. Any growth counts as use.
                if ((currData - mThirdAppData) > 0) {
                    // On success the baseline and isStop are reset and the method returns without
                    // reposting, which ends the check; the receiver is unregistered so a later
                    // install broadcast cannot start it again.
                    syncTaskStatus();
                    mThirdAppData = 0;
                    isStop = false;
                    WqculogUtil.logEvent(mAdsObject, "任务完成", "上报REPORT_USE_APP_ONE_MIN", "");
                    if (mAdsObject != null) {
                        mAdsObject.AsyncRcvReport(mActivity, "apkdown", "REPORT_USE_APP_ONE_MIN");
                        ReportHelper.getInstance().trace("apkdown", "eam", mAdsObject.getTraceRcvBean(), null);
                    }
                    if (mActivity != null) {
                        // unregisterReceiver throws if the receiver is no longer registered, which
                        // the catch absorbs.
                        try {
                            mActivity.unregisterReceiver(broadcastReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
            }
            mHandler.postDelayed(this, TIME_INTERVAL);
        }
    };

    /**
     * Traffic total of the ad's app, read by countTime as the baseline for the next check and set
     * back to 0 after success.
     */
    private long mThirdAppData = 0L;

    public SpecialCashTaskActivityWrapper(Activity activity) {
        super(activity);
    }

    @Override
    public void init() {
        // initView must run first so that mLayout exists when initData pushes the scene and tips
        // into it.
        super.init();
        initView();
        initData();
    }

    private void initData() {
        Log.d(TAG, "initData");
        // Without an intent there are no task parameters, so the screen closes at once.
        if (mIntent == null) {
            mActivity.finish();
            return;
        }
        mPresenter = new SpecialCashTaskPrensenter(this);
        adslotId = mIntent.getStringExtra(ADSLOTID);
        mAtn = mIntent.getStringExtra(ADATN);
        mSource = mIntent.getStringExtra(SOURCE);
        mScene = mIntent.getStringExtra(SCENE);
        String tips = mIntent.getStringExtra(TIPS);
        if (!TextUtils.isEmpty(tips)) {
            tipBean = JSONPaser.parseObject(tips, TipBean.class);
        }
        if (tipBean == null) {
            tipBean = getDefaultTipBean();
        }
        mExtra = mIntent.getStringExtra(EXTRA);
        if (mLayout != null) {
            mLayout.setSceneValue(mScene);
            mLayout.setTipBean(tipBean);
        }
        int unlimitedReq = mIntent.getIntExtra(UNLIMITED, 0);
        // Only the request starts here; the result comes back through onAdLoaded, which switches
        // to the UI thread itself.
        mPresenter.loadAds(adslotId, unlimitedReq == 1);

        // A main-looper handler makes mCountRun run on the UI thread, where it can touch the
        // activity.
        mHandler = new Handler(Looper.getMainLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a "package:" data URI, so the filter needs this scheme or
        // it would match none of them.
        filter.addDataScheme("package");
        mActivity.registerReceiver(broadcastReceiver, filter);


        LogMan.wqculog("sctask:request adid =" + adslotId);

    }

    /**
     * Sends the presenter a minimal ad holding only the search id, package name and, if material
     * exists, the md5, together with the task action and source. It reads mAdsObject, so it must
     * only run after an ad has loaded.
     */
    private void syncTaskStatus() {
        if (mPresenter != null) {
            AdsObject temp = new AdsObject();
            temp.search_id = mAdsObject.search_id;
            NativeMaterial material = new NativeMaterial();
            material.app_package = mAdsObject.getPackageName();
            if (mAdsObject.native_material != null) {
                material.app_md5 = mAdsObject.native_material.app_md5;
            }
            temp.native_material = material;
            mPresenter.uploadTaskStatus(temp, mAtn, mSource);
        }
    }

    /**
     * Fallback texts used when no tips are passed. The pkgname, active_name and active_name2
     * values are the same strings that showDialog searches for when it rewrites the rules text.
     */
    private TipBean getDefaultTipBean() {
        TipBean bean = new TipBean();
        bean.setActive_name("提现任务");
        bean.setPkgname("趣头条");
        bean.setTitle_tip("激活0.3元提现特权");
        bean.setDownload_tip("下载安装APP并打开试玩1分钟，\n即可解锁0.3元提现特权");
        bean.setInstall_tip("下载安装APP并打开试玩1分钟，\n即可解锁0.3元提现特权");
        bean.setPlay_tip("还差1步解锁0.3元提现特权！");
        bean.setActive_name2("0.3元提现特权");
        return bean;
    }


    @Override
    public void onAdLoaded(final AdsObject adsObject) {
        // Posting to the UI thread lets this callback arrive from any thread while still updating
        // views safely.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (adsObject != null) {
                        Log.d(TAG, "loadData suss");

                        WqculogUtil.logResponse(adsObject, "");
                        // Stored before the layout update so that the click handlers, onStop and
                        // the traffic check all see the loaded ad.
                        mAdsObject = adsObject;
                        if (mLayout != null) {
                            mLayout.updateUI(adsObject, getListener());
                        }

                    } else {
                        // A null ad is treated as a failed load: the layout is cleared, a timeout
                        // toast is shown with code -1 (so no success broadcast), and the screen
                        // closes with a fade.
                        Log.d(TAG, "loadData error");
                        if (mLayout != null) {
                            mLayout.removeAllViews();
                        }
                        showToastMsg("服务器超时,请稍候再试", -1);
                        mActivity.finish();
                        mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Builds the handler map passed to the layout in updateUI; the rules-dialog handler is stored
     * under the key gameClick.
     */
    private Map<String, View.OnClickListener> getListener() {
        Map<String, View.OnClickListener> listenerMap = new HashMap<>();

        View.OnClickListener backClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        };

        View.OnClickListener downClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // A click_again report and trace are sent before the click itself is handled.
                    mAdsObject.AsyncRcvReport(mActivity, "apkdown", "click_again");
                    ReportHelper.getInstance().trace("apkdown", "ec4", mAdsObject.getTraceRcvBean(), null);
                    ClickBehaviorConfig clickBehaviorConfig = new ClickBehaviorConfig.Builder().addAdsObject(mAdsObject).
                            addSpecialTaskDownLoad(mActivity, mLayout.getBtn(), mAdsObject.getClickUrl(ClickEventHelper.getClickEvent(v)), (null != v)).build();
                    // When no view was passed, the layout's button becomes the click target; the
                    // builder is told whether a real view was supplied.
                    clickBehaviorConfig.doClick(null == v && null != mLayout ? mLayout.getBtn() : v);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        View.OnClickListener ruleClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        };

        listenerMap.put("backClick", backClick);
        listenerMap.put("downClick", downClick);
        listenerMap.put("gameClick", ruleClick);
        return listenerMap;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mLayout != null) {
            mLayout.onResume();
        }
        // Coming back cancels any pending check and clears isStop, so the app must be used while
        // this screen is away. For example, leaving at 0 s and returning at 30 s cancels the check
        // before it runs, and the next onStop starts a full minute again.
        if (mHandler != null) {
            mHandler.removeCallbacks(mCountRun);
        }
        isStop = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mLayout != null) {
            mLayout.onStop();
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        }


        try {
            // Only ads with interaction_type 2 and put_type 1 start counting. A missing ad or
            // material throws into the catch, so no count starts.
            if (mAdsObject.native_material.interaction_type == 2 && mAdsObject.native_material.put_type == 1) {
                if (mHandler != null) {
                    countTime();
                    isStop = true;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keys are suffixed with the slot id, so each slot keeps its own last ad and search id; any
     * exception, including a null ad, just skips the save.
     */
    private void saveAdsData() {
        try {
            UniBundle.putString("sp_incite_specialcashtask" + adslotId, mAdsObject.marshal().toString());
            UniBundle.putString("sp_incite_specialcashtask_sid" + adslotId, mAdsObject.getSearchID());
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must run before mAdsObject is cleared below, or nothing would be saved.
        saveAdsData();
        if (mLayout != null) {
            mLayout.onDestroy();
        }
        if (mPresenter != null) {
            mPresenter.destroy();
        }
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
            dialog = null;
        }

        if (mHandler != null) {
            // Pending checks are removed before the handler is dropped, so none can fire on a
            // destroyed screen.
            mHandler.removeCallbacks(mCountRun);
            mHandler = null;
        }
        try {
            mActivity.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {

        }
        mAdsObject = null;
        mCountRun = null;
        mLoadView = null;
    }

    /**
     * True after onStop has started a count and false after onResume or a completed check; the
     * receiver only restarts counting while it is true.
     */
    private boolean isStop = false;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Data has the form "package:<name>", so splitting on ":" and taking index 1 gives the
            // name, e.g. "package:com.example.app" gives "com.example.app".
            String data = intent.getData().toString();

            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                if (mAdsObject != null) {
                    try {
                        WqculogUtil.logEvent(mAdsObject, "安装完成", "收到安装广播", "packagename = " + data.split(":")[1]);
                    } catch (Throwable e) {
                    }
                }
                if (APKUtils.checkIsInstallFromQTT(mActivity, mAdsObject) && !TextUtils.isEmpty(data)) {
                    if (mAdsObject != null) {
                        String pkgName = data.split(":")[1];
                        if (mAdsObject.getPackageName().equals(pkgName)) {
                            // An install of the ad's own app while the screen is away restarts the
                            // minute with a fresh baseline and switches the button and tip to the
                            // play prompt.
                            if (mHandler != null && isStop) {
                                WqculogUtil.logEvent(mAdsObject, "安装完成", "收到安装广播，提示玩1分钟", "");
                                countTime();
                                if (mLayout != null) {
                                    mLayout.getBtn().setText("打开App玩1分钟");
                                    mLayout.getTip().setText(tipBean.getPlay_tip());
                                }
                            }
                        }
                    }
                }

            }
        }
    };


    /**
     * Removing before posting keeps only one pending check. The baseline is read now and compared
     * one interval later: a total of 5000 at both reads reschedules, while 5000 then 5300
     * completes the task.
     */
    private void countTime() {
        LogMan.d(TAG, "countTime");
        mHandler.removeCallbacks(mCountRun);
        mHandler.postDelayed(mCountRun, TIME_INTERVAL);
        mThirdAppData = TrafficUtils.getTargetTrafficUsed(mActivity, mAdsObject.getPackageName());
    }

    private void initView() {
        // White indeterminate spinner shown centred in the layout while the ad loads.
        ProgressBar pb = new ProgressBar(mActivity);

        pb.setIndeterminate(true);
        pb.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        mLoadView = pb;
        mLayout = new SpecialCashTaskLayout(mActivity);
        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        pbParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mLayout.addView(mLoadView, pbParams);
        Log.d(TAG, "initView");

        try {

            // Failures while setting the content view are ignored.
            mActivity.setContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        } catch (Throwable e) {
        }

    }


    @Override
    public Context getLifeContext() {
        return mActivity;
    }


    @Override
    public void showToastMsg(final String message, final int code) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ToastUtils.showShort(mActivity.getApplicationContext(), message);

                    // Code 0 is the success path: the task fields go out under the intent keys
                    // with status "0", and the screen finishes. Other codes only show the toast
                    // and log the code.
                    if (code == 0 && mActivity != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(ADATN, mAtn);
                        bundle.putString(SOURCE, mSource);
                        bundle.putString(EXTRA, mExtra);
                        bundle.putString(ADSLOTID, adslotId);
                        bundle.putString(STATUS, "0");
                        LocalBroadCastMgr.sendMessage(mActivity, LocalBroadCastMgr.actionMap.get("action_special_task"), bundle);
                        WqculogUtil.logEvent(mAdsObject, "任务完成", "广播发送成功", "showToastMsg完成");
                        mActivity.finish();
                    } else {
                        WqculogUtil.logEvent(mAdsObject, "任务完成", "广播发送成功", "code = " + code + " , mActivity == " + mActivity);
                    }
                } catch (Exception e) {
                    WqculogUtil.logEvent(mAdsObject, "任务完成", "广播发送成功", "showToastMsg异常");
                }
            }
        });
    }


    @Override
    public boolean isQTT() {
        // True if any one holds: the host package id or the slot id equals a fixed value, or the
        // source is empty or equals the default source name.
        return TextUtils.equals(CoreConstant.PKGID, "com.jifen.qukan") || TextUtils.equals(adslotId, "9000478") || TextUtils.isEmpty(mSource) || TextUtils.equals(mSource, "趣头条");
    }

    @Override
    public boolean isCaiDan() {
        // True when either the source or the host package id equals its fixed value.
        return TextUtils.equals(mSource, "彩蛋视频") || TextUtils.equals(CoreConstant.PKGID, "com.jifen.dandan");
    }

    private void showDialog() {
        // Does nothing when no cached layout exists for the dialog style key.
        Pair<String, Boolean> localJson = JsonCache.hasLocalJsonWithRecode(SPECIAL_TASK_DIALOG_STYLE);
        if (localJson != null) {
            Map<String, View.OnClickListener> listenerMap = new HashMap<>();
            View.OnClickListener closeDialog = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                            // Clearing the field lets onStop and onDestroy skip a dialog that is
                            // already closed.
                            dialog = null;
                        } catch (Exception e) {
                        }
                    }
                }
            };
            listenerMap.put("closeClick", closeDialog);
            Paser paser = new Paser(mActivity, mAdsObject, listenerMap);
            View baseView = paser.json2ViewWithRecode(localJson);

            // For other hosts, the fixed default texts in the "context" view are replaced with the
            // source and the tip bean's names; any failure leaves the text as it is.
            if (!isQTT()) {
                try {
                    TextView textView = (TextView) paser.getViewById("context");
                    String temp = textView.getText().toString();
                    temp = temp.replace("趣头条", mSource);
                    temp = temp.replace("提现任务", tipBean.getActive_name());
                    temp = temp.replace("0.3元提现特权", tipBean.getActive_name2());
                    textView.setText(temp);
                } catch (Exception e) {
                }
            }

            dialog = new Dialog(mActivity);
            dialog.setContentView(baseView);
            // The transparent window background lets the JSON layout's own shape show instead of
            // the default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly and consumes the key; all other keys return false
        // and are left unhandled here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                mActivity.finish();
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

}
