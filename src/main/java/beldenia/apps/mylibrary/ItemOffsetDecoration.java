/*
 * Adds a fixed pixel inset, read from a dimension resource, around each RecyclerView item.
 */
package beldenia.apps.mylibrary;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import beldenia.apps.shufflewallpapers.R;

/**
 * Equal spacing around RecyclerView items; only the first item gets a top offset.
 */
public final class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private int itemOffset;

    private ItemOffsetDecoration(int itemOffset) {
        this.itemOffset = itemOffset;
    }

    public ItemOffsetDecoration(Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels for the current screen
        // density.
        this(context.getResources().getDimensionPixelSize(R.dimen.item_offset));
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        outRect.left = itemOffset;
        outRect.right = itemOffset;
        outRect.bottom = itemOffset;
        // Every other item gets 0 on top, so stacked items are separated only by the bottom inset,
        // one itemOffset per gap; a view with no adapter position (-1) also gets 0.
        outRect.top = parent.getChildAdapterPosition(view) == 0 ? itemOffset : 0;
    }
}
