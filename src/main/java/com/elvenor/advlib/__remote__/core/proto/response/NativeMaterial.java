/*
 * Holds the app and link details of an ad, which AdsObject's getters read; the fields map to JSON
 * keys by name.
 */
package com.elvenor.advlib.__remote__.core.proto.response;

public class NativeMaterial {
    public int interaction_type;
    /** 1 下载试玩，2 打开体验 */
    public int put_type;
    public String app_name;
    public String title;
    public String app_package;
    public String c_url;
    public String app_md5;
    public String deep_link;
}
