/*
 * Resource ids for the popup's close button, mask, hint area and web view.
 */
package com.lib.libwebview;

public abstract class ViewIds {
    public static int closeButton = R.id.close_button;
    public static int maskLayout = R.id.mask_layout;
    public static int hintLayout = R.id.hint_layout;
    public static int webView = R.id.web_view;
}
