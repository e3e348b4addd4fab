/*
 * A row layout that holds a checked flag and pushes it down to the Checkable views inside it,
 * searching nested groups. It also exposes the flag as the state_checked drawable state, so
 * selectors on the row react. setChecked stores the flag, updates the children and then refreshes
 * the drawable state; toggle goes through setChecked.
 */
package com.taldavo.android.member.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A list row that can be checked as a whole; its checkable children follow its state.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private static final int[] CHECKED_STATE = { android.R.attr.state_checked };

    private boolean checked;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Children are updated before the drawable state is refreshed, so the row and its check
        // marks change together.
        checkChildren(this);
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    private void checkChildren(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            } else if (child instanceof ViewGroup) {
                // A group that is itself Checkable is not searched further; only non-checkable
                // groups are.
                checkChildren((ViewGroup) child);
            }
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that mergeDrawableStates has room to add state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }
}
