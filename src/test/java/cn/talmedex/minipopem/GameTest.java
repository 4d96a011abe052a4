package cn.talmedex.minipopem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.solrelin.checkversion.activity.CheckVersionActivity;
import cn.solrelin.checkversion.activity.NextActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mm.billing.MMBilling;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameTest.ShadowNewPopEM.class)
public class GameTest {
    /** Records the calls that reach the game's native side. */
    @Implements(NewPopEM.class)
    public static class ShadowNewPopEM extends ShadowActivity {
        /**
         * There is one list per shadowed Activity, read back through natives(game); each entry is
         * the method name plus its argument, e.g. "buyJinbi 1".
         */
        final List<String> natives = new ArrayList<>();

        @Implementation protected void buyJinbi(int type) { natives.add("buyJinbi " + type); }
        @Implementation protected void buyJinbiFromTips(int type) { natives.add("buyJinbiFromTips " + type); }
        @Implementation protected void clickBtn() { natives.add("clickBtn"); }
        @Implementation protected void gameResume() { natives.add("gameResume"); }
        @Implementation protected void finishDuijiang(String value) { natives.add("finishDuijiang " + value); }
    }

    /** Test only: the store answers paid. */
    @Implements(MMBilling.class)
    public static class PaidStore {
        @Implementation
        protected static void order(Context context, String payCode, int productId, int price,
                MMBilling.OnOrderListener listener) {
            listener.onOrderFinish(payCode, MMBilling.PAID);
        }
    }

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back with port(); the data path is
        // relative to the working directory.
        server = new StandInServer(0, "stubs/server-data.txt");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // A fixed ANDROID_ID makes getUDID predictable: it is the name-based UUID of the bytes of
        // "a1b2c3".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the activity that the launcher intent resolves to, as a launcher does. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // The Activity is resolved from the manifest's launcher entry, so the test follows the
        // manifest if the main Activity changes.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.talmedex.minipopem");
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, intent).setup();
        // Setup starts the version check thread; joining it and draining the main looper puts up
        // its update dialog before the caller looks.
        join("版本检查线程");
        return controller;
    }

    static NewPopEM game() throws Exception {
        return (NewPopEM) launch().get();
    }

    /** Waits for the app's thread of that name, then runs what it posted to the main thread. */
    static void join(String name) throws InterruptedException {
        // Threads that have already finished are not listed, so they are skipped; a live one is
        // waited on for at most 10 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                thread.join(10000);
            }
        }
        // Runs what the thread posted, e.g. CheckVersion's dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> natives(NewPopEM game) {
        return ((ShadowNewPopEM) Shadow.extract(game)).natives;
    }

    static boolean logged(String tag, String msg) {
        // This is a prefix match because many lines end with a Context's toString, as after
        // "UMGameAgent.init ".
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(msg));
    }

    static void send(NewPopEM game, int what) {
        // idle() runs the handler on the main looper before returning, so send() is synchronous
        // for the test.
        game.handler.sendEmptyMessage(what);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Message 400, the code typed, 兑换 pressed; gives the toast that follows. */
    static String redeem(NewPopEM game, String code) throws Exception {
        send(game, 400);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_duihuan_num)).setText(code);
        dialog.findViewById(R.id.btn_duijiang).performClick();
        // The 兑换 click starts a thread named 兑奖线程; join waits for it and runs what it posted, so
        // the toast read next is its result.
        join("兑奖线程");
        return ShadowToast.getTextOfLatestToast();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launcherStartsTheGame() throws Exception {
        NewPopEM game = game();
        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertSame(game, TransJNI.mactActivity);
        assertTrue(logged("Umeng", "UMGameAgent.init"));
        assertTrue(logged("MMBilling", "init"));
        // This is the update dialog from launch()'s check, since the server's record is newer than
        // the installed version code 1.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void quitDialogConfirmQueuesQuit() throws Exception {
        NewPopEM game = game();
        game.toQuitGame();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.quitgame_title), message(dialog));
        assertEquals(game.getString(R.string.quitgame_tishi), shadowOf(dialog).getTitle());
        assertEquals(game.getString(R.string.quxiao), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals(game.getString(R.string.queren), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the click only: message 100 ends the process
        // The confirm button only queues message 100, so the test checks that it is queued, not
        // that it ran.
        assertTrue(game.handler.hasMessages(100));
    }

    @Test
    public void statisticsGetEventsAndPages() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        ((NewPopEM) controller.get()).UMStatistics(7);
        assertTrue(logged("Umeng", "onEvent 7"));
        // The log is cleared so the next checks see only the page calls made by pause and resume.
        ShadowLog.clear();
        controller.pause().resume();
        assertTrue(logged("Umeng", "onPageEnd NewPopEM"));
        assertTrue(logged("Umeng", "onPageStart NewPopEM"));
    }

    @Test
    public void resultRecordReachesStatistics() throws Exception {
        game().resultInfo("2|3|1500|12|0|1");
        // The |-separated record arrives unchanged as the value of the testdata event.
        assertTrue(logged("Umeng", "onEvent testdata 2|3|1500|12|0|1"));
    }

    @Test
    public void callsForTheNativeSide() throws Exception {
        NewPopEM game = game();
        assertSame(game, NewPopEM.getInstance());
        assertEquals("1", NewPopEM.getAppVersionCode());
        assertEquals("minipopem", NewPopEM.getAPPKEY());
        // nameUUIDFromBytes is deterministic, so the same ANDROID_ID always yields the same UDID.
        assertEquals(UUID.nameUUIDFromBytes("a1b2c3".getBytes("utf8")).toString(), NewPopEM.getUDID());
    }

    @Test
    public void focusBackResumesTheGame() throws Exception {
        NewPopEM game = game();
        natives(game).clear();
        game.onWindowFocusChanged(false);
        // Losing focus calls nothing native; regaining it calls gameResume once.
        assertEquals(0, natives(game).size());
        game.onWindowFocusChanged(true);
        assertEquals(List.of("gameResume"), natives(game));
    }

    @Test
    public void unpaidPurchaseGrantsNothing() throws Exception {
        NewPopEM game = game();
        send(game, 1);
        // Message 1 orders pay code 30000887200909, product 179009 at price 1900. Without
        // PaidStore the order is answered as not paid, which EMMMBillingManager turns into status
        // 0, logged under tag pay as ------>0.
        assertTrue(logged("MMBilling", "order 30000887200909 product 179009 price 1900: not paid"));
        assertTrue(logged("pay", "------>0"));
        assertFalse(natives(game).contains("buyJinbi 1"));
    }

    @Test
    @Config(shadows = PaidStore.class)
    public void paidPurchasesGrantTheirItems() throws Exception {
        NewPopEM game = game();
        send(game, 1);
        send(game, 115);
        // Message 1 grants buyJinbi 1 and message 115 grants buyJinbiFromTips 5, in the order they
        // were sent.
        assertEquals(List.of("buyJinbi 1", "buyJinbiFromTips 5"), natives(game));
    }

    @Test
    public void redeemingACodeGrantsItsRewards() throws Exception {
        NewPopEM game = game();
        // STAR2026's record yields the type/number pairs (1,500), (2,3) and (3,2); the game passes
        // them comma-joined to finishDuijiang and names them in the dialog.
        assertEquals("领取成功", redeem(game, "STAR2026"));
        assertTrue(natives(game).containsAll(List.of("clickBtn", "finishDuijiang 1,500,2,3,3,2")));
        assertEquals("恭喜！您已成功领取500金币、3个十字炸弹、2个同色炸弹", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void redeemServerRefusalsAndFailure() throws Exception {
        NewPopEM game = game();
        // The first redeem spends the code for as long as this server runs, so the repeat gets
        // retcode 102; an unknown code gives 101 and a code past expiry gives 103.
        redeem(game, "STAR2026");
        assertEquals("兑换码已经使用", redeem(game, "STAR2026"));
        assertEquals("不存在此兑换码", redeem(game, "NOSUCHCODE"));
        assertEquals("兑换码已经过期", redeem(game, "OLDSTAR"));
        // With the server stopped the connection fails, and the game shows the same toast as when
        // there is no network.
        server.stop();
        assertEquals("无网络连接", redeem(game, "STAR2026"));
    }

    @Test
    public void redeemWithoutNetworkAndCancel() throws Exception {
        NewPopEM game = game();
        // With no active network, the game is expected to answer without sending any request.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("无网络连接", redeem(game, "STAR2026"));
        send(game, 400);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    static WebView webPage(NewPopEM game) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // The page is built from the same intent the game sent, so its extras reach WebActivity.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void message200OpensThePlayPage() throws Exception {
        NewPopEM game = game();
        send(game, 200);
        assertEquals("http://www.play.cn", shadowOf(webPage(game)).getLastLoadedUrl());
    }

    @Test
    public void message300ShowsDataOnItsBase() throws Exception {
        NewPopEM game = game();
        // A Bundle holding both url and data makes WebActivity call loadDataWithBaseURL with url
        // as the base.
        Message msg = game.handler.obtainMessage(300);
        Bundle data = new Bundle();
        data.putString("url", "http://www.play.cn/rank");
        data.putString("data", "<p>rank</p>");
        msg.setData(data);
        msg.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webPage(game)).getLastLoadDataWithBaseURL();
        assertEquals("http://www.play.cn/rank", page.baseUrl);
        assertEquals("<p>rank</p>", page.data);
    }

    @Test
    public void newerVersionIsOffered() throws Exception {
        NewPopEM game = game();
        // This is the dialog launch() left up; 更新 opens its url through an ACTION_VIEW intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://update.example/minipopem.apk", view.getDataString());
    }

    @Test
    public void versionNotNewerOffersNothing() throws Exception {
        // The installed code is raised to 2. The server's record is newer than 1 in the tests
        // above but not above 2, and the comparison is strict, so no dialog appears.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("cn.talmedex.minipopem").versionCode = 2;
        game();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checkVersionScreenChecksAndOpensNext() throws Exception {
        CheckVersionActivity screen = Robolectric.setupActivity(CheckVersionActivity.class);
        // CheckVersionActivity starts a check thread with the same name, so the same join applies.
        join("版本检查线程");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        screen.findViewById(R.id.btn_duijiang).performClick();
        assertEquals(NextActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
