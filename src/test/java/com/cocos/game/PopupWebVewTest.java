/*
 * Covers the customer-service popup that NativeUtil.showPopupWebView opens over AppActivity. Its
 * web view starts hidden and is revealed later, and a draggable button asks for confirmation
 * before closing. The page client pushes login info for only one type combination, t.me links
 * leave the app, and file inputs go through AppActivity.choosePic. Long-pressing an image can save
 * it after a storage prompt. Each test opens the popup through open, which idles the looper and
 * takes the latest PopupWindow, then calls the web view's registered clients and listeners
 * directly, because no page is actually rendered.
 */
package com.cocos.game;

import static com.cocos.game.Script.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PopupWebVewTest {
    /**
     * Holds every text key the popup's dialogs read; the last test shows that a JSON lacking keys
     * throws before any popup exists.
     */
    private static final String LANG = "{\"reminder\":\"Reminder\",\"confirm_quit\":\"Quit?\",\"txt_confirm\":\"OK\","
            + "\"cancel\":\"Cancel\",\"save_img_tip1\":\"Allow storage?\",\"save_img_tip2\":\"Allow\","
            + "\"save_img_tip3\":\"Save\",\"save_img_tip4\":\"Save this image?\",\"save_img_tip5\":\"Yes\","
            + "\"save_img_tip6\":\"Saved\",\"save_img_tip7\":\"No\"}";
    /**
     * userName contains escaped double quotes, so the login-info test can check that they stay
     * escaped in the pushed script.
     */
    private static final String CS_INFO = "{\"userId\":\"u1\",\"userName\":\"Ann \\\"A\\\"\",\"language\":\"en\","
            + "\"phone\":\"1\",\"email\":\"a@b.c\",\"desc\":\"d\",\"labels\":[\"vip\",\"new\"]}";

    private AppActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * webViewType and csType select behaviour; among the combinations tried, only 1 with 2 pushes
     * login info.
     */
    private PopupWindow open(int webViewType, int csType) {
        NativeUtil.showPopupWebView("https://cs.example/chat", webViewType, LANG, CS_INFO, csType);
        idle();
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private static WebView webView(PopupWindow popup) {
        return popup.getContentView().findViewById(R.id.popupwebView);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensRevealsAndClosesOnConfirm() throws Exception {
        PopupWindow popup = open(1, 2);
        WebView web = webView(popup);
        View button = popup.getContentView().findViewById(R.id.draggableButton);
        assertTrue(popup.isShowing());
        assertEquals("https://cs.example/chat", shadowOf(web).getLastLoadedUrl());
        // The page starts invisible; the loop below polls for up to 10 seconds, idling the looper
        // each round, until it becomes visible.
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());

        for (int i = 0; i < 100 && web.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(View.VISIBLE, web.getVisibility());

        button.performClick();
        // Cancel leaves the popup open; only the positive button closes it.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(popup.isShowing());

        button.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(popup.isShowing());
        // Closing destroys the web view and sends a single closeMaskUI message to the script.
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(Collections.singletonList("closeMaskUI: "), Script.received());
    }

    @Test
    public void theButtonDragsWithoutClickingAndClicksOnATap() {
        View button = open(2, 1).getContentView().findViewById(R.id.draggableButton);
        float x = button.getX();
        float y = button.getY();

        // With no location offset, raw coordinates equal the given x and y: a move from 10,10 to
        // 70,50 is a 60,40 shift (distance 72). The assertions require this to exceed the touch
        // slop, so the button moves by exactly that amount and the lift opens no dialog.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 70, 50);
        touch(button, MotionEvent.ACTION_UP, 70, 50);
        idle();
        assertEquals(x + 60, button.getX(), 0.5f);
        assertEquals(y + 40, button.getY(), 0.5f);
        assertNull(ShadowDialog.getLatestDialog());

        // A down and up at the same point stays under the slop, so the tap clicks and shows the
        // confirm dialog.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        idle();
        assertTrue(latestDialog().isShowing());
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void loginInfoIsPushedOnlyForType1WithCsType2() {
        WebView web = webView(open(1, 2));
        // onPageFinished is called by hand because no page really loads under Robolectric.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://cs.example/chat");
        // CS_INFO fields map to the pushed keys: userId to user_id, desc to description and labels
        // to label_names, with the quotes in the name still escaped.
        assertEquals("ssq.push('setLoginInfo', {user_id: \"u1\",user_name: \"Ann \\\"A\\\"\",language: \"en\","
                        + "phone: \"1\",email: \"a@b.c\",description: \"d\",label_names: [\"vip\",\"new\"]});",
                shadowOf(web).getLastEvaluatedJavascript());

        // The combinations 2,2 and 1,1 must evaluate no script at all.
        for (int[] types : new int[][]{{2, 2}, {1, 1}}) {
            WebView other = webView(open(types[0], types[1]));
            shadowOf(other).getWebViewClient().onPageFinished(other, "https://cs.example/chat");
            assertNull(shadowOf(other).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void onlyTelegramLinksOpenOutsideTheApp() {
        WebView web = webView(open(2, 1));
        WebViewClient client = shadowOf(web).getWebViewClient();

        // True means the web view does not load the link itself; it is opened instead by a VIEW
        // intent carrying FLAG_ACTIVITY_NEW_TASK.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://t.me/support")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://t.me/support", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // False lets the web view load other URLs itself, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://cs.example/faq")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFileInputGetsThePickOrNullWhenCancelled() {
        WebView web = webView(open(2, 1));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        Uri picked = Uri.parse("content://media/external/images/media/3");

        // The chrome client hands the callback to AppActivity.choosePic, which starts the chooser
        // for a result; receiveResult delivers into AppActivity.onActivityResult.
        assertTrue(chrome.onShowFileChooser(web, received::add, new ImageChooser()));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));

        chrome.onShowFileChooser(web, received::add, new ImageChooser());
        // A cancelled result with no data reaches the page callback as null instead of an empty
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    @Test
    public void longPressOnAnImageAsksForStorageThenSavesItIntoPictures() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Serves a 3 by 3 PNG on a free local port so the saver has a real image to download.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cat.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            WebView web = webView(open(2, 1));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cat.png";
            // The hit-test result is where the long-press listener finds the image type and URL.
            shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));

            // With storage denied, confirming the first dialog only requests the permission, with
            // request code 1001, and saves nothing.
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            View.OnLongClickListener longPress = shadowOf(web).getOnLongClickListener();
            longPress.onLongClick(web);
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertTrue(longPress.onLongClick(web));
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();

            // The save finishes asynchronously, so the loop waits up to 5 seconds for the
            // media-scan broadcast that announces the file.
            Intent scan = null;
            for (int i = 0; i < 100 && scan == null; i++) {
                Thread.sleep(50);
                for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
                    if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())) {
                        scan = sent;
                    }
                }
            }
            // The scan intent's file Uri gives the saved path, which must lie directly in the
            // public Pictures directory.
            File saved = new File(scan.getData().getPath());
            assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
            assertTrue(saved.length() > 0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aLangJsonLackingAKeyFailsBeforeAnyWebViewSetup() {
        // Only reminder is present, so reading the other keys throws and no PopupWindow is ever
        // created.
        assertThrows(RuntimeException.class, () -> NativeUtil.showPopupWebView(
                "https://cs.example/chat", 1, "{\"reminder\":\"Reminder\"}", CS_INFO, 2));
        assertNull(shadowOf(activity.getApplication()).getLatestPopupWindow());
    }

    /**
     * Builds a main-frame GET request with a gesture for the given URL, enough to call
     * shouldOverrideUrlLoading directly.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Params for a single image pick; createIntent supplies the GET_CONTENT intent that choosePic
     * starts.
     */
    private static final class ImageChooser extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }
}
