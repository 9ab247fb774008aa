package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's example, not a test: it launches AppActivity under Robolectric, then plays the
 * game script's part. Each line of the file named by -Dcalls is one call, a JSON array
 * ["method", arg, ...], made to NativeUtil as the engine's reflection bridge makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Fails with a NullPointerException if no method has that name and argument count.
     */
    @Test
    public void play() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            JSONArray call = new JSONArray(line);
            Method method = null;
            // When several methods match, the last one in getMethods order wins, and that order is
            // unspecified.
            for (Method candidate : NativeUtil.class.getMethods()) {
                if (candidate.getName().equals(call.getString(0)) && candidate.getParameterCount() == call.length() - 1) {
                    method = candidate;
                }
            }
            Object[] args = new Object[call.length() - 1];
            for (int i = 0; i < args.length; i++) {
                // Only int and String parameters are handled. Every non-int argument is read as a
                // string.
                args[i] = method.getParameterTypes()[i] == int.class ? call.getInt(i + 1) : call.getString(i + 1);
            }
            // The message count is taken before the call, so only messages caused by this call are
            // printed.
            int heard = Script.received().size();

            Object result = method.invoke(null, args);

            List<String> received = Script.received();
            System.out.println(line);
            System.out.println("  returned: " + result);
            for (String message : received.subList(heard, received.size())) {
                System.out.println("  to the script: " + message);
            }
            // getNextStartedActivity consumes the intent, so each intent is printed once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("  started: " + started);
            }
            System.out.println("  latest toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
