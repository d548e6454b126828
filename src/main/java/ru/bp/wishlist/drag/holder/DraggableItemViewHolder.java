package ru.bp.wishlist.drag.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row that can be dragged. Its flags tell the adapter how to draw it while a drag goes on.
 */
public abstract class DraggableItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * A drag is going on.
     */
    public static final int FLAG_DRAGGING = 1;
    /**
     * This row is the one being dragged.
     */
    public static final int FLAG_ACTIVE = 2;
    /**
     * The flags were set.
     */
    public static final int FLAG_UPDATED = 0x80000000;

    private int dragStateFlags;

    public DraggableItemViewHolder(View itemView) {
        super(itemView);
    }

    public int getDragStateFlags() {
        return dragStateFlags;
    }

    public void setDragStateFlags(int flags) {
        dragStateFlags = flags;
    }
}
