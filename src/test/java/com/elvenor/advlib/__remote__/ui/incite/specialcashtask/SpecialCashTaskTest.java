/*
 * Drives FrontActivity and its special cash task screen under Robolectric against the local ad
 * server, with TrafficStats replaced by ShadowTrafficStats. Each test opens the screen for a slot
 * through open, which passes extras and waits until the ad's views appear or the activity
 * finishes. The test then checks texts by view tag, clicks, key presses, dialogs, broadcasts,
 * toasts and the reports the server recorded. withServerDown points advlib.host at a closed port
 * so that loading fails.
 */
package com.elvenor.advlib.__remote__.ui.incite.specialcashtask;

import static com.elvenor.advlib.TestSupport.await;
import static com.elvenor.advlib.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvenor.advlib.TestSupport;
import com.elvenor.advlib.ui.front.FrontActivity;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AdServer;
import stubs.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrafficStats.class)
public class SpecialCashTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    /** Opens the screen for the slot with extra pairs (name, value) and waits until it shows an ad or closes. */
    private ActivityController<FrontActivity> open(String slot, String... extras) throws Exception {
        Intent intent = new Intent(app, FrontActivity.class).putExtra("adslotid", slot);
        // Extras come as name and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup runs create, start, postCreate, resume and visible, so the screen is fully up
        // before the wait.
        ActivityController<FrontActivity> controller = Robolectric.buildActivity(FrontActivity.class, intent).setup();
        FrontActivity activity = controller.get();
        await(() -> activity.isFinishing() || find(activity, "app") != null);
        return controller;
    }

    private static String text(FrontActivity activity, String id) {
        return find(activity, id).getText().toString();
    }

    private static void withServerDown(Runnable run) {
        // Nothing is expected to listen on port 1, so requests fail. The finally restores the real
        // host even when an assertion inside fails; TestSupport.host must already be set, because
        // System.setProperty rejects a null value.
        System.setProperty("advlib.host", "http://localhost:1");
        try {
            run.run();
        } finally {
            System.setProperty("advlib.host", TestSupport.host);
        }
    }

    @Test
    public void opensWithSpinnerThenShowsTheSlotsAd() throws Exception {
        // Only create runs, so the screen is caught before the ad arrives, while the first child
        // of the content view still holds a ProgressBar.
        FrontActivity activity = Robolectric.buildActivity(FrontActivity.class,
                new Intent(app, FrontActivity.class).putExtra("adslotid", "41")).create().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
        await(() -> find(activity, "app") != null);
        // Game 41 comes from the server's ad for slot 41; the other texts are the screen's
        // defaults.
        assertEquals("Game 41", text(activity, "app"));
        assertEquals("提现任务", text(activity, "active"));
        assertEquals("激活0.3元提现特权", text(activity, "title"));
        assertEquals("立即下载", text(activity, "btn"));
        assertEquals("下载安装APP并打开试玩1分钟，\n即可解锁0.3元提现特权", text(activity, "tip"));
    }

    @Test
    public void tipsAndLoadFailureRules() throws Exception {
        // tips is a JSON object whose active_name and title_tip replace the default texts for
        // active and title.
        FrontActivity custom = open("42", "tips", "{\"active_name\":\"新人任务\",\"title_tip\":\"试玩领1元\"}").get();
        assertEquals("新人任务", text(custom, "active"));
        assertEquals("试玩领1元", text(custom, "title"));
        // Malformed or empty tips keep the defaults instead of failing the screen.
        assertEquals("提现任务", text(open("42", "tips", "{not json").get(), "active"));
        assertEquals("提现任务", text(open("42", "tips", "").get(), "active"));
        // The lambda wraps checked exceptions in AssertionError, because Runnable cannot throw
        // them.
        withServerDown(() -> {
            try {
                FrontActivity failed = open("43").get();
                // When loading fails, the screen finishes with a server-timeout toast.
                assertTrue(failed.isFinishing());
                assertEquals("服务器超时,请稍候再试", ShadowToast.getTextOfLatestToast());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void downloadClickReportsDownloadsAndAsksToInstall() throws Exception {
        FrontActivity activity = open("51").get();
        find(activity, "btn").performClick();
        Intent[] install = new Intent[1];
        await(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The started activity must be an apk install view whose file name is the ad's package,
        // com.example.game51, followed by .apk.
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(install[0].getData().getPath().endsWith("com.example.game51.apk"));
        assertEquals("立即安装", text(activity, "btn"));
        // REPORTS is static and shared by all tests, so only reports naming this ad's package are
        // counted, and they must be exactly two. The apkdown events ec4 and click_again are then
        // looked for among all reports.
        await(() -> AdServer.REPORTS.stream().filter(r -> r.contains("pkg=com.example.game51")).count() == 2);
        assertTrue(AdServer.REPORTS.toString().contains("op=apkdown&event=ec4"));
        assertTrue(AdServer.REPORTS.toString().contains("op=apkdown&event=click_again"));
    }

    @Test
    public void rulesDialogSwapsTextsForAnotherSourceAndCloses() throws Exception {
        FrontActivity activity = open("61").get();
        find(activity, "rule").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView context = dialog.getWindow().getDecorView().findViewWithTag("context");
        // With no pkgname extra, the rule text opens with a default source name; the view tagged
        // close dismisses the dialog.
        assertTrue(context.getText().toString().startsWith("1. 趣头条的提现任务"));
        dialog.getWindow().getDecorView().findViewWithTag("close").performClick();
        assertFalse(dialog.isShowing());

        // Given pkgname and tips, the rule text names that source and active_name, and uses
        // active_name2 as the reward being unlocked.
        activity = open("61", "pkgname", "彩蛋视频", "tips", "{\"active_name\":\"彩蛋任务\",\"active_name2\":\"1元红包\"}").get();
        find(activity, "rule").performClick();
        context = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("context");
        assertTrue(context.getText().toString().startsWith("1. 彩蛋视频的彩蛋任务"));
        assertTrue(context.getText().toString().contains("即可解锁1元红包。"));
    }

    @Test
    public void backClickAndBackKeyClose() throws Exception {
        FrontActivity activity = open("62").get();
        find(activity, "back").performClick();
        assertTrue(activity.isFinishing());
        activity = open("62").get();
        // A volume key must not both count as handled and close the screen.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
                && activity.isFinishing());
        // Back returns true, so FrontActivity skips Activity's own handling, and the wrapper
        // itself finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playingOneMinuteAfterInstallCompletesTheTask() throws Exception {
        ActivityController<FrontActivity> controller = open("81", "taskAtn", "atn1", "pkgname", "彩蛋视频", "extra", "x1");
        FrontActivity activity = controller.get();
        find(activity, "btn").performClick();
        await(() -> shadowOf(activity).getNextStartedActivity() != null);
        // Pausing and stopping mirror leaving the screen for the installer. The package is then
        // installed with uid 10081 and announced with ACTION_PACKAGE_ADDED.
        controller.pause().stop();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game81";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = 10081;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game81")));
        shadowOf(Looper.getMainLooper()).idle();
        // After the install broadcast, the button and tip ask the user to open the app and play
        // for one minute.
        assertEquals("打开App玩1分钟", text(activity, "btn"));
        assertEquals("还差1步解锁0.3元提现特权！", text(activity, "tip"));

        // One simulated minute without traffic does not complete the task; the 300 ms real sleep
        // lets background work post its results before the looper is idled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // The uid passed here is 10081, the one given to the installed package; only after this
        // call does the next simulated minute finish the screen.
        ShadowTrafficStats.add(10081, 4096, 512);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(activity::isFinishing);
        // This is the message the server's /task handler returns for a body that contains
        // search_id and app_package.
        assertEquals("任务完成，奖励已发放", ShadowToast.getTextOfLatestToast());
        // The completion broadcast carries status 0 and echoes the slot and the taskAtn, pkgname
        // and extra values from the opening intent.
        Intent done = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.elvenor.advlib.action.SPECIAL_TASK".equals(i.getAction())).findFirst().get();
        assertEquals("0", done.getStringExtra("status"));
        assertEquals("81", done.getStringExtra("adslotid"));
        assertEquals("atn1", done.getStringExtra("taskAtn"));
        assertEquals("彩蛋视频", done.getStringExtra("pkgname"));
        assertEquals("x1", done.getStringExtra("extra"));
        // Both reports are polled for, because they reach the server asynchronously.
        await(() -> AdServer.REPORTS.toString().contains("event=REPORT_USE_APP_ONE_MIN&sid="));
        await(() -> AdServer.REPORTS.toString().contains("event=eam&"));
    }

    @Test
    public void theSlotsLastAdIsReusedUnlessUnlimited() throws Exception {
        // The first open fetches and shows the slot's ad, then is torn down completely before the
        // server goes away.
        open("71").pause().stop().destroy();
        withServerDown(() -> {
            try {
                FrontActivity reused = open("71").get();
                // Even with the server down, a second open shows Game 71, the last ad for the
                // slot.
                assertEquals("Game 71", text(reused, "app"));
                // unlimitedReq 1 skips that reuse, so the failing fetch closes the screen and no
                // app view is ever added.
                Intent unlimited = new Intent(app, FrontActivity.class).putExtra("adslotid", "71").putExtra("unlimitedReq", 1);
                FrontActivity fresh = Robolectric.buildActivity(FrontActivity.class, unlimited).setup().get();
                await(fresh::isFinishing);
                assertNull(find(fresh, "app"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
