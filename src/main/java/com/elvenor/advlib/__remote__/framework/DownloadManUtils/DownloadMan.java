/*
 * Downloads ad apks on the thread pool and tracks each one in a static map keyed by the apk's file
 * path, so any caller can ask whether an app's apk is downloading, finished or absent. download
 * registers an entity, streams the body into a .tmp file and renames it into place, and post hands
 * copies of the entity to the listener on the main thread. The map lives only in memory, so
 * getDownloadapkFile also treats an existing apk file with no map entry as finished.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils;

import android.content.Context;
import android.util.Pair;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.util.HandlerUtil;
import com.elvenor.advlib.__remote__.utils.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class DownloadMan {
    private static final Map<String, DownloadEntity> sEntities = new ConcurrentHashMap<>();

    private static File apkFile(Context context, AdsObject adsObject) {
        // There is one file per package name, so two ads for the same package share one apk and
        // one map entry.
        return new File(context.getExternalFilesDir("apk"), adsObject.getPackageName() + ".apk");
    }

    /** 下载中或已下载的 apk，从未下载过返回 null */
    public static Pair<File, DownloadEntity> getDownloadapkFile(Context context, AdsObject adsObject) {
        File file = apkFile(context, adsObject);
        DownloadEntity entity = sEntities.get(file.getPath());
        if (entity == null && file.exists()) {
            entity = new DownloadEntity();
            entity.status = DownloadEntity.STATUS_FINISHED;
        }
        return entity == null ? null : new Pair<>(file, entity);
    }

    /** 在线程池下载 apk，进度与结果在主线程回调 */
    public static void download(Context context, AdsObject adsObject, String url, Consumer<DownloadEntity> listener) {
        File file = apkFile(context, adsObject);
        DownloadEntity entity = new DownloadEntity();
        // Registered before the pool task starts, so a getDownloadapkFile call right after this
        // returns a downloading pair rather than null.
        sEntities.put(file.getPath(), entity);
        ThreadPool.getInstance().execute(() -> {
            File tmp = new File(file.getPath() + ".tmp");
            try {
                file.getParentFile().mkdirs();
                URLConnection conn = new URL(url).openConnection();
                long total = conn.getContentLengthLong();
                long done = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // An unknown length (zero or less) keeps progress at 0. For example,
                        // 51,200 of 204,800 bytes gives 25.
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        // Posting only on a change caps progress callbacks at about one per
                        // percent.
                        if (progress != entity.progress) {
                            entity.progress = progress;
                            post(listener, entity);
                        }
                    }
                }
                // Writing to .tmp first keeps a partial download from appearing at the final path,
                // where getDownloadapkFile would count it as finished.
                if (!tmp.renameTo(file)) {
                    throw new IOException("rename " + tmp);
                }
                entity.status = DownloadEntity.STATUS_FINISHED;
            } catch (Exception e) {
                tmp.delete();
                entity.status = DownloadEntity.STATUS_FAILED;
                // Dropping the entry lets the next lookup return null, so callers can start a new
                // download.
                sEntities.remove(file.getPath());
            }
            // Runs after both success and failure, so the listener always receives a final
            // finished or failed state.
            post(listener, entity);
        });
    }

    /** 回调的是当时状态的副本，排队中的进度不会读到后来的完成状态 */
    private static void post(Consumer<DownloadEntity> listener, DownloadEntity entity) {
        DownloadEntity snapshot = new DownloadEntity();
        snapshot.status = entity.status;
        snapshot.progress = entity.progress;
        HandlerUtil.getMainHandler().post(() -> listener.accept(snapshot));
    }
}
