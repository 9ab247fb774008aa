/*
 * Tests the forced APK update flow and the related install and cleanup helpers of NativeUtil.
 * setUp starts the activity, serves a fixed-size body at /game.apk from a local HTTP server, and
 * binds the updater library's DownloadService so that the download actually runs. confirmUpdate
 * opens the update dialog with LANG's texts, presses confirm and returns the progress dialog that
 * replaces it. The download tests then wait for the finish or failure toast. The install tests
 * check the intent started for the unknown-sources settings page or for viewing the APK through a
 * FileProvider.
 */
package com.cocos.game;

import static com.cocos.game.Script.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.king.app.updater.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Holds the texts the update dialogs and toasts use; downloadingTxt ends in a space because
     * the progress label appends the percentage, giving "Downloading 100%".
     */
    private static final String LANG = "{\"upgradeTxt\":\"Upgrade\",\"reDownloadTxt\":\"Already downloading\","
            + "\"downloadOverTxt\":\"Downloaded\",\"downloadFailTxt\":\"Download failed\","
            + "\"cancelDownloadTxt\":\"Cancelled\",\"downloadingTxt\":\"Downloading \","
            + "\"versionUpdateTxt\":\"Updating\",\"getDownloadData\":\"Connecting\"}";

    private AppActivity activity;
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        app = activity.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            // 256 * 1024 = 262144 bytes, the same size that confirmUpdate passes as a string, so
            // the progress can reach exactly 100%.
            byte[] apk = new byte[256 * 1024];
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        // Robolectric connects bindService only to a binder the test registers.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls up to 400 rounds of 25 ms, about 10 seconds, idling the looper each round so posted
     * toasts appear; the final assert then reports the last toast seen.
     */
    private static void idleUntilToast(String text) throws InterruptedException {
        for (int i = 0; i < 400 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private Dialog confirmUpdate(String path) {
        NativeUtil.apkForceUpdateDialog(url(path), "262144", "New version", "Please update", LANG);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New version", ((TextView) dialog.findViewById(R.id.tvDialogTitle)).getText().toString());
        assertEquals("Please update", ((TextView) dialog.findViewById(R.id.tvDialogContent)).getText().toString());
        TextView confirm = dialog.findViewById(R.id.btnDialogConfirm);
        assertEquals("Upgrade", confirm.getText().toString());
        confirm.performClick();
        idle();
        // Confirming closes the prompt, so the latest dialog afterwards is the progress dialog
        // that the download opened.
        assertFalse(dialog.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void confirmingDownloadsWithProgressThenInstalls() throws Exception {
        Dialog progress = confirmUpdate("/game.apk");
        assertEquals("Updating", ((TextView) progress.findViewById(R.id.tvDialogTitle)).getText().toString());

        idleUntilToast("Downloaded");

        assertEquals("Downloading 100%", ((TextView) progress.findViewById(R.id.tvProgress)).getText().toString());
        assertFalse(progress.isShowing());
        // The install intent comes from the application context, so it is read from the app's
        // shadow rather than the activity's; it uses the AppUpdaterFileProvider authority.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.cocos.game.AppUpdaterFileProvider", install.getData().getAuthority());
    }

    @Test
    public void aFailedDownloadToastsTheFailure() throws Exception {
        // The server has no context for /missing.apk, so it answers 404 and the download fails.
        Dialog progress = confirmUpdate("/missing.apk");

        idleUntilToast("Download failed");
        assertFalse(progress.isShowing());
    }

    @Test
    public void installAppAsksForUnknownSourcesWhenItMayNotInstall() {
        // If the app may not request installs, installApp opens the unknown-sources settings page
        // for its own package instead of the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);

        NativeUtil.installApp(new File(activity.getFilesDir(), "game.apk").getAbsolutePath());

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.cocos.game", settings.getDataString());
    }

    @Test
    public void installAppViewsTheApkThroughTheFileProvider() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        // The APK lies in the external files directory; the view intent grants read permission so
        // that the installer can open the content Uri.
        NativeUtil.installApp(new File(activity.getExternalFilesDir(null), "game.apk").getAbsolutePath());

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.cocos.game.provider", view.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void clearHotUpdateResDeletesBothFoldersWithTheirContents() throws Exception {
        // A nested directory holding a file shows that the deletion is recursive.
        File remote = new File(activity.getFilesDir(), "oops_framework_remote/assets/main");
        File temp = new File(activity.getFilesDir(), "oops_framework_remote_temp");
        assertTrue(remote.mkdirs() && temp.mkdirs());
        assertTrue(new File(remote, "index.js").createNewFile());

        NativeUtil.clearHotUpdateRes(activity);

        assertFalse(new File(activity.getFilesDir(), "oops_framework_remote").exists());
        assertFalse(temp.exists());
        // Only the two folders are removed; the files directory itself remains.
        assertTrue(activity.getFilesDir().exists());
    }
}
