/*
 * Immutable description of a request for NetUtils.Request: the target URL and an optional JSON
 * body.
 */
package com.elvenor.advlib.__remote__.utils.network;

public class HttpJobMsg {
    public final String url;
    /** 非空时以 POST 发送 */
    public final String body;

    public HttpJobMsg(String url, String body) {
        this.url = url;
        this.body = body;
    }
}
