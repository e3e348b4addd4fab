package com.taldavo.android.member.widget;

import android.widget.ListAdapter;

/**
 * An adapter whose section headers stay at the top of a {@link PinnedSectionListView} while their rows scroll.
 */
public interface PinnedSectionListAdapter extends ListAdapter {

    boolean isItemViewTypePinned(int viewType);
}
