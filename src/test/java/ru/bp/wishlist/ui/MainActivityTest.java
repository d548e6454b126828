/*
 * Robolectric tests of the main screen, which shows one page per list in a ViewPager with an "n/m"
 * indicator. Each page lists items with their prices, a total bar, a dialog of row actions and
 * drag-to-reorder. Data is often stored through WishlistDao before start, and restart destroys the
 * activity and builds a new one, so later assertions check only what was stored: names, prices,
 * cross-outs, marks, order and the page shown. Settings saved between runs change where new and
 * crossed-out items go and whether prices show and count.
 */
package ru.bp.wishlist.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.bp.wishlist.R;
import ru.bp.wishlist.common.AppUtils;
import ru.bp.wishlist.database.WishlistDao;
import ru.bp.wishlist.model.Group;
import ru.bp.wishlist.model.Item;
import ru.bp.wishlist.model.Settings;

public class MainActivityTest extends UiTest {

    /*
     * 15.11.2023 at noon, UTC
     */
    static final String NOON = "1700049600000";

    /**
     * The activity of the last start; every helper reads from it, so each one sees the newest
     * activity after a restart.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * The full pause, stop and destroy before start makes the new activity read everything back
     * from storage.
     */
    private MainActivity restart() {
        controller.pause().stop().destroy();
        return start();
    }

    private View page() {
        return controller.get().currentFragment.getView();
    }

    private String indicator() {
        return ((TextView) controller.get().findViewById(R.id.textViewPage)).getText().toString();
    }

    private RecyclerView list() {
        return page().findViewById(R.id.recyclerView);
    }

    /**
     * Waits for pending work first, so the row is laid out before findViewByPosition is asked for
     * it.
     */
    private View row(int position) {
        idle();
        return list().getLayoutManager().findViewByPosition(position);
    }

    /*
     * The rows as they show: the name, and the price where it is shown
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            // The price is added only where it shows, so "2. Pen" means no price was shown,
            // against "1. Book|0.01 $".
            View price = row(i).findViewById(R.id.textViewPrice);
            rows.add(text(row(i), R.id.textViewName)
                    + (price.getVisibility() == View.VISIBLE ? "|" + text(row(i), R.id.textViewPrice) : ""));
        }
        return rows;
    }

    /**
     * "hidden" when the bottom bar is not visible, otherwise the total's text.
     */
    private String total() {
        View bar = page().findViewById(R.id.linearLayoutBottom);
        return bar.getVisibility() == View.VISIBLE ? text(bar, R.id.textViewTotal) : "hidden";
    }

    /**
     * Prices as stored in the database, to compare with what the rows show.
     */
    private List<String> storedPrices() {
        List<String> prices = new ArrayList<>();
        for (Item item : WishlistDao.getItems(context, firstList())) {
            prices.add(item.price);
        }
        return prices;
    }

    /**
     * Tests call this before start as well; the list that getGroups returns first is where store
     * puts items.
     */
    private String firstList() {
        return WishlistDao.getGroups(context).get(0).id;
    }

    /*
     * Stores items in the first list, given as name and price pairs; returns their ids
     */
    private List<String> store(String... namesAndPrices) {
        // Read once, before any item is added.
        String list = firstList();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < namesAndPrices.length; i += 2) {
            ids.add(WishlistDao.addItem(context, namesAndPrices[i], namesAndPrices[i + 1], list));
        }
        return ids;
    }

    /**
     * Goes through the plus button and the create dialog, the same path a user takes.
     */
    private void addItem(String name, String price) {
        controller.get().findViewById(R.id.imageViewButtonPlus).performClick();
        Dialog dialog = dialog();
        type(dialog, R.id.editTextItem, name);
        type(dialog, R.id.editTextPrice, price);
        click(dialog, R.id.buttonCreate);
    }

    /*
     * Taps a row and then a button of its actions dialog; returns the dialog that this opens
     */
    private Dialog action(int position, int button) {
        tap(list(), row(position));
        click(dialog(), button);
        return dialog();
    }

    private boolean crossedOut(int position) {
        return (((TextView) row(position).findViewById(R.id.textViewName)).getPaintFlags()
                & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    /**
     * True when the name's background was made from R.drawable.marker.
     */
    private boolean marked(int position) {
        return shadowOf(row(position).findViewById(R.id.textViewName).getBackground())
                .getCreatedFromResId() == R.drawable.marker;
    }

    /**
     * The last three arguments always get the same value, so the tests switch those three settings
     * only together.
     */
    private void saveSettings(boolean showPrice, boolean itemsAddToUp, boolean moveAndNotCount) {
        new Settings(context).save("$", true, true, showPrice, true, itemsAddToUp,
                moveAndNotCount, moveAndNotCount, moveAndNotCount);
    }

    @Test
    public void opensOnTheSavedListAndMakesTheFirstList() {
        start();
        // A first start on an empty database makes exactly one list, titled with the app name.
        assertEquals(1, WishlistDao.getGroups(context).size());
        assertEquals(context.getString(R.string.app_name), text(page(), R.id.textViewTitle));
        assertEquals("1/1", indicator());

        WishlistDao.addGroup(context, "Books", NOON);
        WishlistDao.addGroup(context, "Games", NOON);
        controller.pause().stop().destroy();
        // Saved while no activity runs, so the next start opens on index 2, the third list, "3/3".
        AppUtils.saveCurrentItem(context, 2);
        start();
        assertEquals("3/3", indicator());
        assertEquals("Games", text(page(), R.id.textViewTitle));
        assertEquals("15.11.2023", text(page(), R.id.textViewDate));
    }

    @Test
    public void swipingShowsTheNextListAndThePageShownIsReopened() {
        // Called only to make the first list before Books is added, so Books becomes the second
        // page.
        firstList();
        WishlistDao.addItem(context, "Dune", "5", WishlistDao.addGroup(context, "Books", NOON));
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.pager);

        // A drag from 90% to 10% of the pager's width is a leftward swipe; the frames let the page
        // scroll settle before the checks.
        press(activity, pager, pager.getWidth() * 0.9f, 200, pager.getWidth() * 0.1f, 200);
        touch(pager, MotionEvent.ACTION_UP, pager.getWidth() * 0.1f, 200);
        frames(activity, 60);
        assertEquals("2/2", indicator());
        assertEquals("Books", text(page(), R.id.textViewTitle));
        assertEquals(asList("1. Dune|5 $"), rows());

        // After a restart the pager opens on the page shown last.
        restart();
        assertEquals("2/2", indicator());
        assertEquals("Books", text(page(), R.id.textViewTitle));
    }

    @Test
    public void plusButtonAddsItemsAtTheBottomWithTheTotal() {
        start();
        controller.get().findViewById(R.id.imageViewButtonPlus).performClick();
        Dialog dialog = dialog();
        assertEquals("$", text(dialog, R.id.textViewCurrency));
        click(dialog, R.id.buttonCreate);
        assertEquals(context.getString(R.string.enter_text_item), toast());
        assertTrue(dialog.isShowing());
        type(dialog, R.id.editTextItem, "Book");
        // Shown and stored as 0.01, while the empty price of Pen is stored as "0"; the total is
        // 0.01 + 0 + 10 = 10.01.
        type(dialog, R.id.editTextPrice, "0.004");
        click(dialog, R.id.buttonCreate);
        assertFalse(dialog.isShowing());

        addItem("Pen", "");
        addItem("Lamp", "10");
        assertEquals(asList("1. Book|0.01 $", "2. Pen", "3. Lamp|10 $"), rows());
        assertEquals(asList("0.01", "0", "10"), storedPrices());
        assertEquals("10.01 $", total());
    }

    @Test
    public void rowActionsDeleteEditCrossOutMarkAndCopy() {
        store("Book", "5", "Pen", "2", "Lamp", "10");
        start();

        tap(list(), row(1));
        Dialog actions = dialog();
        // The actions dialog is pinned to the top with a y offset below the tapped row, so it
        // opens under the row.
        assertEquals(Gravity.TOP, actions.getWindow().getAttributes().gravity);
        assertTrue(actions.getWindow().getAttributes().y > row(1).getBottom());
        click(actions, R.id.imageViewDelete);
        // The delete dialog names the item; after the delete, the rows are numbered again from 1.
        assertEquals("Pen", text(dialog(), R.id.textViewNameItem));
        click(dialog(), R.id.buttonDelete);
        assertEquals(asList("1. Book|5 $", "2. Lamp|10 $"), rows());

        Dialog edit = action(0, R.id.imageViewEdit);
        assertEquals("Book", text(edit, R.id.editTextItem));
        // An empty name on edit only shows a toast.
        type(edit, R.id.editTextItem, "");
        click(edit, R.id.buttonSave);
        assertEquals(context.getString(R.string.enter_text_item), toast());
        type(edit, R.id.editTextItem, "Novel");
        type(edit, R.id.editTextPrice, "7.5");
        click(edit, R.id.buttonSave);
        assertFalse(edit.isShowing());

        // Crosses out Lamp, marks Novel and copies Novel's name to the clipboard.
        action(1, R.id.imageViewCrossOut);
        action(0, R.id.imageViewMarker);
        action(0, R.id.imageViewCopy);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Novel", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(context.getString(R.string.copied_to_clipboard), toast());

        restart();
        assertEquals(asList("1. Novel|7.5 $", "2. Lamp|10 $"), rows());
        // With no settings saved, the crossed-out Lamp still counts: 7.5 + 10 = 17.5.
        assertEquals("17.5 $", total());
        assertTrue(crossedOut(1));
        assertFalse(crossedOut(0));
        assertTrue(marked(0));
        assertFalse(marked(1));

        // Each action toggles, so a second cross-out and a second mark undo the first, and that is
        // stored too.
        action(1, R.id.imageViewCrossOut);
        action(0, R.id.imageViewMarker);
        restart();
        assertFalse(crossedOut(1));
        assertFalse(marked(0));
    }

    @Test
    public void tappingTheTitleRenamesTheList() {
        start();
        page().findViewById(R.id.textViewTitle).performClick();
        Dialog dialog = dialog();
        // The rename dialog starts with the current title; an empty name only shows a toast.
        assertEquals(context.getString(R.string.app_name), text(dialog, R.id.editText));
        type(dialog, R.id.editText, "");
        click(dialog, R.id.buttonSave);
        assertEquals(context.getString(R.string.enter_name_list), toast());
        assertTrue(dialog.isShowing());
        type(dialog, R.id.editText, "Trip");
        click(dialog, R.id.buttonSave);
        assertEquals("Trip", text(page(), R.id.textViewTitle));
        assertEquals("Trip", WishlistDao.getGroups(context).get(0).name);
    }

    @Test
    public void draggingARowKeepsTheNewOrder() {
        List<String> ids = store("A", "", "B", "", "C", "");
        // A stored order of the right length that names an item no longer there
        Group group = WishlistDao.getGroups(context).get(0);
        group.date.sort.addAll(asList(ids.get(0), ids.get(1), "999"));
        WishlistDao.updateGroupDate(context, group);
        // The drag below starts on A in the first row, so the list opens in A, B, C order despite
        // the "999" entry.
        MainActivity activity = start();
        View first = row(0);
        float x = first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;

        // While the drag goes on, the dragged row is drawn as dragged: AdapterWrapper sets its
        // flags and binds it again, giving the divider color.
        press(activity, list(), x, y, x, y + first.getHeight() * 2.5f);
        assertEquals(ContextCompat.getColor(context, R.color.color_divider),
                ((ColorDrawable) first.getBackground()).getColor());
        // On release AdapterWrapper clears the flags and every row is bound again; a move of 2.5
        // row heights carries A past B and C.
        touch(list(), MotionEvent.ACTION_UP, x, y + first.getHeight() * 2.5f);
        frames(activity, 30);
        assertEquals(asList("1. B", "2. C", "3. A"), rows());
        assertEquals(0, ((ColorDrawable) first.getBackground()).getColor());

        // The new order was stored and survives a restart.
        restart();
        assertEquals(asList("1. B", "2. C", "3. A"), rows());
    }

    @Test
    public void backClosesOnlyOnASecondPressWithinThreeAndAHalfSeconds() throws InterruptedException {
        MainActivity activity = start();
        activity.onBackPressed();
        assertEquals(context.getString(R.string.press_again_for_exit), toast());
        assertFalse(activity.isFinishing());
        // 3.6 s is past the 3.5 s window, so the next press counts as a first press again; only
        // the press right after it closes the activity.
        Thread.sleep(3600);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pricesAreNormalizedAndTheTotalBarHidesAtZeroOrWithoutPrices() {
        start();
        assertEquals("hidden", total());
        // "abc" is stored as "0", and a total of zero still hides the bar.
        addItem("Junk", "abc");
        assertEquals("hidden", total());
        addItem("Rug", "12.50");
        addItem("Refund", "-5");
        // "12.50" is stored as typed but shown as 12.5, and "-5" stays negative; the total is 12.5
        // - 5 = 7.5.
        assertEquals(asList("0", "12.50", "-5"), storedPrices());
        assertEquals(asList("1. Junk", "2. Rug|12.5 $", "3. Refund|-5 $"), rows());
        assertEquals("7.5 $", total());

        controller.pause().stop().destroy();
        // Saved while no activity runs, with the first argument false; after start no price and no
        // total bar show.
        saveSettings(false, false, false);
        start();
        assertEquals("hidden", total());
        assertEquals(asList("1. Junk", "2. Rug", "3. Refund"), rows());
    }

    @Test
    public void settingsPlaceNewCrossedOutAndRestoredItemsAndLeaveCrossedOutPricesOut() {
        saveSettings(true, true, true);
        start();
        addItem("A", "1");
        addItem("B", "2");
        addItem("C", "3");
        // With these settings each new item goes on top, so C, B, A.
        assertEquals(asList("1. C|3 $", "2. B|2 $", "3. A|1 $"), rows());

        action(0, R.id.imageViewCrossOut);
        // The crossed-out C moves to the bottom and its price leaves the total: 2 + 1 = 3.
        assertEquals(asList("1. B|2 $", "2. A|1 $", "3. C|3 $"), rows());
        assertEquals("3 $", total());
        action(2, R.id.imageViewCrossOut);
        // Restoring C, now at position 2, puts it back on top and counts it again: 6.
        assertEquals(asList("1. C|3 $", "2. B|2 $", "3. A|1 $"), rows());
        assertEquals("6 $", total());
    }

    @Test
    public void aStoredOrderThatNoLongerMatchesTheItemsGivesWayToTheDatabaseOrder() {
        List<String> ids = store("A", "", "B", "", "C", "");
        Group group = WishlistDao.getGroups(context).get(0);
        group.date.sort.addAll(asList(ids.get(2), ids.get(0), ids.get(1)));
        WishlistDao.updateGroupDate(context, group);
        start();
        // A stored order that names exactly the list's items decides the rows.
        assertEquals(asList("1. C", "2. A", "3. B"), rows());

        // Two ids for three items: the rows fall back to database order.
        group.date.sort.remove(0);
        WishlistDao.updateGroupDate(context, group);
        restart();
        assertEquals(asList("1. A", "2. B", "3. C"), rows());

        // The length matches again, but "99" names no item, so database order still applies.
        group.date.sort.add("99");
        WishlistDao.updateGroupDate(context, group);
        restart();
        assertEquals(asList("1. A", "2. B", "3. C"), rows());
    }
}
