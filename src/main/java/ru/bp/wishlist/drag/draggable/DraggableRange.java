package ru.bp.wishlist.drag.draggable;

/**
 * The positions, from start to end inclusive, that a dragged row may reach.
 */
public class DraggableRange {

    private final int start;
    private final int end;

    public DraggableRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public boolean contains(int position) {
        return position >= start && position <= end;
    }
}
