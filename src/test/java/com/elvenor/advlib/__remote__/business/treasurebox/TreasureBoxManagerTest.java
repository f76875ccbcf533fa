/*
 * Tests TreasureBoxManager against the local ad server. Covered are fetching and caching ad
 * material per task key, the start and finish flow with its listener event and database row, card
 * rendering, and classification of treasure ads. Each request is built from a task key plus
 * ignore-cache and done flags in the extras Bundle. Materials are then parsed back into an
 * AdsObject carrying those stashed values. One test clears the singleton by reflection so that a
 * new instance must read its state back from TreasureBoxDao.
 */
package com.elvenor.advlib.__remote__.business.treasurebox;

import static com.elvenor.advlib.TestSupport.await;
import static com.elvenor.advlib.TestSupport.host;
import static com.elvenor.advlib.__remote__.business.treasurebox.TreasureBoxManager.PARAMS_TREASURE_TASK_CACHE_IGNORE;
import static com.elvenor.advlib.__remote__.business.treasurebox.TreasureBoxManager.PARAMS_TREASURE_TASK_DONE;
import static com.elvenor.advlib.__remote__.business.treasurebox.TreasureBoxManager.PARAMS_TREASURE_TASK_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvenor.advlib.TestSupport;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadMan;
import com.elvenor.advlib.__remote__.ui.banner.json2view.Paser;
import com.elvenor.advlib.__remote__.ui.banner.json2view.cache.JsonCache;
import com.elvenor.advlib.__remote__.utils.JSONPaser;
import com.elvenor.advlib.__remote__.utils.ThreadPool;
import com.elvenor.advlib.__remote__.utils.network.HttpJobMsg;
import com.elvenor.advlib.core.AdRequestParam;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TreasureBoxManagerTest {
    /**
     * getInstance is read again for every test instance, so once
     * taskFinishesOnceAndIsReadBackByANewRun clears the singleton, tests that run after it get the
     * new instance.
     */
    private final TreasureBoxManager manager = TreasureBoxManager.getInstance();

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Every request uses slot 9000478; only the three task extras change between calls.
     */
    private static AdRequestParam param(String key, boolean ignoreCache, boolean done) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAMS_TREASURE_TASK_KEY, key);
        bundle.putBoolean(PARAMS_TREASURE_TASK_CACHE_IGNORE, ignoreCache);
        bundle.putBoolean(PARAMS_TREASURE_TASK_DONE, done);
        return new AdRequestParam("9000478", bundle);
    }

    private static HttpJobMsg ad(String slot) {
        // A null slot gives the /down path, which no server context handles, so the fetch fails;
        // tests use it where the answer has to come from cache or from the default material.
        return new HttpJobMsg(host + (slot == null ? "/down" : "/ad?slot=" + slot), null);
    }

    /** The pipeline's part: the material's ad, with the request's key and done flag stashed. */
    private static AdsObject adOf(String material, String key, boolean done) throws Exception {
        // Only the first entry of the ads array is parsed, and a material without that array
        // throws JSONException.
        AdsObject adsObject = JSONPaser.parseObject(new JSONObject(material).getJSONArray("ads").getString(0), AdsObject.class);
        adsObject.putStash(PARAMS_TREASURE_TASK_KEY, key);
        adsObject.putStash(PARAMS_TREASURE_TASK_DONE, done);
        return adsObject;
    }

    private static Paser card(AdsObject adsObject) {
        Paser paser = new Paser(RuntimeEnvironment.getApplication(), adsObject, new HashMap<>());
        // Uses the layout cached locally for style 9000008, the style_id carried by every ad from
        // the server.
        paser.json2ViewWithRecode(JsonCache.hasLocalJsonWithRecode("9000008"));
        return paser;
    }

    private static String text(Paser paser, String id) {
        return ((TextView) paser.getViewById(id)).getText().toString();
    }

    @Test
    public void requestAdFetchesFromServerAndCachesInDatabase() throws Exception {
        // Game 11 is the app_name the server writes into the ad for slot 11.
        String material = manager.requestAd(ad("11"), param("t1", false, false), 3000);
        assertTrue(material, material.contains("Game 11"));
        // The test polls for the row instead of assuming the write has finished when requestAd
        // returns.
        await(() -> TreasureBoxDao.getInstance().queryTask("t1") != null);
        TreasureBoxDao.TreasureTask stored = TreasureBoxDao.getInstance().queryTask("t1");
        assertEquals(material, stored.content);
        assertEquals(TreasureBoxManager.STATUS_DEFAULT, stored.status);
    }

    @Test
    public void requestAdRules() throws Exception {
        // A null extras Bundle and the task key adVideo both give "" instead of material.
        assertEquals("", manager.requestAd(ad("12"), new AdRequestParam("1", null), 3000));
        assertEquals("", manager.requestAd(ad("12"), param("adVideo", false, false), 3000));
        // A failing fetch for a new key gives the default material. So does the done flag, even
        // though the server is reachable here.
        assertTrue(manager.requestAd(ad(null), param("t12a", false, false), 3000).contains("示例阅读器"));
        assertTrue(manager.requestAd(ad("12"), param("t12b", false, true), 3000).contains("示例阅读器"));
        // a fetched task is fetched again; a started one keeps its material, unless the cache is ignored
        String first = manager.requestAd(ad("12"), param("t12", false, false), 3000);
        String second = manager.requestAd(ad("12"), param("t12", false, false), 3000);
        // Every server answer carries a new random UUID as search_id, so two fetches never return
        // equal text.
        assertNotEquals(first, second);
        // Starting the task pins second as the material for the key. It is then returned for the
        // failing URL, and even when ignore-cache is combined with done.
        manager.startTask(adOf(second, "t12", false));
        assertEquals(second, manager.requestAd(ad(null), param("t12", false, false), 3000));
        assertEquals(second, manager.requestAd(ad(null), param("t12", true, true), 3000));
        // For this started task, only ignore-cache without done goes back to the server.
        String fresh = manager.requestAd(ad("12"), param("t12", true, false), 3000);
        assertTrue(fresh.contains("Game 12"));
        assertNotEquals(second, fresh);
    }

    @Test
    public void taskFinishesOnceAndIsReadBackByANewRun() throws Exception {
        String material = manager.requestAd(ad("21"), param("t2", false, false), 3000);
        AdsObject adsObject = adOf(material, "t2", false);
        List<Integer> events = new ArrayList<>();
        adsObject.setADStateListener((event, bundle) -> events.add(event));
        Paser paser = card(adsObject);
        // The card is rendered before the task finishes, because its action button is what the
        // await below watches.
        manager.renderView(adsObject, paser);
        assertFalse(manager.isTaskDone(adsObject));
        manager.startTask(adsObject);
        // finishTask is called twice on purpose: the listener must still record event 6 exactly
        // once.
        manager.finishTask(adsObject);
        manager.finishTask(adsObject);
        await(() -> !paser.getViewById("action_btn").isEnabled());
        assertEquals(List.of(6), events);
        assertEquals("已完成", text(paser, "action_btn"));
        assertTrue(manager.isTaskDone(adsObject));
        // The FINISH status in the database is polled for instead of read at once.
        await(() -> TreasureBoxDao.getInstance().queryTask("t2").status == TreasureBoxManager.STATUS_FINISH);

        // Clearing the private static sManager makes getInstance build a fresh manager, as a new
        // run would; renaming that field breaks this test.
        Field field = TreasureBoxManager.class.getDeclaredField("sManager");
        field.setAccessible(true);
        field.set(null, null);
        TreasureBoxManager newRun = TreasureBoxManager.getInstance();
        // The fresh instance reports not done until requestAd for t2 loads the stored task. That
        // call returns the stored material despite the failing URL, and the task then counts as
        // done.
        assertFalse(newRun.isTaskDone(adsObject));
        assertEquals(material, newRun.requestAd(ad(null), param("t2", false, false), 3000));
        assertTrue(newRun.isTaskDone(adsObject));
    }

    @Test
    public void cacheKeepsEveryTaskFilledFromManyThreads() throws Exception {
        // All 8000 keys share one default material; only the cache entries differ.
        String material = manager.getDefaultMaterial(param("c", false, false));
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            // Thread t covers keys c(t*1000) to c(t*1000+999), so thread 3 writes c3000 to c3999;
            // the eight ranges never overlap and together cover c0 to c7999.
            int from = t * 1000;
            threads.add(new Thread(() -> {
                for (int i = from; i < from + 1000; i++) {
                    manager.cacheMaterial(param("c" + i, false, false), material);
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        // The pool's queue is FIFO, so this empty task completes only after a worker has taken
        // every task queued before it.
        ThreadPool.getInstance().submit(() -> null).get();
        for (int i = 0; i < 8000; i++) {
            // taskRules shows that an uncached key asked with done true counts as done. A false
            // here therefore shows that each of the 8000 keys received its cache entry from the
            // concurrent writers.
            assertFalse("c" + i, manager.isTaskDone(adOf(material, "c" + i, true)));
        }
    }

    @Test
    public void taskRules() throws Exception {
        // t3 is never requested, so nothing is cached for it.
        AdsObject unfetched = adOf(manager.getDefaultMaterial(param("t3", false, false)), "t3", true);
        List<Integer> events = new ArrayList<>();
        unfetched.setADStateListener((event, bundle) -> events.add(event));
        // An uncached key with the done flag counts as done, and start and finish on it fire no
        // listener event.
        assertTrue(manager.isTaskDone(unfetched));
        manager.startTask(unfetched);
        manager.finishTask(unfetched);
        assertTrue(events.isEmpty());
        // Without the done flag, the same uncached state is not done.
        assertFalse(manager.isTaskDone(adOf(manager.getDefaultMaterial(param("t3b", false, false)), "t3b", false)));
    }

    @Test
    public void renderViewShowsEachCardBranch() throws Exception {
        AdsObject download = adOf(manager.requestAd(ad("31"), param("t31", false, false), 3000), "t31", false);
        Paser paser = card(download);
        // Ads from the server have put_type 1 and interaction_type 2. The title is 体验 plus the app
        // name and sub_title is the ad's title. The download bar is shown and the action button is
        // hidden.
        manager.renderView(download, paser);
        assertEquals("体验Game 31", text(paser, "title"));
        assertEquals("Play game 31 for one minute", text(paser, "sub_title"));
        assertEquals(View.VISIBLE, paser.getViewById("downloadbar").getVisibility());
        assertEquals(View.GONE, paser.getViewById("action_btn").getVisibility());

        // put_type 2 gives the open-to-try branch: the button reads 去体验, the title gets the 打开体验
        // prefix, and there is no download bar. Each branch renders onto a newly built card.
        download.native_material.put_type = 2;
        paser = card(download);
        manager.renderView(download, paser);
        assertEquals("去体验", text(paser, "action_btn"));
        assertEquals("打开体验Game 31", text(paser, "title"));
        assertEquals(View.GONE, paser.getViewById("downloadbar").getVisibility());

        download.native_material.put_type = 1;
        // put_type 1 together with interaction_type 1 gives the card titled 浏览福利, with the action
        // button visible.
        download.native_material.interaction_type = 1;
        paser = card(download);
        manager.renderView(download, paser);
        assertEquals("浏览福利", text(paser, "title"));
        assertEquals(View.VISIBLE, paser.getViewById("action_btn").getVisibility());

        // An uncached key with done set renders as finished: the button reads 已完成 and is disabled.
        AdsObject done = adOf(manager.getDefaultMaterial(param("t32", false, false)), "t32", true);
        paser = card(done);
        manager.renderView(done, paser);
        assertEquals("已完成", text(paser, "action_btn"));
        assertFalse(paser.getViewById("action_btn").isEnabled());
    }

    @Test
    public void downloadBarShowsInstallOnceTheApkIsDownloaded() throws Exception {
        AdsObject adsObject = adOf(manager.requestAd(ad("33"), param("t33", false, false), 3000), "t33", false);
        boolean[] finished = new boolean[1];
        // DownloadMan is given the ad's click URL, and the callback flips finished once an entity
        // arrives with status 64206; rendering waits for that.
        DownloadMan.download(RuntimeEnvironment.getApplication(), adsObject, adsObject.getClickUrl(),
                entity -> finished[0] = entity.status == 64206);
        await(() -> finished[0]);
        Paser paser = card(adsObject);
        manager.renderView(adsObject, paser);
        // Polled, because the bar text may change after renderView returns.
        await(() -> text(paser, "downloadbar").equals("安装"));
    }

    @Test
    public void classifiesTreasureAds() throws Exception {
        AdsObject adsObject = adOf(manager.getDefaultMaterial(param("t4", false, false)), "t4", false);
        assertTrue(manager.isTreasureTask(adsObject));
        // switchDeepLinkToDownload is true here only for the treasure ad that has a market: deep
        // link and interaction_type 2. No link, interaction_type 1 or an empty task key each give
        // false.
        assertFalse(manager.switchDeepLinkToDownload(adsObject));
        adsObject.native_material.deep_link = "market://details?id=com.lechuan.mdwz";
        assertTrue(manager.switchDeepLinkToDownload(adsObject));
        adsObject.native_material.interaction_type = 1;
        assertFalse(manager.switchDeepLinkToDownload(adsObject));
        AdsObject plain = adOf(manager.getDefaultMaterial(param("t4", false, false)), "", false);
        plain.native_material.deep_link = "market://details?id=com.lechuan.mdwz";
        assertFalse(manager.isTreasureTask(plain));
        assertFalse(manager.switchDeepLinkToDownload(plain));
    }
}
