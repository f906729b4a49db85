/*
 * Each test drives the real activities under Robolectric against a stub server, then checks
 * labels, files, started intents, saved rows and the report lines the stub logged. Callbacks
 * posted to the main looper run only when it is advanced, so waitFor both sleeps, letting the
 * server and download threads work, and idles the looper while polling. DownloadCart and
 * DownloadLogic are process singletons shared by all tests, which is why tearDown clears every
 * appid the tests touch.
 */
package com.oblevex.store;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.oblevex.store.activity.EssentialAppActivity;
import com.oblevex.store.activity.MoreListActivity;
import com.oblevex.store.activity.ProviderActivity;
import com.oblevex.store.activity.RecoverAppActivity;
import com.oblevex.store.bean.ClickInfo;
import com.oblevex.store.bean.DmBean;
import com.oblevex.store.bean.StoreApkInfo;
import com.oblevex.store.data.DownloadCart;
import com.oblevex.store.data.DownloadLogic;
import com.oblevex.store.data.ReportLogic;
import com.oblevex.store.utils.ApkUtils;
import com.oblevex.store.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store's jobs, run the way a user runs them, against the stub store server on the port that
 * R.string.store_server names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class StoreJobsTest {

    /**
     * The Robolectric application, used as the Context for the store's static calls and for
     * reading strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null in tests that never start it, so tearDown checks before stopping it.
     */
    private StoreServer server;
    /**
     * The activity the store's screens are started from.
     */
    private final Activity host = Robolectric.setupActivity(Activity.class);

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Every appid the tests queue or mark; without this, a waiting or downloaded state would
        // change another test's labels.
        for (String appid : Arrays.asList("101", "102", "103", "104", "105", "106", "900")) {
            DownloadCart.getInstance().remove(appid);
            DownloadCart.getInstance().removeDownloadStatus(appid);
        }
    }

    private void startServer(boolean flagDownload) throws Exception {
        // The port must match R.string.store_server; flagDownload true makes the stub answer in
        // flag_download mode.
        server = new StoreServer(8090, "stubs/catalog.tsv", flagDownload);
    }

    /**
     * Starts the activity that was last asked for, as Android would.
     */
    private Activity next() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Built with the captured intent, so extras such as DOWN_LIST and OPEN_MODE reach
        // onCreate; setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 1000 rounds: each one sleeps 5 ms for the server and download threads, then
        // advances the main looper by 10 ms so posted callbacks run.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checked once more, so a timeout fails the test instead of passing silently.
        assertTrue(done.call());
    }

    private static List<TextView> buttons(Activity activity, final int buttonId) throws Exception {
        // The essential screen and the recover centre keep their rows in different RecyclerViews.
        final RecyclerView list = activity.findViewById(activity instanceof EssentialAppActivity
                ? R.id.essential_recycler : R.id.recover_recycler);
        // getChildCount counts only laid-out rows, so the tall screen from @Config is what lets
        // all seven rows exist at once.
        waitFor(() -> list.getChildCount() > 0);
        List<TextView> buttons = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            buttons.add(list.getChildAt(i).findViewById(buttonId));
        }
        return buttons;
    }

    private static List<String> labels(List<TextView> buttons) {
        List<String> labels = new ArrayList<>();
        for (TextView button : buttons) {
            labels.add(button.getText().toString());
        }
        return labels;
    }

    private void waitForLabel(Activity activity, int buttonId, int row, int label) throws Exception {
        // Re-reads the buttons every round, because rows may be rebound to other views after a
        // change.
        waitFor(() -> app.getString(label).equals(buttons(activity, buttonId).get(row).getText().toString()));
    }

    private static void tap(View button, int x, int y) {
        // ACTION_DOWN at (x, y) comes first, so the click that follows can report that position,
        // as the x=12&y=7 checks expect.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        button.performClick();
    }

    private long reports(String start) {
        // Locks the stub's list, which its threads append to while the test counts. Matching by
        // prefix means "report cd" also counts "report cd2" lines.
        synchronized (server.reports) {
            return server.reports.stream().filter(line -> line.startsWith(start)).count();
        }
    }

    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        // Makes getPackageInfo find the package with this versionCode, the only field ApkUtils
        // compares.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Records the download events, one "event appId" line each; progress ticks left out.
     */
    private static class Events extends ArrayList<String> implements DownloadLogic.DownloadListener {
        /**
         * Left empty because the number of ticks depends on how the stream splits into chunks.
         */
        public void onProgressListener(String appId) {
        }

        public void onError(String appId) {
            add("error " + appId);
        }

        public void onStart(String appId) {
            add("start " + appId);
        }

        public void onWaiting(String appId) {
            add("waiting " + appId);
        }

        public void onSuccess(String appId) {
            add("success " + appId);
        }
    }

    /**
     * In _self mode the list has seven rows, with the ad AdGame at index 5, and every row starts
     * as download.
     */
    @Test
    public void essentialListInAppShowsRowsWithAnAdAndReportsEachAppOnce() throws Exception {
        startServer(false);
        EssentialAppActivity.startForSelf(host);
        Activity activity = next();
        List<TextView> buttons = buttons(activity, R.id.app_down);
        assertEquals(7, buttons.size());
        View row = (View) buttons.get(0).getParent();
        assertEquals("WeatherNow", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        assertEquals("200.0KB", ((TextView) row.findViewById(R.id.app_size)).getText().toString());
        assertEquals("152.3万次下载", ((TextView) row.findViewById(R.id.app_count)).getText().toString());
        assertEquals("版本 2.3.1", ((TextView) row.findViewById(R.id.app_version)).getText().toString());
        assertEquals("AdGame", ((TextView) ((View) buttons.get(5).getParent()).findViewById(R.id.app_name)).getText());
        assertEquals(app.getString(R.string.download), buttons.get(6).getText().toString());
        // One ss report per row, the ad included.
        waitFor(() -> reports("report ss") == 7);
        ((RecyclerView) activity.findViewById(R.id.essential_recycler)).getAdapter().notifyDataSetChanged();
        buttons(activity, R.id.app_down);
        // Gives a duplicate report time to arrive; the count must stay at 7 after the rebind, so
        // each app is reported once, not once per bind.
        Thread.sleep(200);
        assertEquals(7, reports("report ss"));
    }

    /**
     * _one_pot mode leaves out the ad, giving six rows; started with no OPEN_MODE extra, the
     * screen finishes at once.
     */
    @Test
    public void essentialListFromOutsideHasNoAdAndClosesWithoutMode() throws Exception {
        startServer(false);
        EssentialAppActivity.startForOnePot(host);
        assertEquals(6, buttons(next(), R.id.app_down).size());
        assertTrue(Robolectric.buildActivity(EssentialAppActivity.class).setup().get().isFinishing());
    }

    @Test
    public void loadErrorShowsErrorViewAndReloadAsksAgain() throws Exception {
        // No server is running yet, so the first load fails and shows the error view.
        EssentialAppActivity.startForSelf(host);
        Activity activity = next();
        View error = activity.findViewById(R.id.error_view);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        startServer(false);
        // Reload asks the now-running server again; rows appear and the error view is hidden.
        activity.findViewById(R.id.btn_reload).performClick();
        assertEquals(7, buttons(activity, R.id.app_down).size());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void downloadReportsTouchQueuesBothFilesAndSavesRows() throws Exception {
        startServer(false);
        EssentialAppActivity.startForSelf(host);
        Activity activity = next();
        Events events = new Events();
        DownloadLogic.getInstance().setDownloadListener(events);
        List<TextView> buttons = buttons(activity, R.id.app_down);
        tap(buttons.get(0), 12, 7);
        // The label must read waiting right after the tap, with no looper advance in between.
        assertEquals(app.getString(R.string.waiting), buttons.get(0).getText().toString());
        tap(buttons.get(1), 3, 4);
        waitForLabel(activity, R.id.app_down, 0, R.string.install);
        waitForLabel(activity, R.id.app_down, 1, R.string.install);
        // Both waiting events come before the first start, because the single worker thread
        // finishes 101 before it starts 102.
        assertEquals(Arrays.asList("waiting 101", "waiting 102", "start 101", "success 101", "start 102",
                "success 102"), events);
        // 200 KB and 128 KB as served by the stub, saved under the app's files directory and named
        // after appname.
        assertEquals(204800, new File(DownloadLogic.buildUrl(app, "WeatherNow")).length());
        assertEquals(131072, new File(DownloadLogic.buildUrl(app, "NoteBook")).length());
        // The position 12,7 replaced the placeholders in the click report for 101.
        assertEquals(1, reports("report cd 101 x=12&y=7"));
        assertEquals(1, reports("report cd2 101"));
        // The prefix matches the dc reports of both 101 and 102, one per finished download.
        waitFor(() -> reports("report dc 10") == 2);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("store.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT app_id, down_url, rep_dc FROM download ORDER BY _id", null)) {
            assertTrue(rows.moveToFirst());
            assertEquals("101", rows.getString(0));
            assertTrue(rows.getString(1).endsWith("/apk/101"));
            assertTrue(rows.getString(2).contains("rpt/dc/101"));
            assertTrue(rows.moveToNext());
            assertEquals("102", rows.getString(0));
        }
    }

    /**
     * In flag_download mode the click report keeps its placeholders, and the file URL comes from
     * the reply to that report.
     */
    @Test
    public void flagDownloadTakesTheUrlFromTheClickReplyAndFailsWithoutIt() throws Exception {
        startServer(true);
        EssentialAppActivity.startForSelf(host);
        Activity activity = next();
        List<TextView> buttons = buttons(activity, R.id.app_down);
        tap(buttons.get(0), 12, 7);
        waitForLabel(activity, R.id.app_down, 0, R.string.install);
        assertEquals(204800, new File(DownloadLogic.buildUrl(app, "WeatherNow")).length());
        assertEquals(1, reports("report cd 101 x=__X__&y=__Y__"));

        StoreApkInfo second = (StoreApkInfo) buttons.get(1).getTag();
        // Points 102's click report at its ss URL, whose reply is expected to carry no download
        // URL, so the download must fail with the down_failed toast and leave no cart entry.
        second.rpt_cd.set(0, second.rpt_ss.get(0));
        tap(buttons.get(1), 1, 1);
        waitFor(() -> app.getString(R.string.down_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(DownloadCart.getInstance().getApkStatus("102"));
        assertNull(DownloadCart.getInstance().getDownloadStatus("102"));
    }

    /**
     * An installed older notes app reads update, and updating sends no click report of either
     * kind.
     */
    @Test
    public void updateOfAnOlderInstalledAppDownloadsWithoutClickReport() throws Exception {
        install("com.example.notes", 100);
        startServer(false);
        EssentialAppActivity.startForSelf(host);
        Activity activity = next();
        TextView update = buttons(activity, R.id.app_down).get(1);
        assertEquals(app.getString(R.string.update), update.getText().toString());
        tap(update, 5, 5);
        waitForLabel(activity, R.id.app_down, 1, R.string.install);
        assertEquals(0, reports("report cd"));
    }

    /**
     * An empty file plus a downloaded cart state gives the install label; the intent carries the
     * FileProvider URI and the package-archive type.
     */
    @Test
    public void installHandsTheFileToTheInstallerAndAMissingFileClearsTheCart() throws Exception {
        File file = new File(DownloadLogic.buildUrl(app, "WeatherNow"));
        new FileOutputStream(file).close();
        DownloadCart.getInstance().setApkStatus("101", DownloadCart.STATUS_DOWNLOADED);
        startServer(false);
        EssentialAppActivity.startForSelf(host);
        Activity activity = next();
        TextView install = buttons(activity, R.id.app_down).get(0);
        assertEquals(app.getString(R.string.install), install.getText().toString());
        install.performClick();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.oblevex.store.fileprovider/apk/WeatherNow.apk", installer.getDataString());

        // With the file gone, tryInstall returns false, nothing starts and the row goes back to
        // download.
        assertTrue(file.delete());
        install.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        waitForLabel(activity, R.id.app_down, 0, R.string.download);
    }

    /**
     * An install at versionCode 231 with a launcher activity reads open, and the tap starts that
     * activity.
     */
    @Test
    public void openStartsTheInstalledApp() throws Exception {
        install("com.example.weather", 231);
        ComponentName main = new ComponentName("com.example.weather", "com.example.weather.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        startServer(false);
        EssentialAppActivity.startForSelf(host);
        TextView open = buttons(next(), R.id.app_down).get(0);
        assertEquals(app.getString(R.string.open), open.getText().toString());
        open.performClick();
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    /**
     * Of four saved packages, the installed one and the one the stub does not know are dropped
     * from the rows and from storage; loadWash re-reads preferences to show that the shorter list
     * was saved.
     */
    @Test
    public void recoverCentreDropsInstalledAndUnknownPackagesAndSavesTheList() throws Exception {
        install("com.example.weather", 1);
        startServer(false);
        DownloadCart.getInstance().setWashCart(app,
                Arrays.asList("com.example.weather", "com.example.notes", "com.example.maps", "org.unknown"));
        RecoverAppActivity.start(host);
        Activity activity = next();
        assertEquals(Arrays.asList("恢复", "恢复"), labels(buttons(activity, R.id.recover_app_recover)));
        assertEquals("MapGo", ((TextView) ((View) buttons(activity, R.id.recover_app_recover).get(1).getParent())
                .findViewById(R.id.recover_app_name)).getText().toString());
        DownloadCart.getInstance().loadWash(app);
        assertEquals(Arrays.asList("com.example.notes", "com.example.maps"),
                DownloadCart.getInstance().getWashCart().washList);
    }

    /**
     * Runs once with only an installed package and once with only an unknown one: each time the
     * screen finishes, shows the toast and clears the saved list.
     */
    @Test
    public void recoverCentreWithNothingToRecoverSaysSoAndCloses() throws Exception {
        install("com.example.weather", 1);
        startServer(false);
        for (String pkg : Arrays.asList("com.example.weather", "org.unknown")) {
            DownloadCart.getInstance().setWashCart(app, Arrays.asList(pkg));
            RecoverAppActivity.start(host);
            Activity activity = next();
            waitFor(activity::isFinishing);
            assertEquals("暂无需要恢复的应用", ShadowToast.getTextOfLatestToast());
            assertNull(DownloadCart.getInstance().getWashCart());
        }
    }

    /**
     * Recovering notes alone reports its own tap; one-key recovery then reports 105 with the
     * one-key tap and does not report 102 again.
     */
    @Test
    public void recoverOneAppThenOneKeyRecoversTheRest() throws Exception {
        startServer(false);
        DownloadCart.getInstance().setWashCart(app,
                Arrays.asList("com.example.notes", "com.example.maps", "com.example.calc"));
        RecoverAppActivity.start(host);
        Activity activity = next();
        tap(buttons(activity, R.id.recover_app_recover).get(0), 9, 8);
        waitForLabel(activity, R.id.recover_app_recover, 0, R.string.install);
        assertEquals(1, reports("report cd 102 x=9&y=8"));
        // One-key recovery reports the position of its own button, 30,20.
        tap(activity.findViewById(R.id.one_key_recover), 30, 20);
        waitForLabel(activity, R.id.recover_app_recover, 2, R.string.install);
        waitForLabel(activity, R.id.recover_app_recover, 1, R.string.install);
        assertEquals(1, reports("report cd 105 x=30&y=20"));
        assertEquals(1, reports("report cd 102"));
        // 64 KB for CalcPro, the third package.
        assertEquals(65536, new File(DownloadLogic.buildUrl(app, "CalcPro")).length());
    }

    /**
     * With DOWN_LIST the launcher goes through MoreListActivity, which saves the list in order,
     * closes itself and opens the recover centre.
     */
    @Test
    public void launcherForwardsDownListToTheRecoverCentreElseTheEssentialList() throws Exception {
        Robolectric.buildActivity(ProviderActivity.class,
                new Intent().putExtra("DOWN_LIST", "com.example.notes,com.example.maps")).setup();
        Activity more = next();
        assertTrue(more instanceof MoreListActivity);
        assertTrue(more.isFinishing());
        assertEquals(RecoverAppActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("com.example.notes", "com.example.maps"),
                DownloadCart.getInstance().getWashCart().washList);

        // Without DOWN_LIST the essential list opens with OPEN_MODE _one_pot.
        Robolectric.buildActivity(ProviderActivity.class).setup();
        assertFalse(next().getIntent().hasExtra("DOWN_LIST"));
        Intent essential = shadowOf(app).getNextStartedActivity();
        assertEquals(EssentialAppActivity.class.getName(), essential.getComponent().getClassName());
        assertEquals("_one_pot", essential.getStringExtra("OPEN_MODE"));
    }

    /**
     * 1536 / 1024 = 1.5 gives 1.5KB; 3221225472 divided by 1024 three times is 3.0, giving 3.0GB;
     * a unit inside the string makes Long.parseLong throw.
     */
    @Test
    public void rowTextsFollowSizeAndCountSteps() {
        assertEquals("512B", Utils.readableFileSize("512"));
        assertEquals("1.5KB", Utils.readableFileSize("1536"));
        assertEquals("3.0GB", Utils.readableFileSize("3221225472"));
        assertThrows(NumberFormatException.class, () -> Utils.readableFileSize("12 MB"));
        assertEquals("9999次下载", Utils.downloadNum(9999));
        assertEquals("1.0万次下载", Utils.downloadNum(10000));
        assertEquals("1.0亿次下载", Utils.downloadNum(100000000));
    }

    /**
     * Waiting (4) beats an install that meets 231; downloaded gives 3 at 231 but 2 at 232; with
     * the cart cleared, the older install gives 1.
     */
    @Test
    public void statusPutsTheCartsQueueFirstThenInstalledThenDownloaded() {
        DownloadCart cart = DownloadCart.getInstance();
        assertEquals(0, ApkUtils.getStatus(app, "101", "com.example.weather", 231));
        install("com.example.weather", 231);
        cart.setApkStatus("101", DownloadCart.STATUS_WAITING);
        assertEquals(4, ApkUtils.getStatus(app, "101", "com.example.weather", 231));
        cart.setApkStatus("101", DownloadCart.STATUS_DOWNLOADED);
        assertEquals(3, ApkUtils.getStatus(app, "101", "com.example.weather", 231));
        assertEquals(2, ApkUtils.getStatus(app, "101", "com.example.weather", 232));
        cart.remove("101");
        assertEquals(1, ApkUtils.getStatus(app, "101", "com.example.weather", 232));
        assertEquals(1, ApkUtils.checkNeedDownload(app, "com.example.weather", 0));
        assertEquals(0, ApkUtils.checkNeedDownload(app, "com.example.weather", 232));
    }

    /**
     * The placeholders stay when the flag is 0 even with a position, and when the flag is 1
     * without one; POST and GET both reach the stub.
     */
    @Test
    public void clickReportKeepsItsPlaceholdersUnlessFlagged() throws Exception {
        startServer(false);
        List<String> urls = Arrays.asList("http://localhost:8090/rpt/cd/101?x=__X__&y=__Y__");
        ReportLogic.report(app, "POST", urls, 0, new ClickInfo(1, 2));
        waitFor(() -> reports("report cd 101 x=__X__&y=__Y__") == 1);
        ReportLogic.report(app, "GET", urls, 1, null);
        waitFor(() -> reports("report cd 101 x=__X__&y=__Y__") == 2);
    }

    /**
     * An unknown apk path makes the download fail; the cart state is gone and no partial file is
     * left.
     */
    @Test
    public void failedDownloadClearsTheCartAndTellsTheListeners() throws Exception {
        startServer(false);
        DmBean bean = new DmBean();
        bean.appId = "900";
        bean.appName = "Gone";
        bean.downUrl = "http://localhost:8090/apk/999";
        Events events = new Events();
        DownloadLogic.getInstance().setDownloadListener(events);
        DownloadLogic.getInstance().addQueue(bean);
        waitFor(() -> events.contains("error 900"));
        assertNull(DownloadCart.getInstance().getApkStatus("900"));
        assertFalse(new File(DownloadLogic.buildUrl(app, "Gone")).exists());
    }
}
