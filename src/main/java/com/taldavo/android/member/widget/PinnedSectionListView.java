/*
 * After the list draws its rows, dispatchDraw uses sectionOf to find the nearest pinned header at
 * or above the first visible row and draws a copy of it at the top. The copy is built from the
 * adapter once per header position and kept in pinned and pinnedPosition. setAdapter clears that
 * cache so that a view from the old adapter is not drawn.
 */
package com.taldavo.android.member.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that draws the header of the section at its top over the rows, when its adapter is a
 * {@link PinnedSectionListAdapter} and that header has scrolled away.
 */
public class PinnedSectionListView extends ListView {

    private View pinned;
    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int section = sectionOf(getFirstVisiblePosition());
        // Nothing is drawn when no pinned row comes before, or when the header is itself the first
        // row with its top at or below 0, since the real header is then fully visible.
        if (section < 0 || (section == getFirstVisiblePosition() && getChildCount() > 0 && getChildAt(0).getTop() >= 0)) {
            return;
        }
        // Rebuilt only when the header position changes; otherwise the cached view is drawn again.
        if (section != pinnedPosition) {
            pinned = getAdapter().getView(section, null, this);
            // The width is the list's width inside its padding, and the height is whatever the
            // header asks for.
            pinned.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinned.layout(0, 0, pinned.getMeasuredWidth(), pinned.getMeasuredHeight());
            pinnedPosition = section;
        }
        canvas.save();
        // Moves the canvas to the inner top-left corner, because the copy was laid out at 0,0.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        pinned.draw(canvas);
        canvas.restore();
    }

    /**
     * The position of the pinned header at or before a position, or -1.
     */
    int sectionOf(int position) {
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof PinnedSectionListAdapter)) {
            return -1;
        }
        PinnedSectionListAdapter sections = (PinnedSectionListAdapter) adapter;
        // Starts at the position, capped at the last item, and walks backwards; with an empty
        // adapter it starts at -1, skips the loop and returns -1.
        for (int i = Math.min(position, sections.getCount() - 1); i >= 0; i--) {
            if (sections.isItemViewTypePinned(sections.getItemViewType(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Cleared before the new adapter is set, so that the next draw rebuilds the header from
        // it.
        pinned = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }
}
