/*
 * Lets a button be moved by touch inside its parent while a plain tap still clicks. A touch down
 * records the raw screen position. Movement past the system touch slop starts a drag, which
 * cancels the pressed state and shifts the view, clamped to the parent. A lift after a drag is
 * consumed; otherwise it reaches the normal click handling.
 */
package com.cocos.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;

/**
 * 可在父布局内拖动的按钮，未拖动时的点按仍触发点击
 */
public class DraggableButton extends Button {
    private float lastX;
    private float lastY;
    private boolean dragging;

    public DraggableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates are used because the view itself moves during a drag, so
                // view-relative positions would shift under the finger.
                float dx = event.getRawX() - lastX;
                float dy = event.getRawY() - lastY;
                // Jitter below the touch slop is not a drag; with a slop of 8 px, a move of 3,4
                // gives hypot 5, so the button stays and the lift can still click.
                if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    break;
                }
                if (!dragging) {
                    // 拖动开始后取消按下状态，抬起时不再点击
                    dragging = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                View parent = (View) getParent();
                // Clamps the position to 0..parent size minus button size; with a parent of 1000
                // and a button of 100, a target x of 950 becomes 900.
                setX(Math.max(0, Math.min(getX() + dx, parent.getWidth() - getWidth())));
                setY(Math.max(0, Math.min(getY() + dy, parent.getHeight() - getHeight())));
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                // Swallows the lift after a drag so the superclass never sees an up for a press it
                // was told was cancelled.
                if (dragging) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
