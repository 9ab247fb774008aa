/*
 * Checks the static NativeUtil bridge under Robolectric. Each test launches AppActivity, whose
 * onCreate hands the activity to NativeUtil.appAct. The test then calls one bridge method and
 * inspects what the shadows recorded: started intents, content resolver inserts and updates,
 * toasts, requested orientation, or the messages Script.received collects for the game script.
 * Work that the code posts to the main looper becomes visible only after Script.idle runs it.
 */
package com.cocos.game;

import static com.cocos.game.Script.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilTest {
    private AppActivity activity;

    /**
     * A fresh activity per test keeps NativeUtil.appAct pointing at the activity whose shadow the
     * test reads.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void appStartHandsTheActivityToTheBridge() {
        assertSame(activity, NativeUtil.appAct);
        assertEquals("1.0.0", NativeUtil.getPackageVersionName());
        assertEquals(1, NativeUtil.getPackageVersionCode());
    }

    @Test
    public void shareTextOpensAChooserForPlainText() {
        NativeUtil.shareText("join me");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser wraps the real send intent in EXTRA_INTENT, so the text and MIME type are
        // checked on that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("join me", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextByAppLaunchesAnInstalledApp() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName main = new ComponentName("org.chat.app", "org.chat.app.Main");
        // Registering an activity with a MAIN and LAUNCHER filter makes the package resolve a
        // launcher activity under Robolectric.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        NativeUtil.shareTextByApp("{\"pkgName\":\"org.chat.app\",\"appName\":\"Chat\",\"shareUrl\":\"https://a.b\"}");

        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(Collections.emptyList(), Script.received());
    }

    @Test
    public void shareTextByAppTellsTheScriptToInstallAMissingApp() {
        // The Java literal yields JSON text Bob's\\App, parsed as Bob's\App; the expected call
        // escapes the quote as \' and the backslash as \\, so the name survives inside a
        // single-quoted script string.
        NativeUtil.shareTextByApp("{\"pkgName\":\"org.none\",\"appName\":\"Bob's\\\\App\",\"shareUrl\":\"x\"}");

        assertEquals(Collections.singletonList("window.toastInstallApp('Bob\\'s\\\\App')"), Script.received());
    }

    @Test
    public void openExternalBrowserViewsTheUrl() {
        NativeUtil.openExternalBrowser("https://example.com/a");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
    }

    @Test
    public void saveToGalleryWritesAJpegRowThenClearsPending() throws Exception {
        File png = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Robolectric numbers inserted rows from 1, so the first insert's Uri is
        // EXTERNAL_CONTENT_URI/1, and the registered stream captures whatever is written to it.
        resolver.registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written);

        NativeUtil.saveToGallery("{\"absPath\":\"" + png.getAbsolutePath() + "\",\"fName\":\"shot.jpg\"}");

        assertEquals("shot.jpg", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        byte[] jpeg = written.toByteArray();
        // 0xFF 0xD8 is the JPEG start-of-image marker, which shows the PNG was re-encoded rather
        // than copied as is.
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
        // The row is written while pending and then updated with IS_PENDING 0, so media readers
        // see it only once the bytes are complete.
        assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals(Collections.singletonList("window.toastSave()"), Script.received());
    }

    @Test
    public void deviceInfoHoldsBuildFieldsAndAtMostFiveFeatures() throws Exception {
        // Seven features are registered so that a cap of five is observable in the comma-separated
        // list.
        for (int i = 0; i < 7; i++) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = "feature." + i;
            shadowOf(activity.getPackageManager()).addSystemAvailableFeature(feature);
        }

        JSONObject info = new JSONObject(NativeUtil.getDeviceInfo());

        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertEquals(NativeUtil.getDisplayMetrics(), info.getString("displayMetrics"));
        assertEquals(5, info.getString("systemFeatures").split(",").length);
        assertEquals(NativeUtil.isPhysicalDevice(), info.getString("isPhysicalDevice"));
    }

    @Test
    public void showToastReusesOneToast() {
        NativeUtil.showToast("first");
        NativeUtil.showToast("second");

        assertEquals("second", ShadowToast.getTextOfLatestToast());
        // distinct() counts Toast objects, so 1 means the second call reused the first toast
        // instead of creating another one.
        assertEquals(1, shadowOf(activity.getApplication()).getShownToasts().stream().distinct().count());
    }

    @Test
    public void setOrientationTurnsPortraitOrLandscape() {
        NativeUtil.setOrientation("portrait");
        // The orientation change is applied through the main looper, so the looper is idled before
        // the requested orientation is read.
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        NativeUtil.setOrientation("landscape");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
