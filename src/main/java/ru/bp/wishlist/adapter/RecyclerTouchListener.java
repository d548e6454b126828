/*
 * Turns touches on a RecyclerView into item click and long-click callbacks. onInterceptTouchEvent
 * records the child view and adapter position under each event, then passes the event to a
 * GestureDetector. The detector's listener reports taps and long presses with those recorded
 * values.
 */
package ru.bp.wishlist.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    protected OnTouchItemListener listener;




    public interface OnTouchItemListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

    }

    private GestureDetector gestureDetector;
    private View childView;
    private int childPosition;

    public RecyclerTouchListener(Context context, final OnTouchItemListener listener) {
        gestureDetector = new GestureDetector(context, new GestureListener());
        this.listener = listener;



    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent motionEvent) {

        // The child and its position are refreshed on every intercepted event, so the gesture
        // callbacks report the row under the latest touch.
        childView = rv.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        childPosition = rv.getChildAdapterPosition(childView);

        // The touch is taken from the RecyclerView only when a row lies under the point and the
        // detector consumes the event.
        if (childView != null && gestureDetector.onTouchEvent(motionEvent)) {
            return true;
        }
        return false;



    }



    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent motionEvent) {

    }



    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {




    }


    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onDown(MotionEvent e) {
            // Because onDown returns true, the detector reports the down event as consumed, so
            // onInterceptTouchEvent returns true as soon as a finger lands on a row.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // With no row under the touch, the tap is consumed but no callback fires.
            if (childView != null) {
                listener.onItemClick(childView, childPosition);
            }

            return true;
        }



        @Override
        public void onLongPress(MotionEvent e) {

            if (childView != null) {
                listener.onItemLongClick(childView, childPosition);

            }
        }
    }
}
