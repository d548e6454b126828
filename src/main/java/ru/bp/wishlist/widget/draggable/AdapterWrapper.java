package ru.bp.wishlist.widget.draggable;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import ru.bp.wishlist.drag.draggable.DraggableItemAdapter;
import ru.bp.wishlist.drag.draggable.DraggableRange;
import ru.bp.wishlist.drag.holder.DraggableItemViewHolder;

/**
 * Lets the rows of a {@link DraggableItemAdapter} be dragged up and down with the support
 * library's ItemTouchHelper. A drag starts on a long press, or when a touch moves up or down past
 * the touch slop, as set, and only where the adapter's canStartDrag allows it. Each step to a new
 * position asks canDropItem and the row's range, then calls moveItem.
 */
public class AdapterWrapper extends ItemTouchHelper.Callback implements RecyclerView.OnItemTouchListener {

    private boolean dragOnLongPress = true;
    private boolean dragOnMove;

    private RecyclerView.Adapter adapter;
    private DraggableItemAdapter draggableAdapter;
    private ItemTouchHelper touchHelper;
    private int touchSlop;

    /*
     * Row and point of the last touch down
     */
    private RecyclerView.ViewHolder downHolder;
    private float downX;
    private float downY;

    public void setDragOnLongPress(boolean dragOnLongPress) {
        this.dragOnLongPress = dragOnLongPress;
    }

    public void setDragOnMove(boolean dragOnMove) {
        this.dragOnMove = dragOnMove;
    }

    /**
     * ItemTouchHelper moves the rows of the adapter itself, so the adapter is handed back as it
     * is, to be set on the RecyclerView.
     */
    public RecyclerView.Adapter createWrappedAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        this.draggableAdapter = (DraggableItemAdapter) adapter;
        return adapter;
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        touchHelper = new ItemTouchHelper(this);
        touchHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnItemTouchListener(this);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        View row = holder.itemView;
        boolean canStart = draggableAdapter.canStartDrag(holder, holder.getAdapterPosition(),
                (int) (downX - row.getLeft()), (int) (downY - row.getTop()));
        return makeMovementFlags(canStart ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragOnLongPress;
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current,
                               RecyclerView.ViewHolder target) {
        int from = current.getAdapterPosition();
        int to = target.getAdapterPosition();
        DraggableRange range = draggableAdapter.getDraggableRange(current, from);
        return (range == null || range.contains(to)) && draggableAdapter.canDropItem(from, to);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder,
                          RecyclerView.ViewHolder target) {
        draggableAdapter.moveItem(holder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
    }

    /*
     * The dragged row gets its flags and is bound again, so that it is drawn as dragged
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
        super.onSelectedChanged(holder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && holder instanceof DraggableItemViewHolder) {
            ((DraggableItemViewHolder) holder).setDragStateFlags(DraggableItemViewHolder.FLAG_UPDATED
                    | DraggableItemViewHolder.FLAG_ACTIVE | DraggableItemViewHolder.FLAG_DRAGGING);
            adapter.onBindViewHolder(holder, holder.getAdapterPosition());
        }
    }

    /*
     * On the drop the flags are cleared, and every row is bound again: the rows that the drag
     * passed have new positions too.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        super.clearView(recyclerView, holder);
        if (holder instanceof DraggableItemViewHolder) {
            ((DraggableItemViewHolder) holder).setDragStateFlags(0);
        }
        adapter.notifyDataSetChanged();
    }

    /*
     * Starts a drag when a touch on a row moves up or down past the touch slop
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            View row = recyclerView.findChildViewUnder(downX, downY);
            downHolder = row == null ? null : recyclerView.getChildViewHolder(row);
        } else if (action == MotionEvent.ACTION_MOVE && dragOnMove && downHolder != null) {
            float dy = Math.abs(event.getY() - downY);
            if (dy > touchSlop && dy > Math.abs(event.getX() - downX)) {
                touchHelper.startDrag(downHolder);
                downHolder = null;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            downHolder = null;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
