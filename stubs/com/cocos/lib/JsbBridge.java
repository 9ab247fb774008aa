package com.cocos.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos engine's JsbBridge. What is sent to the game script is logged under the
 * tag "script" as "name: arg".
 */
public class JsbBridge {
    public static void sendToScript(String name, String arg) {
        Log.i("script", name + ": " + arg);
    }
}
