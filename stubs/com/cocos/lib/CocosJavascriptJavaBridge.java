package com.cocos.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos engine's JavaScript bridge. No script engine runs here: what would be
 * evaluated in the game script is logged under the tag "script".
 */
public class CocosJavascriptJavaBridge {
    public static void evalString(String value) {
        Log.i("script", value);
    }
}
