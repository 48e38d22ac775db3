/*
 * Linear layout that paints a drawable over the system window inset areas after its children have
 * drawn. Insets arrive through fitSystemWindows, which copies them, turns drawing on when a scrim
 * exists and requests a redraw. draw then paints four edge bands inside a saved canvas state. The
 * drawable acts on this view through its callback only while the view is attached.
 */
package com.mivorio.dev396765.app385832;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Drawable painted over the inset areas; when null, draw adds nothing.
     */
    private Drawable scrim;
    /**
     * Copy of the last insets passed to fitSystemWindows; null until the first call.
     */
    private Rect insets;
    /**
     * Reused for each band, so draw allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, so the same XML attribute configures both
        // layouts; the array is recycled once the drawable is read.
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
        // Shifting by the scroll offset keeps the bands pinned to the visible edges.
        canvas.translate(getScrollX(), getScrollY());

        // Top
        scrimBounds.set(0, 0, width, insets.top);
        // The side bands run only between the top and bottom insets; with height 1920, top 63 and
        // bottom 126, they span y 63 to 1794.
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
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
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
