/*
 * Tracks the status and progress of one apk download; the fields are volatile because a pool
 * thread writes them while other threads read them.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils;

public class DownloadEntity {
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_FINISHED = 64206;
    public volatile int status = STATUS_DOWNLOADING;
    /** 0-100 */
    public volatile int progress;
}
