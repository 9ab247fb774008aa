/*
 * Callback for popup events; WebPopupManager passes each event as a Gson-serialized JSON string.
 */
package com.lib.libwebview;

public interface JsMessageListener {
    void onMessage(String message);
}
