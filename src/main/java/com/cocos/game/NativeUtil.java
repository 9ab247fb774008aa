/*
 * Bridges the Cocos game script layer and Android through static methods. Results and events go
 * back to script as evaluated JavaScript strings, which always run on the game thread through
 * CocosHelper. Most methods need the static appAct to be set first, and UI work is posted to its
 * UI thread. The file covers sharing, saving images to the gallery, a forced APK update with a
 * download progress dialog, APK install, web popups, device reports, Adjust attribution and
 * clearing hot-update folders. The update flow keeps state across calls: apkForceUpdateDialog
 * fills the text fields, and the updater callbacks and updateProgress read those fields and the
 * progress views later.
 */
package com.cocos.game;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.king.app.dialog.AppDialog;
import com.king.app.dialog.AppDialogConfig;
import com.king.app.updater.AppUpdater;
import com.king.app.updater.UpdateConfig;
import com.king.app.updater.callback.UpdateCallback;
import com.king.app.updater.http.HttpManager;
import com.lib.libwebview.WebPopupManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供与原生端交互的方法
 */

public class NativeUtil {
    /**
     * Log tag used only by clearHotUpdateRes, which logs whether each folder was deleted.
     */
    private static final String TAG_HOT_UPDATE_CLEAN = "HotUpdateCleaner";
    /**
     * Activity used for context, intents and UI-thread posting. It must be assigned before any
     * method that reads it runs, or that method throws NullPointerException.
     */
    public static AppActivity appAct;

    /**
     * Set in onDownloading when the first non-retry download begins, and read by updateProgress.
     * They stay null until then, which is why updateProgress checks them first.
     */
    private static TextView tvProgressTitle;
    private static TextView tvProgress;
    private static ProgressBar progressBar;
    /**
     * Holds the updater built on confirm so it stays referenced after the confirm dialog closes.
     * Each confirm replaces it.
     */
    private static AppUpdater mAppUpdater;
    /**
     * Set from the resJson of the last apkForceUpdateDialog call. The fields below are copied from
     * it in order, so a missing key stops the copying there and the later fields keep their
     * earlier values, which are null on the first call.
     */
    private static JSONObject langJson;

    private static String upgradeTxt;
    private static String reDownloadTxt;
    private static String downloadOverTxt;
    private static String downloadFailTxt;
    private static String cancelDownloadTxt;
    private static String downloadingTxt;
    private static String versionUpdateTxt;
    private static String getDownloadDataTxt;

    /**
     * 用于显示Toast
     */
    private static Toast toast;
    /**
     * Guards the lazy creation of toast in showToast.
     */
    private static final Object mLock = new Object();

    public static void shareText(String pkg) {
        // Shares pkg as plain text through the system chooser. The chooser title is empty, and
        // 80001 is only the request code that comes back to the activity's onActivityResult.
        Log.d("share", pkg);
        // 创建分享Intent
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, pkg);
        shareIntent.setType("text/plain");
        // 显示分享选择器
        appAct.startActivityForResult(Intent.createChooser(shareIntent, ""), 80001);
    }

    /**
     * Expects JSON with pkgName, appName and shareUrl, and shareUrl is only logged. A missing key
     * throws JSONException, which is printed and ends the call.
     */
    public static void shareTextByApp(String resJson) {
        try {
            JSONObject jsonObject = new JSONObject(resJson);

            String pkgName = jsonObject.getString("pkgName");
            String appName = jsonObject.getString("appName");

            Log.d("shareTextByApp", jsonObject.getString("shareUrl") + " by: " + appName);

            boolean isAppInstalled = checkAppInstalled(pkgName);
            // If the package is not installed, script is told through toastInstallApp with the app
            // name and nothing is launched.
            if (!isAppInstalled) {
                // Escaped so a quote in the name cannot end the JS literal. For example, Tom's App
                // becomes Tom\'s App.
                final String jsAppName = escapeJsString(appName);
                // evalString must run on the game thread, not on the caller's thread.
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        CocosJavascriptJavaBridge.evalString(String.format("window.toastInstallApp('%s')", jsAppName));
                    }
                });
                return;
            }

            Log.d("shareTextByApp", " Open: " + appName + " " + pkgName);
            // 应用已安装，直接启动
            Intent intent = appAct.getPackageManager().getLaunchIntentForPackage(pkgName);
            // Apps with no launcher activity return null here, and then nothing is opened.
            if (intent != null) {
                appAct.startActivity(intent);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 转义后再拼入js字符串字面量
    private static String escapeJsString(String text) {
        // Backslashes are replaced first so the backslashes added for quotes and newlines are not
        // doubled. Trace a'b: it becomes a\'b. In the reverse order it would become a\\'b, and the
        // quote would close the literal. A null input stays null, which String.format prints as
        // the word null.
        return text == null ? null : text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private static boolean checkAppInstalled(String packageName) {
        // Any exception from the lookup, NameNotFoundException included, counts as not installed.
        try {
            appAct.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 在相册中保存图片
     */
    public static void saveToGallery(String resJson) {
        // Reads absPath, the source image file, and fName, the display name. Any exception
        // anywhere in the save, including a missing key, is printed and no success toast is sent.
        try {
            JSONObject jsonObject = new JSONObject(resJson);

            String absPath = jsonObject.getString("absPath");
            String fName = jsonObject.getString("fName");
            // Below Android Q the legacy insertImage API is used, and it needs the write
            // permission. From Q on, a MediaStore entry is written directly instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // 检查存储权限
                if (ContextCompat.checkSelfPermission(appAct, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Without the permission, only the request is made (100001 is its request
                    // code) and this call ends unsaved. Saving needs another call after the user
                    // grants it.
                    ActivityCompat.requestPermissions(appAct,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            100001);
                    return;
                }

                // 将图片保存到相册
                MediaStore.Images.Media.insertImage(appAct.getContentResolver(), absPath, fName, null);

                // 刷新相册
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The file URI tells the media scanner which file to index so the gallery shows
                // it.
                intent.setData(Uri.parse("file://" + absPath));
                appAct.sendBroadcast(intent);

                // 显示保存成功
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        CocosJavascriptJavaBridge.evalString("window.toastSave()");
                    }
                });
            } else {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fName);
                // MIME type is taken from absPath's extension, for example image/png for a .png
                // path. It is null when the extension is not recognized.
                values.put(MediaStore.Images.Media.MIME_TYPE, getMIMEType(absPath));
                //存储相对路径
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Files the entry under the Pictures collection. IS_PENDING 1 keeps it hidden
                    // from other apps until the bytes are written.
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                    //设置属性值
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);
                }
                Uri external;
                // Uses the external images collection when storage is mounted and falls back to
                // the internal one otherwise.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { //可以使用外部存储
                    external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else {  //使用手机自带存储
                    external = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
                }

                ContentResolver resolver = appAct.getContentResolver();
                // insert returns the new row's Uri, and the decoded bitmap is written into that
                // Uri below.
                Uri insertUri = resolver.insert(external, values);
                OutputStream outputStream = null;
                try {
                    //这里由于原始图片保存路径不能直接保存到对应的公共存储
                    Bitmap gameImage = BitmapFactory.decodeFile(absPath);
                    // 其中out是通过打开的ContentResolver获取的 OutputStream
                    outputStream = resolver.openOutputStream(insertUri);
                    //将数据以JPEG格式输写入到系统预设的Uri下
                    gameImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

                    //清除IS_PENDING状态
                    values.clear();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    }
                    // Publishing by setting IS_PENDING back to 0 only after compress finishes
                    // means other apps never see a partly written image.
                    resolver.update(insertUri, values, null, null);

                    // 显示保存成功
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            CocosJavascriptJavaBridge.evalString("window.toastSave()");
                        }
                    });

                } finally {
                    // Closing in finally releases the stream even when decoding or compress
                    // throws.
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载网络图片并保存到相册
     */
    public static void saveWebViewImage(final String imageUrl) {
        // Network I/O runs on a new thread because Android forbids it on the main thread. Success
        // and failure are both silent toward script, and errors are only printed.
        new Thread(() -> {
            try {
                // A URL whose connection is not HTTP or HTTPS fails this cast and is caught below.
                URLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                connection.setDoInput(true);
                connection.connect();
                Bitmap image;
                try (InputStream inputStream = connection.getInputStream()) {
                    // decodeStream returns null for data that is not an image. compress then
                    // throws and the error is caught.
                    image = BitmapFactory.decodeStream(inputStream);
                }
                File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // The millisecond timestamp in the name keeps files from successive saves apart.
                String fileName = "webview_image_" + System.currentTimeMillis() + ".png";
                File file = new File(picturesDir, fileName);
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                }

                // 刷新相册
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                // Asks the media scanner to index the new file so it appears in the gallery.
                appAct.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private static String getMIMEType(String afile) {
        String type = null;
        // 获取文件扩展名
        String extension = MimeTypeMap.getFileExtensionFromUrl(afile);
        if (extension != null) {
            // 根据扩展名获取MIME类型
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Copies localized texts from resJson, then shows a dialog with only a confirm button. Confirm
     * clears the hot-update folders, starts the APK download and closes the dialog, and the
     * updater callbacks then drive a progress dialog and the result toasts.
     */
    public static void apkForceUpdateDialog(final String downloadUrl, final String fileSize, final String title, final String message, final String resJson) {
        try {
            // 更新日志的json解析
            langJson = new JSONObject(resJson);
            upgradeTxt = langJson.getString("upgradeTxt");
            reDownloadTxt = langJson.getString("reDownloadTxt");
            downloadOverTxt = langJson.getString("downloadOverTxt");
            downloadFailTxt = langJson.getString("downloadFailTxt");
            cancelDownloadTxt = langJson.getString("cancelDownloadTxt");
            downloadingTxt = langJson.getString("downloadingTxt");
            versionUpdateTxt = langJson.getString("versionUpdateTxt");
            getDownloadDataTxt = langJson.getString("getDownloadData");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Dialogs must be built and shown on the UI thread.
        appAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String packageName = appAct.getPackageName();
                // The layout is looked up by name at runtime. getIdentifier returns 0 when no
                // layout named dialog exists.
                int layoutId = appAct.getResources().getIdentifier("dialog", "layout", packageName);
                AppDialogConfig builder = new AppDialogConfig(appAct, layoutId);
                builder.setConfirm(upgradeTxt)
                        .setHideCancel(true)
                        .setTitle(title)
                        .setContent(message)
                        .setOnClickConfirm(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // & 下载更新
                                clearHotUpdateRes(appAct.getApplicationContext());
                                UpdateConfig updateDownload = new UpdateConfig();
                                updateDownload.setUrl(downloadUrl);

                                NativeUtil.mAppUpdater = new AppUpdater(appAct, updateDownload)
                                        .setHttpManager(HttpManager.getInstance())
                                        .setUpdateCallback(new UpdateCallback() {
                                            @Override
                                            public void onDownloading(boolean isRetry) {
                                                // On a retry only a toast shows, and the progress
                                                // dialog and views from the first attempt stay in
                                                // use.
                                                if (isRetry) {
                                                    showToast(NativeUtil.reDownloadTxt);
                                                } else {
                                                    // 同步修改对应布局
                                                    int layoutId = appAct.getResources().getIdentifier("dialog_progress", "layout", packageName);
                                                    View viewDownloadProgress = LayoutInflater.from(appAct).inflate(layoutId, null);

                                                    // 获取进度条控件
                                                    int progressTitleId = appAct.getResources().getIdentifier("tvDialogTitle", "id", packageName);
                                                    int progressId = appAct.getResources().getIdentifier("tvProgress", "id", packageName);
                                                    int progressBarId = appAct.getResources().getIdentifier("progressBar", "id", packageName);

                                                    tvProgressTitle = viewDownloadProgress.findViewById(progressTitleId);
                                                    tvProgressTitle.setText(versionUpdateTxt);
                                                    tvProgress = viewDownloadProgress.findViewById(progressId);
                                                    tvProgress.setText(getDownloadDataTxt);
                                                    progressBar = viewDownloadProgress.findViewById(progressBarId);

                                                    AppDialog.INSTANCE.showDialog(appAct, viewDownloadProgress, false);
                                                }
                                            }

                                            @Override
                                            public void onStart(String fileAbsPath) {
                                            }

                                            @Override
                                            public void onProgress(long progress, long total, boolean isChange) {
                                                // Progress is redrawn only when the updater reports
                                                // a change.
                                                if (isChange) {
                                                    updateProgress(progress, total);
                                                }
                                            }

                                            @Override
                                            public void onFinish(File file) {
                                                // Finish, cancel and error each close the progress
                                                // dialog before showing their own toast.
                                                AppDialog.INSTANCE.dismissDialog();
                                                showToast(downloadOverTxt);
                                            }

                                            @Override
                                            public void onCancel() {
                                                AppDialog.INSTANCE.dismissDialog();
                                                showToast(cancelDownloadTxt);
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                AppDialog.INSTANCE.dismissDialog();
                                                showToast(downloadFailTxt);
                                            }
                                        });
                                // The download is started before the confirm dialog is dismissed.
                                NativeUtil.mAppUpdater.start();

                                AppDialog.INSTANCE.dismissDialog();
                            }
                        });

                AppDialog.INSTANCE.showDialog(builder);
            }
        });
    }

    /**
     * Turns byte counts into a whole percent. Until onDownloading has created the views, calls are
     * ignored.
     */
    private static void updateProgress(long progress, long total) {
        if (tvProgress == null || progressBar == null) return;

        if (progress > 0) {
            // Float division avoids integer division, which would give 0 for every partial
            // download. Example: progress 512, total 2048 gives 0.25, then 25, shown as
            // downloadingTxt followed by 25%.
            int num = (int) (progress * 1.0f / total * 100);
            tvProgress.setText(downloadingTxt + num + "%");
            progressBar.setProgress(num);
        } else {
            // With no bytes received yet, only the label is shown and the bar is left as is.
            tvProgress.setText(downloadingTxt);
        }
    }

    public static void installApp(String absPath) {
        // From Android O on, if the app cannot request installs, it opens this package's
        // unknown-sources settings screen and returns. Installing then needs another call after
        // the user allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canRequestInstalls = appAct.getPackageManager().canRequestPackageInstalls();
            if (!canRequestInstalls) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + appAct.getPackageName()));
                appAct.startActivity(intent);
                return;
            }
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets the installer read the content Uri built below.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri data;
            // Before Android N a file Uri works. From N on, passing a file Uri to another app
            // throws FileUriExposedException, so a FileProvider Uri with authority packageName +
            // ".provider" is used, and that provider must be declared with a path that covers
            // absPath.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                data = Uri.fromFile(new File(absPath));
            } else {
                String authority = appAct.getApplicationContext().getPackageName() + ".provider";
                data = FileProvider.getUriForFile(appAct, authority, new File(absPath));
            }
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            appAct.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getPackageVersionCode() {

        // Stays -1 when the package lookup fails.
        int value = -1;
        ApplicationInfo applicationInfo = appAct.getApplicationInfo();
        try {
            value = appAct.getPackageManager().getPackageInfo(applicationInfo.packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    public static String getPackageVersionName() {
        // Stays an empty string when the lookup fails. The versionName read below is null if the
        // manifest sets none.
        String value = "";
        try {
            ApplicationInfo applicationInfo = appAct.getApplicationInfo();
            value = appAct.getPackageManager().getPackageInfo(applicationInfo.packageName, 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void setOrientation(String arg) {
        // Only the exact string portrait selects portrait. Any other value, null included, gives
        // landscape.
        appAct.runOnUiThread(() -> appAct.setRequestedOrientation("portrait".equals(arg)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
    }

    /***
     * 显示自定义弹窗WebView
     */
    public static void showPopupWebView(final String url, final int webViewType, final String langJson, final String csInfoJson, final int csType) {
        appAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater)
                        appAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // 加载布局
                int layoutId = appAct.getResources().getIdentifier("popup_webview", "layout", appAct.getPackageName());
                View contentView = inflater.inflate(layoutId, null);

                // 声明一个弹窗
                PopupWebVew popWin = new PopupWebVew(contentView);
                popWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //只能加一个背景，出了屏幕之外的背景也就是出了屏幕范围之后显示的背景
                // 相关配置
                popWin.initWebView(appAct, webViewType, langJson, csInfoJson, csType);
                popWin.loadUrl(url);

                // 背景设置
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(appAct.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.TOP;
                lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
                if (!popWin.isShowing()) {
                    // 显示弹窗
                    popWin.showAtLocation(new View(appAct), Gravity.NO_GRAVITY, 0, 0);
                }
            }
        });
    }

    /**
     * 向js发送消息的通道
     *
     * @param text 消息内容
     */
    private static void sendMessageToCocos(String text) {
        // 转义后再拼入js字符串字面量
        final String escaped = text == null ? null : text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // The escaped text is the first argument of window.AndroidCall, and the second is always
        // an empty string.
        CocosHelper.runOnGameThread(() -> {
            CocosJavascriptJavaBridge.evalString(String.format("window.AndroidCall('%s', '%s')", escaped, ""));
        });
    }

    public static void showToast(String info) {
        // One Toast is reused, so a new message replaces the text of the current one instead of
        // queuing behind it. The double check creates it only once when threads race.
        if (toast == null) {
            synchronized (mLock) {
                if (toast == null) {
                    toast = Toast.makeText(appAct, info, Toast.LENGTH_SHORT);
                }
            }
        }
        // setText is called even right after creation, so the first message and every later one
        // take the same path.
        toast.setText(info);
        toast.show();
    }

    /**
     * 以webview的方式显示指定URL的内容
     */
    public static void loadingWebView(final String url) {
        Log.d("openNativeWebView", url);
        // Each message from the page is forwarded to script through sendMessageToCocos.
        WebPopupManager.getInstance().showUrl(appAct, url, (message) -> {
            sendMessageToCocos(message);
        });
    }

    public static void showWebView(String refference) {
        Log.d("openNativeWebView", "'showWebView'");
        WebPopupManager.getInstance().reveal(appAct);
    }

    private static void openUrl(String url) {
        // Opens url in whatever app handles ACTION_VIEW. Failures, such as no matching activity,
        // are printed instead of thrown.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            appAct.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void restart(String arg) {
        // Starts a fresh task at the launcher activity, then ends the process with status 0. If
        // the package has no launch intent, nothing happens and the process keeps running.
        Intent intent = appAct.getPackageManager().getLaunchIntentForPackage(appAct.getPackageName());
        if (intent != null) {
            Intent restartIntent = Intent.makeRestartActivityTask(intent.getComponent());
            appAct.startActivity(restartIntent);
            Runtime.getRuntime().exit(0);
        }
    }

    public static void destroyWebView(String text) {
        WebPopupManager.getInstance().dismiss();
    }

    /**
     * Returns at most the first five system feature names, joined by commas. i counts the added
     * names, and the loop breaks once it passes 4, so 8 features give 5 names and 3 give all 3.
     * Entries that describe only an OpenGL ES version have a null name, which joins as null.
     */
    public static String getSystemFeatures() {
        List<String> systemFeatures = new ArrayList<>();

        int i = 0;
        List<FeatureInfo> wholeFeatures = Arrays.asList(appAct.getPackageManager().getSystemAvailableFeatures());
        for (FeatureInfo feature : wholeFeatures) {
            if (i > 4) break;
            systemFeatures.add(feature.name);
            i++;
        }

        return String.join(",", systemFeatures.toArray(new String[0]));
    }

    public static String getDisplayMetrics() {
        DisplayMetrics metrics = appAct.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float xDpi = metrics.xdpi;
        float yDpi = metrics.ydpi;

        // Builds a JSON-like text with unquoted keys, for example {xDpi: 420.000000, widthPx:
        // 1080, heightPx: 2340, yDpi: 420.000000}. %f always prints six decimals, using the
        // default locale's separator.
        return String.format("{xDpi: %f, widthPx: %d, heightPx: %d, yDpi: %f}", xDpi, width, height, yDpi);
    }


    public static String isPhysicalDevice() {
        // Any one of these substrings marks the device as an emulator. The result is then inverted
        // into the string true or false.
        boolean result = Build.FINGERPRINT.contains("generic")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.contains("generic");
        return result ? "false" : "true";
    }

    public static String getDeviceInfo() {
        // Gathers Build fields into one JSON string. version is joined with commas, for example
        // sdkInit:33,release:13,... Android M and later add three more entries. JSONException is
        // rethrown unchecked.
        JSONObject result = new JSONObject();
        try {
            result.put("id", Build.ID);
            result.put("host", Build.HOST);
            result.put("tags", Build.TAGS);
            result.put("type", Build.TYPE);
            result.put("board", Build.BOARD);
            result.put("brand", Build.BRAND);
            result.put("model", Build.MODEL);
            result.put("device", Build.DEVICE);
            result.put("display", Build.DISPLAY);
            result.put("product", Build.PRODUCT);
            List<String> version = new ArrayList<>();
            version.add("sdkInit:" + Build.VERSION.SDK_INT);
            version.add("release:" + Build.VERSION.RELEASE);
            version.add("codeName:" + Build.VERSION.CODENAME);
            version.add("incremental:" + Build.VERSION.INCREMENTAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                version.add("baseOS:" + Build.VERSION.BASE_OS);
                version.add("securityPatch:" + Build.VERSION.SECURITY_PATCH);
                version.add("previewSdkInit:" + Build.VERSION.PREVIEW_SDK_INT);
            }
            result.put("version", String.join(",", version.toArray(new String[0])));
            result.put("hardware", Build.HARDWARE);
            result.put("bootloader", Build.BOOTLOADER);
            result.put("fingerprint", Build.FINGERPRINT);
            result.put("manufacturer", Build.MANUFACTURER);
            result.put("serialNumber", Build.SERIAL);
            result.put("supportedAbis", String.join(",", Build.SUPPORTED_ABIS));

            // These three values are embedded as plain strings, not as nested JSON objects.
            result.put("displayMetrics", getDisplayMetrics());
            result.put("systemFeatures", getSystemFeatures());
            result.put("isPhysicalDevice", isPhysicalDevice());

            result.put("supported32BitAbis", String.join(",", Build.SUPPORTED_32_BIT_ABIS));
            result.put("supported64BitAbis", String.join(",", Build.SUPPORTED_64_BIT_ABIS));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return result.toString();
    }

    public static void openExternalBrowser(final String url) {
        // Unlike openUrl, this has no try block, so an ActivityNotFoundException reaches the
        // caller.
        Log.d("url", url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        appAct.startActivity(intent);
    }


    // region Adjust

    public static void initAdjust(String token) {
        // Always uses the production environment, warning-level logs, and at most 20 stored
        // deduplication IDs.
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        final AdjustConfig config = new AdjustConfig(appAct, token, environment);
        config.setEventDeduplicationIdsMaxSize(20);
        config.setLogLevel(LogLevel.WARN);
        Adjust.initSdk(config);
        // The advertising ID arrives by callback and is sent to OnAndroidNativeReturnAdjustAdId on
        // the game thread, escaped like other JS literals.
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(final String adid) {
                CocosHelper.runOnGameThread(() -> {
                    sendAdidToJs(adid);
                });
            }

            private void sendAdidToJs(String adid) {
                CocosJavascriptJavaBridge.evalString(String.format("window.OnAndroidNativeReturnAdjustAdId('%s')", escapeJsString(adid)));
            }
        });
    }

    // Adjust 事件上报
    public static void adjustEventTrack(String token, String eventId, String currency) {
        AdjustEvent event = new AdjustEvent(token);
        // eventId becomes the deduplication ID and is checked against the stored IDs, whose count
        // initAdjust caps at 20.
        event.setDeduplicationId(eventId);
        event.addCallbackParameter("currency", currency);
        Adjust.trackEvent(event);
    }

    // endregion


    // 清理热更新已下载的资源文件
    public static void clearHotUpdateRes(Context context) {
        // Clears two folders under the internal files dir and logs each result. The second is
        // attempted even if the first fails.
        File hotUpdateDir = new File(context.getFilesDir(), "oops_framework_remote");
        boolean success = deleteDir(hotUpdateDir);
        Log.d(TAG_HOT_UPDATE_CLEAN, "oops_framework_remote dir cleaned: " + success);

        File hotUpdateTempDir = new File(context.getFilesDir(), "oops_framework_remote_temp");
        success = deleteDir(hotUpdateTempDir);
        Log.d(TAG_HOT_UPDATE_CLEAN, "oops_framework_remote_temp dir cleaned: " + success);
    }

    // 递归删除目录及其内容
    private static boolean deleteDir(File dir) {
        // Deletes children depth first because File.delete fails on a non-empty directory. For
        // dir/a/x.txt, x.txt goes first, then a, then dir. The first child that fails stops the
        // walk and returns false, leaving the rest in place.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // A null input gives false. A plain file is deleted directly, and a path that does not
        // exist gives false because delete fails.
        return dir == null ? false : dir.delete();
    }
}
