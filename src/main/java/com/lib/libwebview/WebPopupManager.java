/*
 * Singleton that manages one full-screen popup holding a WebView for the game host. showUrl,
 * reveal and dismiss post their work through GlobalObject.runOnUiThread. showUrl builds the popup
 * on first use or reuses it, configures the WebView and loads the URL; reveal shows the popup;
 * dismiss destroys it, so the next showUrl builds a new one. Both the close button and a real
 * popup dismissal send a "gameQuit" model as JSON to the current listener. The popup and listener
 * fields are read and written only by private methods, which the public methods reach only through
 * those posted tasks.
 */
package com.lib.libwebview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cocos.lib.GlobalObject;
import com.google.gson.Gson;

// 管理显示网页的原生弹窗：创建、加载、显示和关闭
public class WebPopupManager {
    /**
     * Null before the first showUrl task runs and again after dismiss. getContentView checks for
     * null itself; destroyPopup and showPopupWindow rely on their callers to check.
     */
    TouchAwarePopupWindow popup = null;
    /**
     * Replaced on every showUrl, so only the most recent caller receives messages; notifyListener
     * does nothing while it is null.
     */
    JsMessageListener listener = null;

    // 单例实例，volatile 配合双重检查加锁保证线程安全
    private static volatile WebPopupManager instance;

    private WebPopupManager(){

    }

    private void notifyQuit() {
        notifyListener(new LCocosModel("gameQuit"));
    }

    /**
     * The unlocked first check avoids synchronizing once the instance exists. The second check
     * inside the lock stops two threads that both saw null from creating two instances.
     */
    public static WebPopupManager getInstance() {
        if (instance == null) {
            synchronized (WebPopupManager.class) {
                if (instance == null)
                    instance = new WebPopupManager();
            }
        }
        return instance;
    }

    // 给弹窗内的控件添加点击事件
    private void bindButtons(){
        // Runs after every showUrl, so click handlers are set again and the hint and mask start
        // hidden each time; showPopupWindow makes the hint visible again.
        View root = getContentView();
        if (root == null)
            return;

        LinearLayout hintLayout = root.findViewById(ViewIds.hintLayout);
        RelativeLayout maskLayout = root.findViewById(ViewIds.maskLayout);
        ImageView closeButton = root.findViewById(ViewIds.closeButton);
        hintLayout.setVisibility(View.GONE);
        maskLayout.setVisibility(View.GONE);

        // 点击提示区域显示遮罩，点击遮罩隐藏遮罩
        hintLayout.setOnClickListener( v -> {
            showLayout(maskLayout, v);
        });
        maskLayout.setOnClickListener( v -> {
            hideLayout(maskLayout, v);
        });
        // A close tap only reports gameQuit; the popup stays open until the host calls dismiss.
        closeButton.setOnClickListener( v -> onCloseClicked(v));

    }
    
    private void loadUrl(String url) {
        View root = getContentView();
        if (root == null)
            return;

        // 获取弹窗中的webview并配置
        WebView webView = root.findViewById(ViewIds.webView);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Cookie settings are global to the app's WebView cookie store; the third-party flag
        // applies to this WebView.
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        manager.setAcceptThirdPartyCookies(webView, true);
        // 去掉UserAgent中的webview标记
        String oriUserAgent = webSettings.getUserAgentString();
        // For example, "Linux; Android; wv) AppleWebKit" becomes "Linux; Android) AppleWebKit". If
        // the marker is absent, the string is left unchanged.
        webSettings.setUserAgentString(oriUserAgent.replace("; wv", ""));

        // The request-based callback forwards to the URL-string overload, which this client does
        // not override, so the base WebViewClient decides whether to override the load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });
        // Loads into the same WebView on reuse, so cookies and DOM storage from earlier pages
        // remain available.
        webView.loadUrl(url);
    }

    private void destroyPopup() {
        // The WebView is looked up before dismiss. Dismiss restores the host alpha and fires the
        // listener set in openUrl, so gameQuit is sent before the WebView is destroyed. Clearing
        // popup makes the next showUrl build a fresh one.
        WebView webView = popup.helper.contentView.findViewById(ViewIds.webView);
        popup.dismiss();
        webView.destroy();
        popup = null;
    }

    private static void showLayout(RelativeLayout maskLayout, View v) {
        maskLayout.setVisibility(View.VISIBLE);
    }
    private static void hideLayout(RelativeLayout maskLayout, View v) {
        maskLayout.setVisibility(View.GONE);
    }

    private void onCloseClicked(View v) {
        notifyQuit();
    }

    /**
     * The popup is built only once. Later calls reuse it and replace the listener and URL.
     * MATCH_PARENT fills the screen, and dim amount 1 leaves the host window opaque.
     */
    private void openUrl(Activity activity, JsMessageListener listener, String url) {
        if (popup == null) {
            popup = new TouchAwarePopupWindow.PopupBuilder(activity)
                    .setContentLayout(LayoutIds.popupLayout)
                    .setSize(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT)
                    .setDimAmount(1)
                    .build();
            // Fires on every dismissal that gets past TouchAwarePopupWindow's filter, including
            // the one from destroyPopup.
            popup.setOnDismissListener(()->{
                notifyQuit();
            });
        }
        // The listener is set before loading and binding, so any gameQuit from this session
        // reaches the new listener.
        this.listener = listener;
        loadUrl(url);
        bindButtons();
    }

    private void showPopupWindow(Activity activity) {
        // 显示webview和提示区域，弹窗未显示时将其显示出来
        View parent = new View(activity);
        View contentView = popup.helper.contentView;
        WebView webView = contentView.findViewById(ViewIds.webView);
        webView.setVisibility(View.VISIBLE);
        LinearLayout hintLayout = contentView.findViewById(ViewIds.hintLayout);
        hintLayout.setVisibility(View.VISIBLE);
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(activity.getWindow().getAttributes());
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.gravity = Gravity.TOP;
        wlp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // Guard against showing the popup twice; repeated reveals only make the web view and hint
        // visible again.
        if (!popup.isShowing()) {
            popup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    private View getContentView() {
        if (popup == null)
            return null;
        return popup.helper.contentView;
    }

    // 将消息对象序列化为json字符串后回调给监听者
    private void notifyListener(LCocosModel model) {
        if (listener != null) {
            // A new Gson is built on each call. The JSON field names come from LCocosModel's own
            // fields.
            Gson gson = new Gson();
            String json = gson.toJson(model);
            listener.onMessage(json);
        }
    }

    public void showUrl(Activity activity, String url, JsMessageListener listener) {
        // Nothing is shown until reveal runs; this task only builds the popup, loads the page and
        // binds the buttons.
        GlobalObject.runOnUiThread(()->{
            openUrl(activity, listener, url);
        });
    }

    /**
     * popup is checked in the posted task, so a reveal right after showUrl or dismiss sees their
     * work.
     */
    public void reveal(Activity activity) {
        GlobalObject.runOnUiThread(()->{
            if (popup != null) {
                showPopupWindow(activity);
            }
        });
    }

    public void dismiss() {
        // If a listener is set, this also reports gameQuit through the dismiss listener added in
        // openUrl.
        GlobalObject.runOnUiThread(()->{
            if (popup != null) {
                destroyPopup();
            }
        });
    }
}
