/*
 * Formats log lines for the special cash task flow. logEvent writes "sctask[search_id]
 * event|step|detail", with empty brackets for a null ad, and logResponse dumps the whole ad as
 * Gson JSON followed directly by msg.
 */
package com.elvenor.advlib.__remote__.ui.incite.specialcashtask;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.utils.JSONPaser;
import com.elvenor.advlib.__remote__.utils.LogMan;

public class WqculogUtil {
    public static void logEvent(AdsObject adsObject, String event, String step, String detail) {
        LogMan.wqculog("sctask[" + (adsObject == null ? "" : adsObject.search_id) + "] " + event + "|" + step + "|" + detail);
    }

    public static void logResponse(AdsObject adsObject, String msg) {
        LogMan.wqculog(false, "sctask 广告:" + JSONPaser.toJSONString(adsObject) + msg);
    }
}
