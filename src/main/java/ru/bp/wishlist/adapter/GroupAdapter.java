/*
 * Shows groups in a RecyclerView from summaries loaded once in the constructor, and keeps that
 * list and the database in step. addGroup, removeGroup and copyGroup each write through
 * WishlistDao, then change the in-memory list and redraw every row. bindGroup formats the stored
 * date and fills the two count fields from the item count string. When a selection is set, it dims
 * every row except the selected one.
 */
package ru.bp.wishlist.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import ru.bp.wishlist.R;
import ru.bp.wishlist.database.WishlistDao;
import ru.bp.wishlist.model.Group;
import ru.bp.wishlist.model.GroupDate;
import ru.bp.wishlist.model.GroupSummary;

public class GroupAdapter extends RecyclerView.Adapter {


    /**
     * Static so the static view holder can reach it; every GroupAdapter instance shares it, so the
     * latest setOnGroupClickListener call applies to all of them.
     */
    static OnGroupClickListener listener;

    private LayoutInflater inflater;
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    private Context context;

    /**
     * NO_POSITION means nothing is selected, and then every row is drawn at full opacity.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public GroupAdapter(Context context) {
        super();
        inflater = LayoutInflater.from(context);
        this.context = context;
        // The list must exist before RecyclerView first calls getItemCount, so it is read here.
        groups = WishlistDao.getGroupSummaries(this.context);
        numberFormat.setMaximumFractionDigits(2);
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        View itemView;
        TextView nameView;
        TextView dateView;
        TextView amountView;
        TextView secondaryView;

        public GroupViewHolder(View parent) {
            super(parent);
            parent.setOnClickListener(this);
            parent.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }

        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                listener.onItemLongClick(v, getAdapterPosition());
            }
            // Returning true marks the long press as handled, so the view does not also report a
            // click for it.
            return true;
        }

    }


    public interface OnGroupClickListener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position);

    }


    ArrayList<GroupSummary> groups;


    public NumberFormat numberFormat = NumberFormat.getNumberInstance();

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGroup((GroupViewHolder) holder, position);
    }


    public void addGroup(String name, String dateJson) {

        GroupDate groupDate = new GroupDate(dateJson);
        // The id returned by WishlistDao.addGroup becomes the new group's id. A new group starts
        // with item count "0", which bindGroup shows as two empty count fields.
        groups.add(new GroupSummary(new Group(WishlistDao.addGroup(context, name, groupDate.toJson()), name, groupDate), "0"));
        notifyDataSetChanged();

    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }

    public void bindGroup(GroupViewHolder holder, int position) {
        holder.nameView.setText(groups.get(position).group.name);
        // The group date is stored as a string of epoch milliseconds and parsed to long before it
        // is formatted as dd.MM.yyyy. A non-numeric value makes parseLong throw.
        holder.dateView.setText(dateFormat.format(Long.parseLong(groups.get(position).group.date.date)));

        // itemCount is compared as text. Any value other than "0", "1" or "2" shows "..." with the
        // count itself in the second field; for example "5" gives "..." and "5".
        if ("0".equals(groups.get(position).itemCount)) {
            holder.amountView.setText("");
            holder.secondaryView.setText("");
        } else if ("1".equals(groups.get(position).itemCount)) {
            holder.amountView.setText("1");
            holder.secondaryView.setText("");
        } else if ("2".equals(groups.get(position).itemCount)) {
            holder.amountView.setText("1");
            holder.secondaryView.setText("2");
        } else {
            holder.amountView.setText("...");
            holder.secondaryView.setText(groups.get(position).itemCount);
        }
        // With a selection set, every other row drops to 30% opacity; for example,
        // selectedPosition 2 leaves row 2 at 1.0 and all other rows at 0.3.
        if (selectedPosition == RecyclerView.NO_POSITION || selectedPosition == position) {
            holder.itemView.setAlpha(1.0f);
        } else {
            holder.itemView.setAlpha(0.3f);
        }
    }

    public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.adapter_group, parent, false);

        GroupViewHolder holder = new GroupViewHolder(itemView);
        // The holder's view fields are filled here after construction, so a holder can be bound
        // only once this method has returned it.
        holder.itemView = itemView;
        holder.nameView = itemView.findViewById(R.id.textViewName);
        holder.dateView = itemView.findViewById(R.id.textViewDate);

        holder.amountView = itemView.findViewById(R.id.textView1);
        holder.secondaryView = itemView.findViewById(R.id.textView2);
        return holder;


    }


    public GroupSummary getGroup(int position) {
        return groups.get(position);
    }


    public void removeGroup(int position) {
        // The database row is deleted first, using the group id at this position, so position must
        // still index the list when the entry is removed.
        WishlistDao.deleteGroup(context, groups.get(position).group.id);
        groups.remove(position);

        notifyDataSetChanged();

    }

    public void copyGroup(int position) {
        // WishlistDao.copyGroup returns the summary of the new copy, which is appended at the end
        // of the list.
        groups.add(WishlistDao.copyGroup(context, groups.get(position).group));

        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;


        // A full refresh is needed because a change of selection changes the opacity of every row.
        notifyDataSetChanged();
    }
}
