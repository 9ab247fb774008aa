/*
 * Applies content, size, touch, dimming and animation settings to a PopupWindow it was given.
 * PopupParams collects these settings, and apply pushes them into the helper in a fixed order.
 * Content comes first, with a custom view winning over a layout id, then size, touch behaviour,
 * optional host-window dimming and optional animation. contentView holds the view that was set,
 * and the owning window reads it to report its own size.
 */
package com.lib.libwebview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

class PopupHelper {

    /**
     * Stays null until setLayoutRes or setCustomView runs; public so that the owning window and
     * WebPopupManager can look up child views in it.
     */
    public View contentView;

    private Window window;

    private int layoutRes;
    private View customView;
    private PopupWindow popup;
    private Context context;

    public PopupHelper(Context context, PopupWindow popup) {
        this.context = context;
        this.popup = popup;
    }

    /**
     * If layoutRes is 0 and customView is null, contentView keeps its previous value, which is set
     * on the popup again. Inflating with a null parent means the layout root's own layout params
     * are not applied.
     */
    private void applyContent() {
        // 优先使用布局资源，否则使用自定义视图，然后设置为弹窗内容
        if (layoutRes != 0) {
            contentView = LayoutInflater.from(this.context).inflate(layoutRes, null);
        } else if (customView != null) {
            contentView = customView;
        }
        popup.setContentView(contentView);
    }

    // 设置弹窗动画
    private void applyAnimationStyle(int animationStyle) {
        popup.setAnimationStyle(animationStyle);
    }

    /**
     * Focusable follows the same flag, so a popup that reacts to outside taps also takes input
     * focus.
     */
    private void applyTouchable(boolean outsideTouchable) {
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(outsideTouchable);
        popup.setFocusable(outsideTouchable);
    }

    /**
     * For example, (0, 500) becomes WRAP_CONTENT by WRAP_CONTENT, while negative constants such as
     * MATCH_PARENT pass through unchanged.
     */
    private void applySize(int width, int height) {
        // 宽或高为0时，使用自适应大小
        if (width == 0 || height == 0) {
            width = FrameLayout.LayoutParams.WRAP_CONTENT;
            height = FrameLayout.LayoutParams.WRAP_CONTENT;
        }
        popup.setWidth(width);
        popup.setHeight(height);
    }

    // 设置所在Activity窗口的透明度
    void setBackgroundAlpha(float alpha) {
        // The context must be an Activity, or the cast throws ClassCastException. An alpha of 1.0
        // makes the host window fully opaque, and lower values make it translucent.
        window = ((Activity) this.context).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = alpha;
        window.setAttributes(lp);
    }

    /**
     * Clearing the other source keeps only one content source active, so applyContent always knows
     * which one to use.
     */
    public void setLayoutRes(int layoutRes) {
        this.customView = null;
        this.layoutRes = layoutRes;
        applyContent();
    }

    public void setCustomView(View view) {
        this.customView = view;
        this.layoutRes = 0;
        applyContent();
    }

    static class PopupParams {
        public Context context;

        public int layoutRes;
        public View customView;
        public float dimAmount;
        public boolean dimEnabled;
        public boolean animationEnabled;
        public int animationStyle;
        public int width, height;
        public boolean outsideTouchable = false;
        // popupWindow是否可以点击外部，点击外部时popupWindow是否消失

        public PopupParams(Context context) {
            this.context = context;
        }

        /**
         * A custom view is checked first, so it wins when both sources are set. With neither set,
         * apply throws before any size or touch setting reaches the popup.
         */
        public void apply(PopupHelper helper) {
            if (customView != null)
                helper.setCustomView(customView);
            else if (layoutRes != 0)
                helper.setLayoutRes(layoutRes);
            else
                throw new IllegalArgumentException("PopupView's contentView is null");
            // A builder that never called setSize leaves both values at 0, so the popup wraps its
            // content.
            helper.applySize(width, height);
            helper.applyTouchable(this.outsideTouchable);
            // Dimming changes the host Activity window's alpha, not the popup's own, and it stays
            // in effect until something resets it.
            if (dimEnabled) {
                helper.setBackgroundAlpha(dimAmount);
            }
            if (animationEnabled) {
                helper.applyAnimationStyle(animationStyle);
            }
        }

    }
}
