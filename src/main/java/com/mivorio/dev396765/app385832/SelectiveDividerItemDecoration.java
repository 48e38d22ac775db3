/*
 * Reserves space for a list divider and draws it before each RecyclerView item whose view holder
 * opts in through Selectable, in a vertical or horizontal linear layout. getItemOffsets and onDraw
 * both ask shouldDrawDivider, so an item's reserved space and its painted divider follow the same
 * per-holder decision. getItemOffsets also adds an edge offset before the first item after the
 * header and after the last item. The divider drawable comes from the theme's listDivider
 * attribute, and its intrinsic height or width sets the divider thickness.
 */
package com.mivorio.dev396765.app385832;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Item decoration that draws the list divider only above items whose view
 * holder asks for it, and adds padding at the first and last items.
 */

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    /**
     * Extra leading space added to every item that gets a divider; also the starting value of
     * edgeOffset.
     */
    private int padding;
    /**
     * Space added before the first item after the header and after the last item; the constructor
     * sets it equal to padding.
     */
    private int edgeOffset;

    /**
     * When true, adapter position 0 is treated as a header, so the leading edge offset goes to
     * position 1 instead.
     */
    private boolean headerEnabled;
    /**
     * Decision for view holders that do not implement Selectable; this class never assigns it, so
     * it stays false and such items get no divider.
     */
    private boolean showDefault;

    /** Lets a view holder decide whether a divider is drawn above it. */
    public interface Selectable {
        boolean isSelectable();
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's listDivider drawable; the TypedArray is recycled right away because
        // only the drawable is needed.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Any value other than VERTICAL or HORIZONTAL throws before the field is set.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        headerEnabled = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = padding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isSelectable();
        } else {
            return showDefault;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int itemPosition = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();
        int start = 0;
        int end = 0;

        final int headerOffset = headerEnabled ? 1 : 0;
        // With the header enabled, position 1 gets the leading edge offset and position 0 gets
        // none; because of the else-if, an item that is both that position and the last one gets
        // only the leading offset.
        if (itemPosition == headerOffset) {
            start = edgeOffset;
        } else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            end = edgeOffset;
        }

        // Position 0 never gets divider space. Example for a vertical list with padding 16,
        // edgeOffset 16 and a 2 px divider: a selectable item at position 1 ends with top 2 + 16 +
        // 16 = 34, and a selectable middle item with top 2 + 16 = 18.
        if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
            start += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Final inset is the divider thickness plus start at the top and the trailing edge
                // offset at the bottom.
                outRect.set(0, divider.getIntrinsicHeight() + start, 0, end);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + start, 0, end, 0);
            }
        } else {
            // Items without a divider still receive the edge offsets.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Initialization needed to avoid compiler error
        int left = 0, right = 0, top = 0, bottom = 0, size;
        final int childCount = parent.getChildCount();
        if (orientation == LinearLayoutManager.VERTICAL) {
            size = divider.getIntrinsicHeight();
            // Vertical dividers span the parent's width inside its horizontal padding; only top
            // and bottom change per child.
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else {
            //horizontal
            size = divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        // Starts at child index 1, so the first attached child, which may not be adapter position
        // 0, never gets a divider drawn even when getItemOffsets reserved space for it.
        for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (shouldDrawDivider(child, parent)) {
                if (orientation == LinearLayoutManager.VERTICAL) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the cast rounds a positive translation to the nearest
                    // pixel, so 2.6 becomes 3.
                    int offset = (int) (child.getTranslationY() + 0.5f);
                    // The divider starts at the child's top edge less its top margin and extends
                    // size pixels downward.
                    top = child.getTop() - params.topMargin + offset;
                    bottom = top + size;
                } else {
                    //horizontal
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int offset = (int) (child.getTranslationX() + 0.5f);
                    left = child.getLeft() - params.leftMargin + offset;
                    right = left + size;
                }
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }
}
