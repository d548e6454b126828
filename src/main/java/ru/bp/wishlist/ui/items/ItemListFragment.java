/*
 * Shows one wish list, loaded by the page number in the arguments, as a draggable list of items
 * with a running total, and handles item edits through pop-up dialogs. onAttach takes the host as
 * the DatabaseProvider, onCreate loads the group, and onCreateView reads the settings, wraps an
 * ItemAdapter in the drag wrapper and shows the total. A tap on a row stores selectedPosition and
 * selectedItem and opens the actions dialog just below that row. Its buttons lead to delete, edit,
 * cross-out, colour and copy actions, each ending in adapter calls and a new total. The dialog
 * field holds the one dialog in use: showDialog dismisses it before building the next, and onPause
 * closes it.
 */
package ru.bp.wishlist.ui.items;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import ru.bp.wishlist.R;
import ru.bp.wishlist.adapter.ItemAdapter;
import ru.bp.wishlist.adapter.RecyclerTouchListener;
import ru.bp.wishlist.adapter.RecyclerTouchListener.OnTouchItemListener;
import ru.bp.wishlist.widget.draggable.AdapterWrapper;
import ru.bp.wishlist.common.AppUtils;
import ru.bp.wishlist.common.DatabaseProvider;
import ru.bp.wishlist.common.DialogType;
import ru.bp.wishlist.database.WishlistDao;
import ru.bp.wishlist.model.Group;
import ru.bp.wishlist.model.Item;
import ru.bp.wishlist.model.Settings;

public class ItemListFragment extends Fragment implements OnTouchItemListener {


    /**
     * Shared by all instances; bindHeader uses it to render the list's millisecond timestamp as
     * two-digit day, two-digit month and four-digit year.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Index passed to newInstance and read back in onCreate, where WishlistDao.getGroup uses it to
     * load wishList.
     */
    int page;
    public Group wishList;
    /**
     * Reassigned on every showDialog call, so the button listeners, which read this field when
     * clicked, dismiss the dialog that is showing at that moment.
     */
    Dialog dialog;
    /**
     * Set by each branch of showDialog before the shared setup at its end passes it to
     * setContentView.
     */
    View dialogView;
    ItemAdapter adapter;
    RecyclerView recyclerView;

    Settings preferences;
    TextView totalView;
    LinearLayout totalLayout;
    TextView dateView;
    TextView titleView;
    LinearLayout holeLayout;
    RelativeLayout rootLayout;

    /**
     * Set by onItemClick and read by the dialog actions; both keep the last tapped row after its
     * dialog closes.
     */
    private int selectedPosition;
    private Item selectedItem;
    /**
     * Pixel offset computed in onItemClick and used as the y position of the actions dialog
     * window.
     */
    float touchY;

    /**
     * The host activity, cast in onAttach; onCreateView reads the settings through it.
     */
    DatabaseProvider callbacks;
    AdapterWrapper wrapperAdapter;

    /**
     * Relies on selectedPosition still naming the row chosen before the delete confirmation,
     * because nothing between the tap and the delete resets it.
     */
    private void removeItem() {

        adapter.removeItemAt(selectedPosition);

        showTotal(adapter.getTotal());
    }

    /**
     * Called from onCreateView and again from onResume, so the header is rebound each time the
     * fragment returns to the foreground.
     */
    private void bindHeader() {

        // wishList.date.date must hold a number string. Long.parseLong throws on anything else,
        // including an empty string.
        dateView.setText(ItemListFragment.dateFormat.format(
                Long.parseLong(wishList.date.date)));

        // GONE removes the date row from the layout entirely, not just from view.
        dateView.setVisibility(preferences.showDate ? View.VISIBLE : View.GONE);

        // Long names may wrap to at most 10 lines when showLongNames is on; otherwise the title is
        // cut to one line.
        titleView.setMaxLines(preferences.showLongNames? 10 : 1);
    }

    /**
     * Formats the total with the adapter's numberFormat and appends the currency from the
     * settings.
     */
    private void showTotal(double total) {

        totalView.setText(adapter.numberFormat.format(total) + " " + preferences.currency);

        // The bar is hidden for a zero total, for a positive total below 0.01 such as 0.004, or
        // when prices are turned off; 0.01 or 12.5 with showPrice on leave it visible.
        if((total > 0) & (total < 0.01) || total == 0 || !preferences.showPrice) {

            totalLayout.setVisibility(View.GONE);

        } else {

            totalLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns raw price text into the stored string. Examples: "" gives "0", "abc" gives "0" after
     * the stack trace, "0.005" gives "0.01", "1e-3" gives "0.01", and "12.50" comes back
     * unchanged, keeping the user's own formatting. A null input makes Double.parseDouble throw a
     * NullPointerException, which is caught and also gives "0".
     */
    private String normalizePrice(String price) {

        if("".equals(price)) {

            return "0";
        }

        try {

            double value = Double.parseDouble(price);

            boolean positiveBelowMinimum = value > 0 & value < 0.01;

            return positiveBelowMinimum ? "0.01" : price;

        } catch (Exception e) {

            e.printStackTrace();

            return "0";
        }
    }

    /**
     * The page is stored in the arguments Bundle under "page", the key onCreate reads.
     */
    public static ItemListFragment newInstance(int page) {

        ItemListFragment itemListFragment = new ItemListFragment();

        Bundle args = new Bundle();
        args.putInt("page", page);

        itemListFragment.setArguments(args);

        return itemListFragment;
    }

    /**
     * Order matters: preferences must be loaded before bindHeader and before the adapter is built,
     * and wishList must already be set by onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        preferences = callbacks.getSettings();


        View fragment = inflater.inflate(R.layout.fragment_list, container, false);

        dateView = fragment.findViewById(R.id.textViewDate);
        titleView = fragment.findViewById(R.id.textViewTitle);
        bindHeader();

        holeLayout = fragment.findViewById(R.id.linearLayoutHole);
        rootLayout = fragment.findViewById(R.id.relativeLayout);

        totalLayout = fragment.findViewById(R.id.linearLayoutBottom);
        totalView = fragment.findViewById(R.id.textViewTotal);



        recyclerView = fragment.findViewById(R.id.recyclerView);

        wrapperAdapter = new AdapterWrapper();

        // Dragging starts when the row is moved, not on a long press; onItemLongClick is empty.
        wrapperAdapter.setDragOnLongPress(false);
        wrapperAdapter.setDragOnMove(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ItemAdapter(getActivity(), wishList, preferences);

        recyclerView.setAdapter(wrapperAdapter.createWrappedAdapter(adapter));
        wrapperAdapter.attachRecyclerView(recyclerView);

        // Taps reported by this listener arrive in onItemClick with this fragment as the receiver.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity().getApplicationContext(), this));

        showTotal(adapter.getTotal());

        // Tapping the title opens the rename dialog for the whole list.
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                showDialog(DialogType.CHANGE_LIST);
            }
        });
        titleView.setText(wishList.name);


        return fragment;
    }


    /**
     * Hands the edited selectedItem back to the adapter and recomputes the total, since an edit
     * can change the price.
     */
    public void refreshList() {

        adapter.updateItem(selectedItem);
        showTotal(adapter.getTotal());
    }

    /**
     * The framework calls this before onCreate and onCreateView, so callbacks is set before
     * onCreateView reads the settings.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {

            // A host activity that does not implement DatabaseProvider fails this cast. The failure
            // is rethrown with the context in the message.
            callbacks = (DatabaseProvider) context;
        }
        catch (ClassCastException e) {

            throw new ClassCastException(context.toString()
                    + " must implement DatabaseProvider");
        }
    }

    /**
     * Needs the arguments from newInstance: with no arguments getArguments() returns null and
     * reading "page" throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getArguments().getInt("page");
        wishList = WishlistDao.getGroup(getActivity().getApplicationContext(), page);
    }

    /**
     * Example of the placement sum: a row at 120 in a list placed at 200, with row height 80, hole
     * height 0 and top padding 16, gives touchY 416. The row is also highlighted through
     * setSelectedPosition until the dialog is dismissed.
     */
    @Override
    public void onItemClick(View childView, int position) {

            Log.d("onItemClick", " " + position);

            adapter.setSelectedPosition(position);

            selectedPosition = position;
            selectedItem = adapter.getItem(position);

            // bottom edge of the tapped row, used to place the actions dialog below it
            touchY = childView.getY() + recyclerView.getY() + childView.getHeight()
                    + holeLayout.getHeight() + rootLayout.getPaddingTop();

            Log.e("view", "" + childView.getY());
            Log.e("parent", "" + recyclerView.getY());
            Log.e("view", "" + childView.getHeight());
            Log.e("touchY", "" + touchY);


            showDialog(DialogType.ACTIONS);

    }

    /**
     * Long presses do nothing here.
     */
    @Override
    public void onItemLongClick(View childView, int position) {
    }


    /**
     * Public entry used by the create dialog. The price is normalized first. The new row goes to
     * the top or bottom according to itemsAddToUp, and the list scrolls to it; with five rows
     * after adding at the bottom it scrolls to index 4.
     */
    public void saveItem(String name, String price) {

        if(preferences.itemsAddToUp) {

            adapter.addItemFirst(name, normalizePrice(price));
            showTotal(adapter.getTotal());
            recyclerView.scrollToPosition(0);

        } else  {

            adapter.addItem(name, normalizePrice(price));
            showTotal(adapter.getTotal());
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }


    /**
     * These lifecycle callbacks only log, tagged with the list id that onCreate loaded.
     */
    @Override
    public void onDetach() {

        super.onDetach();

        Log.d("Fragment", "onDetach " + wishList.id);
    }

    @Override
    public void onStart() {

        super.onStart();

        Log.d("Fragment", "onStart " + wishList.id);
    }

    @Override
    public void onStop() {

        super.onStop();

        Log.d("Fragment", "onStop " + wishList.id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Log.d("Fragment", "onActivityCreated " + wishList.id);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        Log.d("Fragment", "onDestroyView " + wishList.id);
    }

    /**
     * Builds one dialog for the given DialogType. NONE and unknown types only close the current
     * dialog. ACTIONS finishes its own window setup and returns early; every other branch falls
     * through to the shared setup at the end.
     */
    public void showDialog(int dialogType) {

        // Dismissing first keeps only one dialog open at a time, and it is all that happens when
        // onPause passes NONE.
        if ( dialog != null && dialog.isShowing() ) {

            dialog.dismiss();
        }
        if(dialogType == DialogType.NONE) {

            return;
        }
        if(dialogType == DialogType.CREATE_ITEM) {

            dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
            // The keyboard is forced open for text-entry dialogs and kept hidden for the actions
            // and delete dialogs.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            LayoutInflater li = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = li.inflate(R.layout.dialog_create_item, null);


            if(!preferences.showPrice) {

                dialogView.findViewById(R.id.linearLayoutPrice).setVisibility(View.GONE);
                dialogView.findViewById(R.id.linearLayoutDivider).setVisibility(View.GONE);
            }

            // The label comes from the "currency" key in the MY_PREFS shared preferences, with the
            // default_currency string resource as fallback, while showTotal uses
            // preferences.currency.
            String currency = getActivity().getApplicationContext()
                    .getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE)
                    .getString("currency", getActivity()
                            .getApplicationContext().getString(R.string.default_currency));


            ((TextView) dialogView.findViewById(R.id.textViewCurrency)).setText(currency);
            final EditText nameEdit = dialogView.findViewById(R.id.editTextItem);
            final EditText priceEdit = dialogView.findViewById(R.id.editTextPrice);

            Button button = dialogView.findViewById(R.id.buttonCreate);
            button.setOnClickListener(new OnClickListener()  {
                @Override
                public void onClick(View v) {

                    // Only an exactly empty name is rejected, and the dialog stays open; a name of
                    // spaces passes.
                    if("".equals(nameEdit.getText().toString())) {

                        AppUtils.showToast(getActivity().getApplicationContext(),
                                getString(R.string.enter_text_item));

                    } else {


                        saveItem(nameEdit.getText().toString(), priceEdit.getText().toString());
                        dialog.dismiss();
                    }
                }
            });
        }
        else if(dialogType == DialogType.ACTIONS) {

            dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            LayoutInflater li = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = li.inflate(R.layout.dialog_actions_item, null);

            // Dismissing here fires the dismiss listener, which clears the highlight, but
            // selectedPosition and selectedItem stay set for the confirmation dialog.
            dialogView.findViewById(R.id.imageViewDelete).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    showDialog(DialogType.REMOVE_ITEM);
                }
            });
            dialogView.findViewById(R.id.imageViewEdit).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    showDialog(DialogType.EDIT_ITEM);
                }
            });
            dialogView.findViewById(R.id.imageViewCrossOut).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    // The item is toggled and passed to updateItem before any move, so the move
                    // carries the new state.
                    selectedItem.toggleBought();
                    adapter.updateItem(selectedItem);

                    // After the toggle, a bought value of "1" with crossedOutItemsMoveToDown sends
                    // the row to the last index, for example from 2 to 5 in a list of six. A value
                    // of "0" with recoveredItemsMoveToUp sends it to index 0. Otherwise the row
                    // stays where it is.
                    if(selectedItem.bought == "1" & preferences.crossedOutItemsMoveToDown) {

                        adapter.moveItem(selectedPosition, adapter.getItemCount() - 1);

                    } else {

                        if(selectedItem.bought == "0" & preferences.recoveredItemsMoveToUp) {

                            adapter.moveItem(selectedPosition, 0);
                        }
                    }
                    showTotal(adapter.getTotal());
                }
            });
            dialogView.findViewById(R.id.imageViewMarker).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    // Toggles the item's colour, then lets refreshList redraw it and recompute the
                    // total.
                    selectedItem.toggleColor();
                    refreshList();
                }
            });
            dialogView.findViewById(R.id.imageViewCopy).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    // Copies only the item's name, labelled with the text_note string, and
                    // confirms with a toast.
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getString(R.string.text_note), selectedItem.name);
                    clipboard.setPrimaryClip(clip);

                    AppUtils.showToast(getActivity().getApplicationContext(),
                            getString(R.string.copied_to_clipboard));
                }
            });

            // Every way this dialog closes, including the button handlers above, clears the row
            // highlight by passing NO_POSITION.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()  {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    adapter.setSelectedPosition(RecyclerView.NO_POSITION);
                }
            });

            // Android requires requestWindowFeature before setContentView, so this order must
            // stay.
            dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
            dialog.setContentView( dialogView );
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // With TOP gravity, y is measured from the top of the screen, so the dialog opens just
            // under the tapped row; FLAG_DIM_BEHIND with the zero dim amount leaves the list
            // behind fully visible.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.y = (int) touchY;
            params.gravity = Gravity.TOP;
            params.dimAmount = 0.0f; //dim set to 0
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.show();
            // Returns so the shared setup below, including setCanceledOnTouchOutside(false), is
            // not applied to this dialog.
            return;
        }

        else if(dialogType == DialogType.REMOVE_ITEM) {

            dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            LayoutInflater li = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = li.inflate(R.layout.dialog_delete_item, null);
            ((TextView) dialogView.findViewById(R.id.textViewNameItem)).setText(selectedItem.name);

            Button button = dialogView.findViewById(R.id.buttonDelete);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Removes the row and refreshes the total before closing the confirmation.
                    removeItem();

                    dialog.dismiss();
                }
            });
        }
        else if(dialogType == DialogType.EDIT_ITEM) {

            dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            LayoutInflater li = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = li.inflate(R.layout.dialog_edit_item, null);

            if(!preferences.showPrice) {

                dialogView.findViewById(R.id.linearLayoutPrice).setVisibility(View.GONE);
                dialogView.findViewById(R.id.linearLayoutDivider).setVisibility(View.GONE);
            }


            String currency = getActivity().getApplicationContext()
                    .getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE)
                    .getString("currency", getActivity()
                            .getApplicationContext().getString(R.string.default_currency));


            ((TextView) dialogView.findViewById(R.id.textViewCurrency)).setText(currency);
            final EditText nameEdit = dialogView.findViewById(R.id.editTextItem);
            final EditText priceEdit = dialogView.findViewById(R.id.editTextPrice);
            // Prefills the current name and price and puts the cursor at the end of the name.
            nameEdit.setText(selectedItem.name);
            priceEdit.setText(selectedItem.price);
            nameEdit.setSelection(nameEdit.getText().length());

            Button button = dialogView.findViewById(R.id.buttonSave);
            button.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {

                    if("".equals(nameEdit.getText().toString())) {

                        AppUtils.showToast(getActivity().getApplicationContext(),
                                getString(R.string.enter_text_item));

                    } else {

                        // A new price passes through normalizePrice, so a cleared price field is
                        // saved as "0".
                        selectedItem.setName(nameEdit.getText().toString());
                        selectedItem.setPrice(normalizePrice(priceEdit.getText().toString()));
                        refreshList();

                        dialog.dismiss();
                    }
                }
            });
        }
        else if(dialogType == DialogType.CHANGE_LIST) {

            // Renames the whole list: the title view and the stored group are both updated, and an
            // empty name is refused with its own toast.
            dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            LayoutInflater li = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = li.inflate(R.layout.dialog_edit_group, null);

            final EditText nameEdit = dialogView.findViewById(R.id.editText);
            nameEdit.setText(wishList.name);
            nameEdit.setSelection(nameEdit.getText().length());

            Button button = dialogView.findViewById(R.id.buttonSave);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if("".equals(nameEdit.getText().toString())) {

                        AppUtils.showToast(getActivity().getApplicationContext(),
                                getString(R.string.enter_name_list));

                    } else {

                        wishList.setName(nameEdit.getText().toString());
                        titleView.setText(wishList.name);

                        WishlistDao.updateGroup(getActivity().getApplicationContext(), wishList);

                        dialog.dismiss();
                    }
                }
            });
        }
        else {

            // An unknown type builds nothing; any earlier dialog has already been dismissed above.
            return;
        }


        // Shared setup for the create, remove, edit and rename dialogs: no title bar, full screen,
        // and a touch outside does not close them.
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        dialog.setContentView( dialogView );
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
    }

    /**
     * Rebinds the header and total and redraws every row when the fragment returns to the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        bindHeader();

        showTotal(adapter.getTotal());
        adapter.notifyDataSetChanged();
        Log.d("Fragment", "onResume " + wishList.id);
    }

    /**
     * Closes any open dialog when the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();

        showDialog(DialogType.NONE);
        Log.d("Fragment", "onPause " + wishList.id);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.d("Fragment", "onDestroy " + wishList.id);
    }
}
