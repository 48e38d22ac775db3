/*
 * Frame layout that paints a drawable over the areas covered by system window insets.
 * fitSystemWindows stores a copy of the insets and turns drawing on when a scrim exists. draw then
 * lets the frame and its children render first, and paints the scrim in four bands along the
 * edges. The drawable comes from the layout's styled attributes and has this view as its callback
 * only while attached.
 */
package com.mivorio.dev396765.app385832;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Drawable to draw behind system insets.
     */
    private Drawable scrim;

    /**
     * Current insets set from {@link #fitSystemWindows(Rect)}.
     */
    private Rect insets;

    /**
     * Temporary rectangle for scrim bounds calculation.
     */
    private Rect scrimBounds = new Rect();

    /**
     * Optional callback set through {@link #setOnInsetsCallback(OnInsetsCallback)}.
     */
    private OnInsetsCallback insetsCallback;

    public static interface OnInsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Index 0 is the first attribute of the styleable, and the TypedArray is recycled right after,
     * as the framework requires. Drawing stays off until fitSystemWindows supplies insets.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null)
            return;

        scrim = array.getDrawable(0);
        array.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets == null || scrim == null)
            return;

        int saved = canvas.save();
        // Translating by the scroll offset keeps the bands on the view's visible edges when its
        // content is scrolled.
        canvas.translate(getScrollX(), getScrollY());

        // Top
        scrimBounds.set(0, 0, width, insets.top);
        // The left and right bands span only between the top and bottom insets, so corners are not
        // painted twice. For example, width 1080, height 1920, top inset 63 and bottom inset 126
        // give a top band of (0,0,1080,63) and a bottom band of (0,1794,1080,1920).
        scrim.setBounds(scrimBounds);
        scrim.draw(canvas);

        // Bottom
        scrimBounds.set(0, height - insets.bottom, width, height);
        scrim.setBounds(scrimBounds);
        scrim.draw(canvas);

        // Left
        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrim.setBounds(scrimBounds);
        scrim.draw(canvas);

        // Right
        scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrim.setBounds(scrimBounds);
        scrim.draw(canvas);

        canvas.restoreToCount(saved);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copying keeps later changes to the caller's Rect from reaching this view; returning true
        // marks the insets as consumed here.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // As the drawable's callback, this view is invalidated whenever the drawable asks to
        // redraw; detaching clears it so the drawable no longer refers to the view.
        if (scrim != null)
            scrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null)
            scrim.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
