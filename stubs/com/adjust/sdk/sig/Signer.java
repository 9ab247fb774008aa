package com.adjust.sdk.sig;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for Adjust's request signer (adjust-android-signature), which is native code that
 * cannot run here. The Adjust SDK finds it by reflection and will not start without it; this one
 * adds no signature, so only a local stand-in server accepts what it sends.
 */
public class Signer {
    public void onResume() {
    }

    public void sign(Context context, Map<String, String> parameters, Map<String, String> extraParameters,
                     Map<String, String> output) {
    }
}
