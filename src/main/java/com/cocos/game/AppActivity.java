/*
 * Connects the Cocos activity to the native helpers and to web file inputs. onCreate publishes the
 * running activity as NativeUtil.appAct. choosePic keeps the page's callback and starts the
 * chooser from that activity, so it needs onCreate to have run first. onActivityResult then
 * answers the callback once, with the picked Uri or null.
 */
package com.cocos.game;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {
    private static final int REQUEST_CHOOSE_PIC = 10001;
    /**
     * Static so the static choosePic and the instance result handler can share it; only one
     * pending callback is held, and a second choosePic replaces the first.
     */
    private static ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeUtil.appAct = this;
    }

    /**
     * 打开文件选择，选择结果在 onActivityResult 中回传给网页
     */
    public static void choosePic(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        filePathCallback = callback;
        NativeUtil.appAct.startActivityForResult(params.createIntent(), REQUEST_CHOOSE_PIC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE_PIC && filePathCallback != null) {
            // 取消时回传 null
            Uri picked = resultCode == RESULT_OK && data != null ? data.getData() : null;
            filePathCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
            // Cleared after answering so that a later result with the same request code cannot
            // call the page's callback a second time.
            filePathCallback = null;
        }
    }
}
