package com.taldavo.android.member.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A text that shows its first lines until it is tapped, then all of it; another tap collapses it again.
 */
public class ExpandableTextView extends TextView implements View.OnClickListener {

    private int maxCollapsedLines = Integer.MAX_VALUE;
    private boolean expanded;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setMaxCollapsedLines(int lines) {
        maxCollapsedLines = lines;
        setMaxLines(expanded ? Integer.MAX_VALUE : lines);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onClick(View view) {
        expanded = !expanded;
        setMaxLines(expanded ? Integer.MAX_VALUE : maxCollapsedLines);
    }
}
