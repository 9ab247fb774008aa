/*
 * A PopupWindow whose content and settings come from a PopupHelper created in its constructor and
 * configured through the nested builder. dismiss ignores calls made directly from key or touch
 * dispatch, so those events do not close it. A dismissal that does go through restores the host
 * window's alpha to 1. The reported width and height are the content view's measured size.
 */
package com.lib.libwebview;

import android.content.Context;
import android.widget.PopupWindow;

class TouchAwarePopupWindow extends PopupWindow {

    public static class PopupBuilder {

        private final PopupHelper.PopupParams params;

        public PopupBuilder(Context context) {
            this.params = new PopupHelper.PopupParams(context);
        }

        /**
         * The params are applied first, then overridden: focusable is forced to true, and the
         * background is cleared, replacing the transparent drawable that applyTouchable set.
         */
        public TouchAwarePopupWindow build() {
            TouchAwarePopupWindow popupWindow = new TouchAwarePopupWindow(params.context);
            params.apply(popupWindow.helper);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(null);
            return popupWindow;
        }

        /**
         * The only setter that sets dimEnabled, so dimming happens only when this is called.
         */
        public PopupBuilder setDimAmount(float amount) {
            params.dimEnabled = true;
            params.dimAmount = amount;
            return this;
        }

        public PopupBuilder setContentLayout(int layoutId) {
            params.customView = null;
            params.layoutRes = layoutId;
            return this;
        }

        public PopupBuilder setSize(int width, int height) {
            params.width = width;
            params.height = height;
            return this;
        }
    }

    public final PopupHelper helper;

    private TouchAwarePopupWindow(Context context) {
        super();
        helper = new PopupHelper(context, this);
    }

    // 忽略由按键分发或触摸分发触发的关闭请求
    @Override
    public void dismiss() {
        // Index 0 is this method and index 1 is its direct caller; the touch check looks one frame
        // further up, at the caller's caller.
        StackTraceElement[] traceElements = new Throwable().getStackTrace();
        if (traceElements.length >= 2 &&
                traceElements[1].getMethodName().equalsIgnoreCase("dispatchKeyEvent"))
            return;
        if (traceElements.length >= 2 &&
                traceElements[2].getMethodName().equalsIgnoreCase("dispatchTouchEvent"))
            return;
        super.dismiss();
        // Runs only for dismissals from other callers, such as WebPopupManager.destroyPopup, and
        // undoes any dimming applied by setDimAmount.
        helper.setBackgroundAlpha(1.0f);
    }

    @Override
    public int getWidth() {
        // Returns 0 before the content view's first measure pass.
        return helper.contentView.getMeasuredWidth();
    }

    @Override
    public int getHeight() {
        return helper.contentView.getMeasuredHeight();
    }
}
