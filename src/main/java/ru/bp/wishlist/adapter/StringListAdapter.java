/*
 * Feeds a list of strings to an AdapterView, one text row per string. Row views are reused through
 * a holder kept in each view's tag. The holder remembers its current position so that its click
 * handler can report it to the listener when one is set.
 */
package ru.bp.wishlist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.bp.wishlist.R;
import ru.bp.wishlist.listeners.OnItemClickListener;

public class StringListAdapter extends BaseAdapter {


    private OnItemClickListener listener;

    private LayoutInflater inflater;


    private Context context;

    public StringListAdapter(Context context, ArrayList<String> items) {
        super();
        inflater = LayoutInflater.from(context);
        this.context = context;
        // The list is held by reference, so changes the caller makes to it show up when the
        // adapter is next asked for rows.
        this.items = items;
    }


    class ItemHolder implements View.OnClickListener {
        private int position;
        View itemView;
        TextView textView;

        public ItemHolder(View itemView, int position) {
            this.position = position;
            this.itemView = itemView;
            textView = itemView.findViewById(R.id.textView);
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // With no listener set, a click does nothing.
            if (listener != null) {
                listener.onItemClick(v, position);
            }

        }


    }


    public String getItemText(int position) {
        return items.get(position);
    }

    ArrayList<String> items;


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not distinguish rows.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        // A new view gets a holder stored as its tag. A recycled view's holder is read back and
        // moved to the new position, so clicks report the row it currently shows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_list, parent, false);
            holder = new ItemHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
            holder.setPosition(position);
        }

        holder.textView.setText(items.get(position));
        return convertView;
    }


}
