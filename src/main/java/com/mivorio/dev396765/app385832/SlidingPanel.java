/*
 * Holds a linear layout panel's animation settings: a duration from the SlidingPanel attribute
 * with a 300 fallback, a fade animation loaded from resources, and a listener that sets the panel
 * to GONE when an animation it is attached to ends. SavedState carries one int through a Parcel
 * after the superclass view state.
 */
package com.mivorio.dev396765.app385832;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A LinearLayout panel with a configurable animation duration and a fade
 * animation; it hides itself when its animation ends.
 */
public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        // Get the XML properties
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 of the SlidingPanel styleable; 300 is kept when the attribute is absent.
        duration = a.getInt(0, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(ctx, R.anim.fade);
    }

    /**
     * This class does not attach the listener itself; the hide only happens once it is set on an
     * animation.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation a) {

            // Hide the panel once the animation has finished
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationStart(Animation a) {}
        @Override
        public final void onAnimationRepeat(Animation a) {}
    };

    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            // Reads the int after the superclass state, matching the order in writeToParcel;
            // changing one side alone would misread the parcel.
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Parcelable needs this public static CREATOR to rebuild SavedState from a Parcel and to
         * size arrays of it.
         */
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
