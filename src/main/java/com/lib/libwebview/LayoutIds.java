/*
 * Holds the layout resource that is inflated as the web popup's content.
 */
package com.lib.libwebview;

public abstract class LayoutIds {
    public static int popupLayout = R.layout.popup_layout;
}
