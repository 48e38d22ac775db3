/*
 * Tints an ImageView with a color filter whose color comes from a color state list, read from the
 * view's attribute at construction or set through setTint. The color is chosen for the current
 * drawable state. drawableStateChanged chooses it again when the list is stateful, so states such
 * as pressed or disabled change the tint.
 */
package com.mivorio.dev396765.app385832;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that applies a tint color filter read from its attributes.
 */
public class TintableImageView extends ImageView {
	private ColorStateList tint;
	/**
	 * SRC_IN keeps the image's alpha and replaces its color with the tint.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		loadTintFromAttributes(context, attrs, 0);
	}

	public TintableImageView(final Context context, final AttributeSet attrs,
			final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadTintFromAttributes(context, attrs, defStyleAttr);
	}

	private void applyTint() {
		if (tint != null) {
			// A state with no matching color yields 0, a fully transparent color.
			setColorFilter(tint.getColorForState(getDrawableState(), 0),
					tintMode);
		}
	}

	private void loadTintFromAttributes(final Context context,
			final AttributeSet attrs, final int defStyleAttr) {
		if (context != null) {
			// A missing resource throws NotFoundException, which is swallowed, leaving tint
			// unchanged and no filter applied.
			try {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(
						context, attrs, R.styleable.TintableImageView,
						defStyleAttr, 0);
				// The attribute may be a color state list resource or a plain color; a nonzero
				// resource id is resolved through AppCompatResources, otherwise the value is read
				// directly.
				int res = a.getResourceId(0, 0);
				if (res != 0) {
					tint = AppCompatResources.getColorStateList(context, res);
				} else {
					tint = a.getColorStateList(0);
				}
				a.recycle();
				applyTint();
			} catch (Resources.NotFoundException ex) {
			}
		}
	}

    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        this.tint = tint;
        this.tintMode = mode;

        // A null list clears any filter, though the given mode is still stored.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A stateless list has a single color, which is already applied.
		if (tint != null && tint.isStateful()) {
			applyTint();
		}
	}
}
