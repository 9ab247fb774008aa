package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What reached the game script through the engine stand-ins, after the main looper ran. */
public final class Script {
    /** Runs what the engine stand-ins and the code posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> received() {
        // Idles first so that posted messages are logged before reading. Messages come back in log
        // order under the tag "script".
        idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("script")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
