package ru.bp.wishlist.drag.draggable;

import android.support.v7.widget.RecyclerView;

/**
 * An adapter whose rows can be dragged to a new place through
 * {@link ru.bp.wishlist.widget.draggable.AdapterWrapper}.
 */
public interface DraggableItemAdapter {

    /**
     * Moves the row at fromPosition to toPosition and keeps the new order.
     */
    void moveItem(int fromPosition, int toPosition);

    /**
     * Whether the row dragged from fromPosition may take the place of toPosition.
     */
    boolean canDropItem(int fromPosition, int toPosition);

    /**
     * Whether a drag may start on this row; x and y are the touch point inside the row.
     */
    boolean canStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y);

    /**
     * The positions that the row may reach, or null for anywhere.
     */
    DraggableRange getDraggableRange(RecyclerView.ViewHolder holder, int position);
}
