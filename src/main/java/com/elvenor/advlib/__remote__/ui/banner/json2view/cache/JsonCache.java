/*
 * Loads a JSON view layout bundled as a classpath resource under /json2view/, reads it whole as
 * UTF-8 and pairs it with false; a missing resource or a read error gives null.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.cache;

import android.util.Pair;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class JsonCache {
    /** 随代码发布的 json 视图（明文，second 为 false），没有时返回 null */
    public static Pair<String, Boolean> hasLocalJsonWithRecode(String name) {
        try (InputStream in = JsonCache.class.getResourceAsStream("/json2view/" + name + ".json")) {
            return in == null ? null : new Pair<>(new String(in.readAllBytes(), StandardCharsets.UTF_8), false);
        } catch (Exception e) {
            return null;
        }
    }
}
