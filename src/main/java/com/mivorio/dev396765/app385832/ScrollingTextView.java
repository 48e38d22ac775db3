/*
 * Text view that always reports itself focused and passes only focus gains to TextView, so
 * behaviour tied to focus, such as a marquee, keeps running after focus moves elsewhere.
 */
package com.mivorio.dev396765.app385832;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(final Context context) {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        // Focus losses, whether of the view or of its window, never reach TextView, so it never
        // leaves the focused state.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

}
