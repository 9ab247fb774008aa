/*
 * Drives the web popup through the NativeUtil entry points and through WebPopupManager directly.
 * It then inspects the popup's content views, the Robolectric WebView shadow and the messages
 * Script recorded for the game script. Each test starts from a built AppActivity and a manager
 * with no popup, and calls idle() before asserting, since the queued calls take effect only then.
 * The tests cover a load-show-close-destroy cycle, calls queued together, reuse of a popup on a
 * second load, and dismissals ignored because of the frames they come from.
 */
package com.lib.libwebview;

import static com.cocos.game.Script.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cocos.game.AppActivity;
import com.cocos.game.NativeUtil;
import com.cocos.game.Script;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPopupManagerTest {
    /**
     * This is the script the close button sends, a gameQuit JSON message passed to
     * window.AndroidCall with an empty second argument; destroy sends it too.
     */
    private static final String QUIT = "window.AndroidCall('{\"name\":\"gameQuit\"}', '')";

    @Before
    public void setUp() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // The manager is a singleton shared by all tests, so its popup is cleared here; otherwise
        // a popup left by an earlier test would be reused.
        WebPopupManager.getInstance().popup = null;
    }

    private static View content() {
        return WebPopupManager.getInstance().popup.helper.contentView;
    }

    @Test
    public void loadShowCloseAndDestroyRoundTrip() {
        NativeUtil.loadingWebView("https://game.example/page");
        idle();
        WebView webView = content().findViewById(ViewIds.webView);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The user agent must not carry the "; wv" marker that Android WebView adds.
        assertFalse(settings.getUserAgentString().contains("; wv"));
        assertEquals("https://game.example/page", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, content().findViewById(ViewIds.hintLayout).getVisibility());
        assertEquals(View.GONE, content().findViewById(ViewIds.maskLayout).getVisibility());

        NativeUtil.showWebView("");
        idle();
        TouchAwarePopupWindow popup = WebPopupManager.getInstance().popup;
        assertTrue(popup.isShowing());
        View hint = content().findViewById(ViewIds.hintLayout);
        View mask = content().findViewById(ViewIds.maskLayout);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Clicking the hint reveals the mask, and clicking the mask hides it again.
        hint.performClick();
        assertEquals(View.VISIBLE, mask.getVisibility());
        mask.performClick();
        assertEquals(View.GONE, mask.getVisibility());

        content().findViewById(ViewIds.closeButton).performClick();
        assertEquals(Arrays.asList(QUIT), Script.received());
        // Close only forwards the quit message and leaves the popup showing until destroyWebView.
        assertTrue(popup.isShowing());

        NativeUtil.destroyWebView("");
        idle();
        assertFalse(popup.isShowing());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals(Arrays.asList(QUIT, QUIT), Script.received());

        NativeUtil.loadingWebView("https://game.example/next");
        idle();
        assertNotSame(popup, WebPopupManager.getInstance().popup);
    }

    @Test
    public void callsMadeBeforeTheUiThreadRunsApplyInOrder() {
        NativeUtil.loadingWebView("https://game.example/page");
        NativeUtil.showWebView("");
        idle();
        TouchAwarePopupWindow popup = WebPopupManager.getInstance().popup;
        assertTrue(popup.isShowing());

        // Queued together, these leave the popup dismissed and the manager's field null: neither
        // the repeated destroy nor the show after it brings a popup back.
        NativeUtil.destroyWebView("");
        NativeUtil.destroyWebView("");
        NativeUtil.showWebView("");
        idle();
        assertFalse(popup.isShowing());
        assertNull(WebPopupManager.getInstance().popup);
    }

    @Test
    public void aSecondLoadReusesThePopupWithTheNewUrlAndListener() {
        NativeUtil.loadingWebView("https://game.example/one");
        idle();
        TouchAwarePopupWindow popup = WebPopupManager.getInstance().popup;
        StringBuilder heard = new StringBuilder();

        // Calling showUrl with a new URL and listener while a popup exists must keep that popup
        // and swap in both.
        WebPopupManager.getInstance().showUrl(NativeUtil.appAct, "https://game.example/two", heard::append);
        idle();

        assertSame(popup, WebPopupManager.getInstance().popup);
        WebView webView = content().findViewById(ViewIds.webView);
        assertEquals("https://game.example/two", shadowOf(webView).getLastLoadedUrl());
        content().findViewById(ViewIds.closeButton).performClick();
        assertEquals("{\"name\":\"gameQuit\"}", heard.toString());
        // The close message reaches only the listener passed last, and nothing goes to Script.
        assertTrue(Script.received().isEmpty());
    }

    @Test
    public void dismissalsFromKeyOrTouchDispatchAreIgnored() {
        NativeUtil.loadingWebView("https://game.example/page");
        idle();
        NativeUtil.showWebView("");
        idle();
        TouchAwarePopupWindow popup = WebPopupManager.getInstance().popup;

        // The filter reads the caller frames: a dispatchKeyEvent caller, or a dispatchTouchEvent
        // one level above the caller.
        Dispatch.dispatchKeyEvent(popup);
        Dispatch.dispatchTouchEvent(popup);
        idle();

        assertTrue(popup.isShowing());
        assertTrue(Script.received().isEmpty());
    }

    /**
     * The dismissal filter matches these method names in the call stack, so renaming them or
     * inlining a call would change what the test checks.
     */
    private static final class Dispatch {
        static void dispatchKeyEvent(TouchAwarePopupWindow popup) {
            popup.dismiss();
        }

        static void dispatchTouchEvent(TouchAwarePopupWindow popup) {
            onTouchEvent(popup);
        }

        static void onTouchEvent(TouchAwarePopupWindow popup) {
            popup.dismiss();
        }
    }
}
