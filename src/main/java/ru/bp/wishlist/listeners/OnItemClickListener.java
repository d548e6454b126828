/*
 * Callback receiving a clicked item view and its position.
 */
package ru.bp.wishlist.listeners;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View itemView, int position);
}
