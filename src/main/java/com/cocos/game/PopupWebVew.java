/*
 * Shows a full-screen popup that holds a WebView page over the game, with a draggable close button
 * and dialogs whose text comes from a language JSON. The caller builds it from a content view that
 * holds views named popupwebView, customViewContainer and draggableButton, then calls initWebView
 * before loadUrl, because loadUrl does nothing while the static WebView is null. Static fields
 * hold the latest instance, its WebView, the activity, the timer and the localized strings, so
 * only the most recently built popup is reachable from them. Any real dismissal cancels the reveal
 * timer and destroys the WebView. Confirming the close dialog also sends the script side a close
 * message chosen by the web view type.
 */
package com.cocos.game;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cocos.lib.JsbBridge;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup sized to match its parent on both axes; initWebView wires the WebView, the fullscreen
 * video container and the close button.
 */
public class PopupWebVew extends PopupWindow {
    /**
     * State for fullscreen video: the view the page asked to show, the container it goes into, and
     * the callback to call when it is hidden.
     */
    private View customView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Set by the constructor and cleared in the dismiss listener; the close dialog's confirm
     * button calls closeCsView through this reference.
     */
    private static PopupWebVew _popupInstance = null;
    private static WebView _webView = null;
    private static AppActivity appAct = null;
    /**
     * One-shot timer that reveals the WebView 5000 ms after initWebView; any earlier timer is
     * cancelled first so only one is pending.
     */
    private static Timer timer;

    private String _langJson = "";

    /**
     * Close-dialog texts, read from the language JSON keys reminder, confirm_quit, txt_confirm and
     * cancel.
     */
    private static String _alertDialogTitle = "";
    private static String _alertDialogDesc = "";
    private static String _alertDialogOkTxt = "";
    private static String _alertDialogCancelTxt = "";

    /**
     * Save-image texts: tips 1 and 2 fill the permission-request dialog, 3 to 5 the save dialog, 6
     * the toast after saving, and 7 labels the negative button of both dialogs.
     */
    private static String _saveImgTip1 = "";
    private static String _saveImgTip2 = "";
    private static String _saveImgTip3 = "";
    private static String _saveImgTip4 = "";
    private static String _saveImgTip5 = "";
    private static String _saveImgTip6 = "";
    private static String _saveImgTip7 = "";

    /**
     * Value 1 makes closeCsView send closeMaskUI and lets the page get login info; value 2 sends
     * closeGameUI; any other value sends nothing.
     */
    private static int _webViewType = 2;
    private int _csType = 1;

    /**
     * Not touchable outside, so taps beyond the popup don't close it; each new instance replaces
     * the static reference to the previous one.
     */
    public PopupWebVew(View contentView) {
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        this.setOutsideTouchable(false);

        _popupInstance = this;
    }

    /**
     * Closes through the overridden dismiss, then tells the script side which UI to close; the
     * message depends on the static type from the last initWebView call.
     */
    private void closeCsView() {
        dismiss();
            if (_webViewType == 1) {
                JsbBridge.sendToScript("closeMaskUI", "");
            } else if (_webViewType == 2) {
                JsbBridge.sendToScript("closeGameUI", "");
        }
    }

    /**
     * Ignores dismiss calls that come from key or touch dispatch, such as the back key, so the
     * popup closes only through explicit calls like closeCsView.
     */
    @Override
    public void dismiss() {
        // checking keyEvent dismiss process
        int length = 2;
        // Frame 0 is this method, frame 1 its direct caller and frame 2 the caller's caller. A
        // back key press that reaches dismiss from dispatchKeyEvent shows that name at frame 1 and
        // returns early.
        StackTraceElement[] traces = new Throwable().getStackTrace();
        if (traces.length >= length && traces[1].getMethodName().equalsIgnoreCase("dispatchKeyEvent"))
            return;

        // checking TouchEvent dismiss process
        if (traces.length >= length && traces[2].getMethodName().equalsIgnoreCase("dispatchTouchEvent"))
            return;

        // Only reached by explicit calls; this fires the dismiss listener registered in
        // initWebView.
        super.dismiss();
    }

    /**
     * Reads the language strings before any view setup, so a missing key stops initialization
     * before the WebView is configured. csInfoJson is captured by the page-finished handler and
     * read after every page load.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public void initWebView(AppActivity activity, int webViewType, String langJson, final String csInfoJson, int csType) {

        _csType = csType;
        _langJson = langJson;

        try {
            JSONObject languageObj = new JSONObject(_langJson);
            _alertDialogTitle = languageObj.getString("reminder");
            _alertDialogDesc = languageObj.getString("confirm_quit");
            _alertDialogOkTxt = languageObj.getString("txt_confirm");
            _alertDialogCancelTxt = languageObj.getString("cancel");

            _saveImgTip1 = languageObj.getString("save_img_tip1");
            _saveImgTip2 = languageObj.getString("save_img_tip2");
            _saveImgTip3 = languageObj.getString("save_img_tip3");
            _saveImgTip4 = languageObj.getString("save_img_tip4");
            _saveImgTip5 = languageObj.getString("save_img_tip5");
            _saveImgTip6 = languageObj.getString("save_img_tip6");
            _saveImgTip7 = languageObj.getString("save_img_tip7");

        } catch (JSONException e) {
            // Any missing key or malformed language JSON ends up here as an unchecked exception
            // thrown to the caller.
            throw new RuntimeException(e);
        }

        _webViewType = webViewType;
        appAct = activity;
        Resources resources = appAct.getResources();
        String pkgName = appAct.getPackageName();
        // Views are looked up by resource name in the app's package, so the layout must use these
        // exact id names.
        int webviewId = resources.getIdentifier("popupwebView", "id", pkgName);
        _webView = getContentView().findViewById(webviewId);

        int customViewContainerId = resources.getIdentifier("customViewContainer", "id", pkgName);
        customViewContainer = getContentView().findViewById(customViewContainerId);

        // Runs after each real dismissal and releases the WebView and the static instance.
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

                if (_webView != null) {

        // The current page is cleared before the WebView is destroyed, since a destroyed WebView
        // must not be used again.
        _webView.loadUrl("about:blank");
        _webView.removeAllViews();
        _webView.destroy();

                    // Nulling the statics makes later loadUrl calls do nothing instead of touching
                    // a destroyed view.
                    _webView = null;
                    _popupInstance = null;
                }
            }
        });

        // 获取WebSetting 实例设置WebView
        WebSettings webSettings = _webView.getSettings();

        // 启用JavaScript解释器支持javascript，默认是不支持的，如果支持将其复制为true
        webSettings.setJavaScriptEnabled(true);
        // Both zoom switches are off, so the page can't be pinch-zoomed.
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);

        webSettings.setUseWideViewPort(true);// 让WebView支持可以manager显示的窗口
        webSettings.setLoadWithOverviewMode(true);// 让网页自适应屏幕宽度

        // 启用H5 dom缓存
        webSettings.setDomStorageEnabled(true);
        // Enabled with DOM storage, so the page can keep its data locally.
        webSettings.setDatabaseEnabled(true);

        // 启用Android WebView页面内容缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        //允许访问文件和内容
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // 启用Javascript弹窗功能
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        //启用cookie
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are set per WebView, so this call needs the WebView found above.
        CookieManager.getInstance().setAcceptThirdPartyCookies(_webView, true);

        // 设置UA, 进行移动站点检测
        String oriUA = webSettings.getUserAgentString();
        // Drops the WebView marker from the user agent, e.g. "(Linux; Android 13; wv)" becomes
        // "(Linux; Android 13)".
        String newUA = oriUA.replace("; wv", "");
        webSettings.setUserAgentString(newUA);

        // 页面加载完成后注入用户信息，Telegram 链接交由外部打开
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Injection runs only for type 1 with csType 2 and non-empty info, and again after
                // every page that finishes loading, including later navigations.
                if (_webViewType == 1 && _csType == 2 && csInfoJson.length() > 0) {
                    try {
                        JSONObject csInfoObj = new JSONObject(csInfoJson);
                        String userId = csInfoObj.getString("userId");
                        String userName = csInfoObj.getString("userName");
                        String language = csInfoObj.getString("language");
                        String phone = csInfoObj.getString("phone");
                        String email = csInfoObj.getString("email");
                        String desc = csInfoObj.getString("desc");
                        JSONArray labelList = csInfoObj.getJSONArray("labels");
                        // Builds the inside of a JS array literal: labels a and b become "a","b",
                        // and an empty list gives an empty array.
                        String labelNames = "";

                        for (int i = 0; i < labelList.length(); i++) {
                            String label = labelList.getString(i);
                            System.out.println(label);

                            if (i < labelList.length() - 1) {
                                labelNames += JSONObject.quote(label) + ",";
                            } else {
                                labelNames += JSONObject.quote(label);
                            }
                        }

                        // JSONObject.quote turns each value into a quoted, escaped string literal
                        // before it goes into the script; a missing field throws below on the UI
                        // thread.
                        view.evaluateJavascript("ssq.push('setLoginInfo', {user_id: " + JSONObject.quote(userId) + ",user_name: " + JSONObject.quote(userName) + ",language: " + JSONObject.quote(language) + ",phone: " + JSONObject.quote(phone) + ",email: " + JSONObject.quote(email) + ",description: " + JSONObject.quote(desc) + ",label_names: [" + labelNames + "]});", null);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Only URLs starting with this exact https prefix leave the WebView; all others
                // load inline.
                if (url.startsWith("https://t.me/")) {
                    // 处理 Telegram 链接
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // The new-task flag lets the intent start from the view's context even when
                    // that context is not an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                    return true; // 阻止 WebView 加载此 URL
                }
                return false; // 让 WebView 处理其他 URL
            }
        });

        //设置支持图片选择
        _webView.setWebChromeClient(new WebChromeClient() {
            // onShowFileChooser() 处理 H5 页面上的文件上传
            // 如果这里不重写此方法，Android原生WebView就无法响应页面上该部分功能
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true means the app now owns filePathCallback, which choosePic receives
                // with the chooser parameters.
                AppActivity.choosePic(filePathCallback, fileChooserParams);
                return true;
            }

            //音视频支持处理
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Gives a blank 50 by 50 ARGB bitmap as the poster before a video starts.
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            }
            @Override
            public void onHideCustomView() {
                // Reverses onShowCustomView: takes the video view out, hides the container, tells
                // the page it is hidden, then shows the WebView again.
                if (customView != null) {
                    customViewContainer.removeView(customView);
                    customView = null;
                    customViewContainer.setVisibility(View.GONE);
                    if(customViewCallback!=null) {
                        customViewCallback.onCustomViewHidden();
                    }
                    _webView.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is showing is refused at once through its
                // own callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(customView);
                customViewCallback = callback;
                // The WebView is hidden while the fullscreen view is in front, and shown again by
                // onHideCustomView.
                _webView.setVisibility(View.GONE);
                customViewContainer.bringToFront();
            }
        });

        // Long-pressing an image asks whether to save it; a long press on anything else returns
        // false and is not consumed.
        _webView.setOnLongClickListener(v -> {
            WebView.HitTestResult result = _webView.getHitTestResult();

            int type = result.getType();
            if (type == WebView.HitTestResult.IMAGE_TYPE ||
                    type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                // Below API level 23 there is no runtime permission check here, so the press falls
                // through to return false and shows nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (appAct.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED)
                    {
                        //用 AlertDialog 询问用户是否保存图片
                        new AlertDialog.Builder(appAct)
                                .setTitle(_saveImgTip3)
                                .setMessage(_saveImgTip4)
                                .setPositiveButton(_saveImgTip5, (dialog, which) -> {
                                    String imageUrl = result.getExtra();
                                    System.out.println(imageUrl);

                                    // 保存图片到相册
                                    NativeUtil.saveWebViewImage(imageUrl);
                                    Toast.makeText(appAct, _saveImgTip6, Toast.LENGTH_SHORT).show();
                                })
                                .setNegativeButton(_saveImgTip7, null)
                                .show();

                        // Consumes the long press so the WebView's own handling doesn't also run.
                        return true;
                    }
                    else {  //如果没有权限，那么就动态申请权限
                        // Without the permission the user is asked first; this branch still
                        // returns false below.
                        new AlertDialog.Builder(appAct)
                                .setTitle("")
                                .setMessage(_saveImgTip1)
                                .setPositiveButton(_saveImgTip2, (dialog, which) -> {
                                    // The grant result goes to the activity's permission callback
                                    // under request code 1001; this popup does not wait for it.
                                    appAct.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                                })
                                .setNegativeButton(_saveImgTip7, null)
                                .show();
                    }
                }
            }

            return false;
        });

        // 关闭 webview
        int closeButtonId = resources.getIdentifier("draggableButton", "id", pkgName);
        DraggableButton closeButton = getContentView().findViewById(closeButtonId);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) closeButton.getLayoutParams();

        appAct.getResources().getDisplayMetrics();
        // The close button starts 100 pixels from the left and top of its frame.
        int btnMargin = 100;
        params.leftMargin = btnMargin;
        params.topMargin = btnMargin;

        closeButton.setLayoutParams(params);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(appAct);
                dialog.setTitle(_alertDialogTitle)
                        .setMessage(_alertDialogDesc)
                        .setPositiveButton(_alertDialogOkTxt, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Calls through the static instance, which is the most recently
                                // built popup.
                                _popupInstance.closeCsView();
                            }
                        })
                        .setNegativeButton(_alertDialogCancelTxt, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // 什么都不做
                            }
                        });

                dialog.create().show();
            }
        });

        // The WebView stays invisible until the timer fires, while the close button is usable at
        // once.
        _webView.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the visibility changes are posted to
                // the UI thread.
                appAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
        closeButton.setVisibility(View.VISIBLE);
        _webView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, 5000);
    }
    
    /**
     * Does nothing before a WebView is found or after dismissal has destroyed it.
     */
    public void loadUrl(String url) {
        if (_webView != null) {
            _webView.loadUrl(url);
        }
    }
}
