/*
 * Sends trace reports to the ad service's /report endpoint as query parameters, from one shared
 * instance. Each request runs on the thread pool, and its result is ignored.
 */
package com.elvenor.advlib.__remote__.framework.report.flow;

import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.utils.ThreadPool;
import com.elvenor.advlib.__remote__.utils.network.HttpJobMsg;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;

public class ReportHelper {
    private static final ReportHelper sInstance = new ReportHelper();

    public static ReportHelper getInstance() {
        return sInstance;
    }

    /** 在线程池上报广告服务，traceBean 与 extra 为查询参数 */
    public void trace(String op, String event, String traceBean, String extra) {
        // Example: op "show", event "e1", traceBean "sid=1" and extra null give host +
        // "/report?op=show&event=e1&sid=1".
        final String url = CoreConstant.host() + "/report?op=" + op + "&event=" + event + "&" + traceBean
                + (extra == null ? "" : "&" + extra);
        ThreadPool.getInstance().execute(() -> NetUtils.Request(new HttpJobMsg(url, null)));
    }
}
