/*
 * Displays one group's items in a draggable RecyclerView and keeps two lists aligned: items, the
 * rows in display order, and group.date.sort, the item ids recording that order. addItem,
 * addItemFirst, moveItem and removeItemAt change both lists at the same index, then save the group
 * through WishlistDao.updateGroupDate. The constructor rebuilds the rows from sort when it can and
 * otherwise falls back to database order. Rows are drawn according to settings: number prefix,
 * line limit, price with currency, strikethrough for bought items, marker background and selection
 * dimming.
 */
package ru.bp.wishlist.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;

import ru.bp.wishlist.R;
import ru.bp.wishlist.database.WishlistDao;
import ru.bp.wishlist.drag.draggable.DraggableItemAdapter;
import ru.bp.wishlist.drag.draggable.DraggableRange;
import ru.bp.wishlist.drag.holder.DraggableItemViewHolder;
import ru.bp.wishlist.model.Group;
import ru.bp.wishlist.model.Item;
import ru.bp.wishlist.model.Settings;

public class ItemAdapter extends RecyclerView.Adapter implements DraggableItemAdapter {

    private LayoutInflater inflater;

    public Group group;
    public Settings settings;

    private Context context;

    public ItemAdapter(Context context, Group group, Settings settings) {
        super();
        // getItemId returns the numeric item id, which lets RecyclerView track rows by identity
        // across moves.
        setHasStableIds(true);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.group = group;
        this.settings = settings;
        numberFormat.setMaximumFractionDigits(2);

        // the stored order is used only when it covers every item of the group
        int itemCount = Integer.parseInt(WishlistDao.countItems(this.context, group.id));
        if (itemCount == group.date.sort.size()) {

            items = new ArrayList<>();

            for (int i = 0; i < itemCount; i++) {
                // Each id from sort is looked up within this group. A null result means the id has
                // no stored item, so it is skipped and the size check below notices the shortfall.
                Item item = WishlistDao.getItem(this.context, group.date.sort.get(i), group.id);
                if (item != null) {
                    items.add(item);
                }

            }

            // A single missing id drops the stored order entirely in favour of database order,
            // and sort is rebuilt from it so the two stay aligned.
            if (itemCount != items.size()) {

                loadItemsInDatabaseOrder();


            }
        } else {
            loadItemsInDatabaseOrder();

        }


    }

    /**
     * Loads the items in database order and rebuilds the stored order from it. The rebuilt order
     * is changed in memory only; it is saved by the next updateGroupDate.
     */
    private void loadItemsInDatabaseOrder() {
        items = WishlistDao.getItems(this.context, group.id);
        group.date.sort.clear();
        for (int i = 0; i < items.size(); i++) {
            group.date.sort.add(items.get(i).id);
        }
    }

    /**
     * Turns a stored price string into one that parseDouble accepts. An empty or unparsable value
     * becomes "0", and a positive value below 0.01 is raised to "0.01". For example, "0.004" gives
     * "0.01", "abc" gives "0", and "12.5" is returned unchanged.
     */
    private String normalizePrice(String price) {
        if ("".equals(price)) {
            return "0";
        } else {
            String result;
            try {
                result = (Double.parseDouble(price) < 0.01) & (Double.parseDouble(price) > 0) ? "0.01" : price;
            } catch (Exception e) {
                result = "0";
                e.printStackTrace();
            }
            return result;
        }
    }

    private void setPriceText(TextView textView, double price) {
        textView.setText(numberFormat.format(price) + " " + settings.currency);
        // The price is hidden when it is zero, when it is positive but below 0.01, or when
        // settings.showPrice is off. Prices pass through normalizePrice first, so a stored 0.004
        // arrives as 0.01 and is shown.
        if (((price > 0) & (price < 0.01)) | (price == 0) | !settings.showPrice) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }

    public class ItemViewHolder extends DraggableItemViewHolder {
        View itemView;
        TextView nameView;
        TextView priceView;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Limited to two fraction digits in the constructor, so 3.14159 is formatted as 3.14 in the
     * default locale's style.
     */
    public NumberFormat numberFormat = NumberFormat.getNumberInstance();


    ArrayList<Item> items;

    private int selectedPosition = RecyclerView.NO_POSITION;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }


    public void addItem(String name, String price) {

        // The new row is appended, and its id from WishlistDao.addItem is appended to sort as
        // well, keeping the two lists index-aligned before the group is saved.
        items.add(new Item(WishlistDao.addItem(context, name, price, group.id), name, price, group.id, "0", "0"));
        notifyDataSetChanged();
        group.date.sort.add(items.get(items.size() - 1).id);
        WishlistDao.updateGroupDate(this.context, group);
    }


    public void bindItem(ItemViewHolder holder, int position) {

        if (settings.showLongNames) {
            holder.nameView.setMaxLines(10);
        } else {
            holder.nameView.setMaxLines(1);
        }
        if (settings.showItemNumber) {
            // Numbers are one-based display positions and shift when rows move; position 0 shows
            // "1. " before the name.
            holder.nameView.setText(String.valueOf(position + 1) + ". " + items.get(position).name);
        } else {
            holder.nameView.setText(items.get(position).name);
        }

        setPriceText(holder.priceView, Double.parseDouble(normalizePrice(items.get(position).price)));


        // For rows that are not bought, the flags are reset to anti-aliasing only, because a
        // recycled holder may still carry the strikethrough from a bought item it showed before.
        if ("1".equals(items.get(position).bought)) {
            holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            holder.priceView.setPaintFlags(holder.priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            holder.nameView.setPaintFlags(0);
            holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
            holder.priceView.setPaintFlags(0);
            holder.priceView.setPaintFlags(holder.priceView.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);

        }

        // The marker background applies only when color is "1"; every other row is set back to
        // transparent, which also clears a marker left on a recycled holder.
        if ("1".equals(items.get(position).color)) {
            holder.nameView.setBackgroundResource(R.drawable.marker);
        } else {
            holder.nameView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (selectedPosition == RecyclerView.NO_POSITION || selectedPosition == position) {
            holder.itemView.setAlpha(1.0f);
        } else {
            holder.itemView.setAlpha(0.3f);
        }
        // drag state of the row: highlighted while FLAG_ACTIVE is set
        int dragState = holder.getDragStateFlags();
        // Without FLAG_UPDATED, the row background is reset to transparent. With it, only the
        // FLAG_ACTIVE case changes the background, to the divider color.
        if ((dragState & DraggableItemViewHolder.FLAG_UPDATED) != 0) {
            if ((dragState & DraggableItemViewHolder.FLAG_ACTIVE) != 0) {
                Log.d("!!!!", "1 " + dragState);
                holder.itemView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_divider));
            } else if ((dragState & DraggableItemViewHolder.FLAG_DRAGGING) != 0) {
                Log.d("!!!!", "2 " + dragState);
            } else {
                Log.d("!!!!", "3 " + dragState);
            }
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }


    }


    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.adapter_item_list, parent, false);

        ItemViewHolder holder = new ItemViewHolder(itemView);
        holder.itemView = itemView;
        holder.nameView = itemView.findViewById(R.id.textViewName);
        holder.priceView = itemView.findViewById(R.id.textViewPrice);

        return holder;


    }


    public void updateItem(Item item) {

        WishlistDao.updateItem(this.context, item);
        notifyDataSetChanged();

    }

    public DraggableRange getDragInfo(ItemViewHolder holder, int position) {
        return null;
    }

    /**
     * Inserts at index 0 of both items and sort. On an empty list it defers to addItem, since
     * appending to an empty list gives the same result.
     */
    public void addItemFirst(String name, String price) {

        if (getItemCount() > 0) {
            items.add(0, new Item(WishlistDao.addItem(context, name, price, group.id), name, price, group.id, "0", "0"));

            notifyDataSetChanged();
            group.date.sort.add(0, items.get(0).id);
            WishlistDao.updateGroupDate(this.context, group);
        } else {
            addItem(name, price);
        }

    }

    public boolean canDrag(ItemViewHolder holder, int pos, int x, int y) {

        return true;
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        // The same remove-then-insert is applied to sort so it mirrors items. For example, moving
        // from 0 to 2 in [a,b,c] gives [b,c,a] in both lists, and the new order is then saved.
        Item item = items.remove(fromPosition);
        items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);


        String id = group.date.sort.remove(fromPosition);
        group.date.sort.add(toPosition, id);
        WishlistDao.updateGroupDate(context, group);

    }


    public Item getItem(int position) {
        Log.d("getItem", "" + position);
        return items.get(position);
    }

    /**
     * Sums the normalized prices. A bought item is left out only when
     * settings.notCountPriceOfCrossedOutItem is on. For example, unbought prices "10" and "0.004"
     * total 10.01.
     */
    public double getTotal() {
        double total = 0;
        for (int i = 0; i < items.size(); i++) {
            if (!(("1".equals(items.get(i).bought)) & (settings.notCountPriceOfCrossedOutItem))) {

                total = total + Double.parseDouble(normalizePrice(items.get(i).price));
            }
        }
        return total;
    }

    public void removeItemAt(int position) {

        // The database delete uses the id at position before the row is removed. sort then loses
        // the same index so it stays aligned with items before the group is saved.
        WishlistDao.deleteItem(context, items.get(position).id);
        items.remove(position);
        notifyDataSetChanged();

        group.date.sort.remove(position);
        WishlistDao.updateGroupDate(context, group);

    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // A full refresh is needed because the selection changes the opacity of every row.
        notifyDataSetChanged();


    }


    @Override
    public long getItemId(int position) {
        // Item ids are numeric strings; a non-numeric id makes parseLong throw.
        return Long.parseLong(items.get(position).id);
    }

    @Override
    public boolean canDropItem(int fromPosition, int toPosition) {
        return true;
    }

    @Override
    public boolean canStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        // canDrag always returns true, so every drag may start.
        return canDrag((ItemAdapter.ItemViewHolder) holder, position, x, y);
    }

    @Override
    public DraggableRange getDraggableRange(RecyclerView.ViewHolder holder, int position) {
        return getDragInfo((ItemAdapter.ItemViewHolder) holder, position);
    }
}
