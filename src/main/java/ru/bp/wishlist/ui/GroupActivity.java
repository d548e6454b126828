/*
 * Shows every wishlist in a two-column grid and lets the user pick, create, copy, delete or share
 * one. A tap saves the tapped position through AppUtils and closes the screen, and
 * MainActivity.onResume then opens that page. A long tap records the group, its position and a
 * screen offset, then opens an action dialog whose buttons lead to confirmation dialogs. Every
 * dialog goes through openDialog and shares the dialog and dialogView fields, so opening one first
 * dismisses the one before it. currentPosition starts from the saved position and is corrected by
 * deleteGroup, then saved again.
 */
package ru.bp.wishlist.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import ru.bp.wishlist.R;
import ru.bp.wishlist.adapter.GroupAdapter;
import ru.bp.wishlist.common.AppUtils;
import ru.bp.wishlist.common.DialogType;
import ru.bp.wishlist.database.WishlistDao;
import ru.bp.wishlist.model.GroupSummary;
import ru.bp.wishlist.model.Item;
import ru.bp.wishlist.model.Settings;

/**
 * Активити {@link AppCompatActivity} обеспечивает отображение всех имеющихся списков желаний.
 * При выборе списка желаний закрывается и возвращает к главному окну
 */
public class GroupActivity extends AppCompatActivity {
    /*
     * Адаптер выбора списка желаний для отображения
     */
    GroupAdapter adapter;
    /*
     * Список всех спсков желаний
     */
    RecyclerView recyclerView;


    /*
     * Текущая позиция списка желаний
     */
    private int currentPosition;

    /*
     * Текущее диалоговое окно
     */
    Dialog dialog;

    /*
     * Содержимое текущего диалогового окна
     */
    View dialogView;
    /*
     * Вертикальная позиция окна действий под выбранным списком желаний
     */
    float dialogY;

    /*
     * Элемент списка желаний, на котром было вызвано контекстное меню
     */
    private GroupSummary selectedGroup;

    /*
     * Позиция списка желаний
     */
    private int selectedPosition;

    /*
     * Кнока добавления списков желаний
     */
    private ImageView plusButton;

    /*
     * Текст для добавление списка желаний, который отображается, если добавленных списков становится пустым
     */
    TextView createListText;

    /**
     * Used only in onCreate, to log an openActivity event with this class's simple name.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /*
     * Система настроек приложения
     */
    Settings settings;


    /*
     * Возвращает цену
     *
     * @param p цена
     * @return отформатированная цена
     */
    private String priceText(double p) {
        // Suppressed prices give only the line break, so the item line ends right after its name.
        String text = "\n";
        // Only exact zero and values strictly between 0 and 0.01 are suppressed; negative values
        // pass and are printed. For example, 0.004 gives "\n" and 10 gives " (10 <currency>)\n".
        if (p != 0 && !(p < 0.01 & p > 0)) {
            text = " (" + adapter.numberFormat.format(p) + " " + settings.currency + ")\n";
        }

        return text;
    }

    /*
     * Нормализация цены: пустая строка и ошибка разбора дают 0,
     * положительные значения меньше 0.01 заменяются на 0.01
     */
    private String normalizePrice(String s) {
        // An empty string becomes "0" rather than reaching the parser.
        if ("".equals(s)) {
            s = "0";
        } else {
            // Double.parseDouble throws on null or on text such as "abc", and the catch turns both
            // into "0".
            try {
                double p = Double.parseDouble(s);
                // "0.004" becomes "0.01" and "-5" is returned unchanged.
                if (p < 0.01 & p > 0) {
                    s = "0.01";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                s = "0";
            }
        }

        // Valid input comes back as the original text, so "10" stays "10" and not "10.0".
        return s;
    }

    /*
     * Создание спсика
     *
     * @param name имя списка желаний
     * @param timeCreate время созданиня списка желаний
     */
    private void createList(final String name, final String timeCreate) {
        // After the adapter adds the group, the grid scrolls to its last position. If the adapter
        // was empty before, that is position 0.
        adapter.addGroup(name, timeCreate);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /*
     * Возвращается текст выбранного списка желаний для отрпвки через сервис Андроид
     *
     * @return текст выбранного списка желаний
     */
    private String getTextSend() {
        String s;
        ArrayList<Item> items = new ArrayList<>();
        // The stored sort order is used only when its length equals the item count the DAO
        // reports. Each id in it is then looked up one by one.
        int size = Integer.parseInt(WishlistDao.countItems(getApplicationContext(), selectedGroup.group.id));
        if (size == selectedGroup.group.date.sort.size()) {
            Item item;
            for (int i = 0; i < size; i++) {
                item = WishlistDao.getItem(getApplicationContext(), selectedGroup.group.date.sort.get(i), selectedGroup.group.id);
                // Ids that no longer resolve are skipped, which leaves items shorter than size.
                if (item != null) {
                    items.add(item);
                }
            }

            // If any lookup failed, the ordered result is dropped and the DAO's full list is used,
            // so no item is missing from the shared text.
            if (size != items.size()) {
                items = WishlistDao.getItems(getApplicationContext(), selectedGroup.group.id);
            }
        } else {
            // Counts differ, for example 5 items against 4 sorted ids, so items come in DAO order.
            items = WishlistDao.getItems(getApplicationContext(), selectedGroup.group.id);
        }

        // date.date holds epoch milliseconds as text, the same form createList stores from
        // System.currentTimeMillis(), which Long.parseLong reads back.
        s = selectedGroup.group.name + " (" + adapter.dateFormat.format(Long.parseLong(selectedGroup.group.date.date)) + ")\n";
        double totalPrice = 0;
        for (int i = 0; i < items.size(); i++) {
            // Prices go through normalizePrice() first. With prices "", "0.004" and "10", the lines
            // are "1. a", "2. b (0.01 …)" and "3. c (10 …)", and the total is 10.01.
            s += (i + 1) + ". " + items.get(i).name + priceText(Double.parseDouble(normalizePrice(items.get(i).price)));
            // The total adds the same normalized values that the lines print, so they agree. Empty
            // or unparsable prices add nothing.
            totalPrice += Double.parseDouble(normalizePrice(items.get(i).price));
        }

        // The total line is left out when the sum is zero or below, for example when every price
        // is empty.
        if (totalPrice > 0) {
            s += (getString(R.string.total) + " " + adapter.numberFormat.format(totalPrice) + " " + settings.currency);
        }

        return s;
    }

    /*
     * Создание копии списка желаний
     */
    private void copyGroup() {
        // Copies the long-pressed list and scrolls to the end of the grid.
        adapter.copyGroup(selectedPosition);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /*
     * Удаление списка желаний
     */
    private void deleteGroup() {
        // Keeps the saved page valid after a removal. With fewer than 3 lists, at most one
        // remains, and when both the current and the deleted list are first, the index resets to
        // 0. Example with 5 lists: current 3, delete 1 gives 2; delete 3 gives 2; delete 4 keeps
        // 3.
        if (adapter.getItemCount() < 3 || (currentPosition == 0 & selectedPosition == 0)) {
            currentPosition = 0;
        } else if (currentPosition >= selectedPosition) {
            currentPosition--;
        }
        // Saved before the removal, so MainActivity reads the corrected page in onResume.
        AppUtils.saveCurrentItem(getApplicationContext(), currentPosition);
        adapter.removeGroup(selectedPosition);

        // Removing the last list closes the screen.
        if (adapter.getItemCount() == 0) {
            finish();
        }
    }

    /*
     * Отображение диалоговых окон
     *
     * @param dialogType идентификатор диалогового окна
     */
    public void openDialog(int dialogType) {
        // Any open dialog is closed first, so passing NONE only closes the current one.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (dialogType == DialogType.NONE) {
            return;
        } else if (dialogType == DialogType.GROUP_ACTIONS) {
            dialog = new Dialog(this, R.style.CustomDialogTheme);
            // The action dialog has no text field, so the keyboard stays hidden.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            LayoutInflater ltInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = ltInflater.inflate(R.layout.dialog_actions_group, null);

            ImageView shareGroupButton = dialogView.findViewById(R.id.imageViewShare);
            ImageView copyGroupButton = dialogView.findViewById(R.id.imageViewCopy);

            ImageView deleteGroupButton = dialogView.findViewById(R.id.imageViewDelete);
            deleteGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    openDialog(DialogType.DELETE_GROUP);
                }
            });

            shareGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getTextSend());
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            });

            copyGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    openDialog(DialogType.COPY_GROUP);
                }
            });

            // Clears the highlight set on long press, however the dialog closes, including when a
            // button dismisses it to open the next dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    adapter.setSelectedPosition(RecyclerView.NO_POSITION);
                }
            });
            // Android requires window features to be requested before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            // With TOP gravity, y is measured from the top, so the dialog sits just below the
            // long-pressed card. The dim flag is set, but with an amount of 0 the background stays
            // undimmed.
            wmlp.y = (int) dialogY;
            wmlp.gravity = Gravity.TOP;
            wmlp.dimAmount = 0;
            dialog.getWindow().setAttributes(wmlp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else if (dialogType == DialogType.DELETE_GROUP) {
            dialog = new Dialog(this, R.style.CustomDialogTheme);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            LayoutInflater ltInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = ltInflater.inflate(R.layout.dialog_delete_group, null);


            ((TextView) dialogView.findViewById(R.id.textViewNameGroup)).setText(selectedGroup.group.name);

            final Button deleteButton = dialogView.findViewById(R.id.buttonDelete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // deleteGroup may already call finish when the last list goes, and the dialog
                    // is dismissed afterward.
                    deleteGroup();
                    dialog.dismiss();
                }
            });
        } else if (dialogType == DialogType.COPY_GROUP) {
            dialog = new Dialog(this, R.style.CustomDialogTheme);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            LayoutInflater ltInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = ltInflater.inflate(R.layout.dialog_copy_group, null);

            ((TextView) dialogView.findViewById(R.id.textViewNameGroup)).setText(selectedGroup.group.name);

            final Button copyButton = dialogView.findViewById(R.id.buttonCopy);
            copyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    copyGroup();
                    dialog.dismiss();
                }
            });
        } else if (dialogType == DialogType.CREATE_LIST) {
            dialog = new Dialog(this, R.style.CustomDialogTheme);
            // The keyboard opens at once for the name field.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            LayoutInflater ltInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = ltInflater.inflate(R.layout.dialog_create_list, null);


            final EditText inputName = dialogView.findViewById(R.id.editText);

            final Button createListButton = dialogView.findViewById(R.id.buttonCreate);
            createListButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // An empty name shows a toast and keeps the dialog open. A name made only of
                    // spaces is accepted.
                    if ("".equals(inputName.getText().toString())) {
                        AppUtils.showToast(getApplicationContext(), getString(R.string.enter_name_list));
                    } else {
                        // The creation time is stored as epoch milliseconds text, which
                        // getTextSend parses later.
                        createList(inputName.getText().toString(), String.valueOf(System.currentTimeMillis()));
                        dialog.dismiss();
                    }
                }
            });

        } else {
            // Unknown types show nothing, but the previous dialog has already been dismissed.
            return;
        }

        // окно действий уже настроено выше, остальные окна настраиваются здесь
        if (dialogType != DialogType.GROUP_ACTIONS) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
            // Tapping outside does not close the delete, copy and create dialogs.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        dialog.show();
    }

    /*
     * Жизненный цикл Андроид Активити
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString("nameActivity", this.getClass().getSimpleName());
        mFirebaseAnalytics.logEvent("openActivity", bundle);

        recyclerView = findViewById(R.id.recyclerView);

        settings = new Settings(getApplicationContext());

        // Defaults to 0 when no position has been saved.
        currentPosition = AppUtils.getCurrentItem(getApplicationContext());

        // Two columns, scrolling vertically.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new GroupAdapter(getApplicationContext());
        recyclerView.setAdapter(adapter);
        // Brings the list currently open in MainActivity into view.
        recyclerView.scrollToPosition(currentPosition);

        // This listener only logs. onInterceptTouchEvent returns false, so it never takes events
        // from the grid.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                Log.d("onTouchEvent", ""+rv);
            }


        });


        adapter.setOnGroupClickListener(new GroupAdapter.OnGroupClickListener() {
            @Override
            public void onItemClick(final View item, final int position) {
                // Saving the position and finishing hands the choice back to MainActivity, which
                // shows that page on resume.
                adapter.setSelectedPosition(position);
                AppUtils.saveCurrentItem(getApplicationContext(), position);
                finish();
            }

            @Override
            public boolean onItemLongClick(final View item, final int position) {
                adapter.setSelectedPosition(position);

                selectedPosition = position;
                selectedGroup = adapter.getGroup(position);
                // The bottom edge of the card in window coordinates. For example, card Y 300, grid
                // Y 120 and height 200 give 620.
                dialogY = item.getY() + recyclerView.getY() + item.getHeight();

                Log.e("view", "" + item.getY());
                Log.e("parent", "" + recyclerView.getY());
                Log.e("view", "" + item.getHeight());


                openDialog(DialogType.GROUP_ACTIONS);

                // Returning true consumes the long press, so no tap is also delivered.
                return true;
            }
        });


        // The plus button and the create-list text both open the same create dialog.
        plusButton = findViewById(R.id.imageViewButtonPlus);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                 * Окно создания списка желаний
                 */
                openDialog(DialogType.CREATE_LIST);
            }
        });

        createListText = findViewById(R.id.textViewCreateList);
        createListText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                 * Окно создания списка желаний
                 */
                openDialog(DialogType.CREATE_LIST);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * Жизненный цикл Андроид Активити
     */
    @Override
    public void onPause() {
        super.onPause();
        // Closes any dialog so none stays open once the activity leaves the foreground.
        openDialog(DialogType.NONE);
    }

    /*
     * Жизненный цикл Андроид Активити
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
