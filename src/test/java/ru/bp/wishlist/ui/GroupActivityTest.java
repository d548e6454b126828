/*
 * Robolectric tests of the screen that lists all wish lists as cards, opened from the main
 * screen's page indicator. They cover the two-column layout, the item-count markers on each card,
 * and creating, sharing, copying and deleting lists. They also cover which list the main screen
 * shows after a card is tapped or a list is deleted. Lists and items are written to the database
 * through WishlistDao before the screen opens, so the screen reads them when it starts, and the
 * database is read again to check what each action stored.
 */
package ru.bp.wishlist.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.bp.wishlist.R;
import ru.bp.wishlist.adapter.GroupAdapter;
import ru.bp.wishlist.common.AppUtils;
import ru.bp.wishlist.database.WishlistDao;
import ru.bp.wishlist.model.Group;
import ru.bp.wishlist.model.Item;

public class GroupActivityTest extends UiTest {

    /**
     * The list screen of the running test; card, action and sharedText read from it, and
     * backToMain is handed it.
     */
    private ActivityController<GroupActivity> lists;

    private GroupActivity openLists() {
        lists = openFromMain(R.id.textViewPage, GroupActivity.class);
        return lists.get();
    }

    /**
     * The indicator followed by the current page's title, for example "3/3 Games".
     */
    private String shownOnMain() {
        return ((TextView) main.get().findViewById(R.id.textViewPage)).getText() + " "
                + text(main.get().currentFragment.getView(), R.id.textViewTitle);
    }

    /**
     * Waits for pending work first, so that the RecyclerView has laid out its cards;
     * findViewByPosition gives null for a position that is not laid out.
     */
    private View card(int position) {
        idle();
        return ((RecyclerView) lists.get().findViewById(R.id.recyclerView)).getLayoutManager()
                .findViewByPosition(position);
    }

    /**
     * Name, date and the two marker texts, for example "Books 15.11.2023 [1|2]" for a list of two
     * items.
     */
    private String cardText(int position) {
        return text(card(position), R.id.textViewName) + " " + text(card(position), R.id.textViewDate)
                + " [" + text(card(position), R.id.textView1) + "|" + text(card(position), R.id.textView2) + "]";
    }

    /*
     * Long-presses a card and taps a button of its actions dialog; returns the dialog that this opens
     */
    private Dialog action(int position, int button) {
        longPress(lists.get().findViewById(R.id.recyclerView), card(position));
        click(dialog(), button);
        return dialog();
    }

    /**
     * Items come as name and price pairs; an odd count reads past the end of the array. Every list
     * gets the NOON date, so cards read 15.11.2023.
     */
    private String addList(String name, String... items) {
        String id = WishlistDao.addGroup(context, name, MainActivityTest.NOON);
        for (int i = 0; i < items.length; i += 2) {
            WishlistDao.addItem(context, items[i], items[i + 1], id);
        }
        return id;
    }

    /**
     * The share action must start an ACTION_SEND intent of type text/plain; its text is returned
     * for comparison.
     */
    private String sharedText(int position) {
        action(position, R.id.imageViewShare);
        Intent sent = shadowOf(lists.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Bought and color follow the price with no space between them, so "Pen 0.004 11" is a bought,
     * colored Pen, and "00" marks an item left as added.
     */
    private List<String> itemsOf(Group group) {
        List<String> items = new ArrayList<>();
        for (Item item : WishlistDao.getItems(context, group.id)) {
            items.add(item.name + " " + item.price + " " + item.bought + item.color);
        }
        return items;
    }

    @Test
    public void listsShowInTwoColumnsAndTheOneTappedIsShownOnTheMainScreen() {
        // Called before any list is added, so a first list is in place ahead of Books; that is why
        // Books is card 1 and Games card 2.
        WishlistDao.getGroups(context);
        addList("Books", "Dune", "5", "Map", "");
        addList("Games");
        openLists();
        // Same top and a larger left edge: cards 0 and 1 sit side by side in one row.
        assertEquals(card(0).getTop(), card(1).getTop());
        assertTrue(card(1).getLeft() > card(0).getLeft());
        assertEquals("Books 15.11.2023 [1|2]", cardText(1));
        assertEquals("Games 15.11.2023 [|]", cardText(2));

        // Tapping a card closes the list screen, and the main screen then shows the third of three
        // lists.
        tap(lists.get().findViewById(R.id.recyclerView), card(2));
        assertTrue(lists.get().isFinishing());
        backToMain(lists);
        assertEquals("3/3 Games", shownOnMain());
    }

    @Test
    public void plusButtonAndCreateListTextAddAList() {
        GroupActivity activity = openLists();
        activity.findViewById(R.id.imageViewButtonPlus).performClick();
        Dialog dialog = dialog();
        // An empty name only shows a toast and leaves the dialog open.
        click(dialog, R.id.buttonCreate);
        assertEquals(context.getString(R.string.enter_name_list), toast());
        assertTrue(dialog.isShowing());
        type(dialog, R.id.editText, "Trip");
        click(dialog, R.id.buttonCreate);

        // Formatted with the adapter's own dateFormat, so the check holds on whatever day the test
        // runs.
        String today = GroupAdapter.dateFormat.format(System.currentTimeMillis());
        // Card 0 is the first list, which already exists once the main screen has opened, so the
        // new list is card 1.
        assertEquals("Trip " + today + " [|]", cardText(1));
        assertEquals("Trip", WishlistDao.getGroups(context).get(1).name);

        activity.findViewById(R.id.textViewCreateList).performClick();
        // The "create list" text opens a new dialog rather than showing the earlier one again.
        assertNotSame(dialog, dialog());
        type(dialog(), R.id.editText, "Gifts");
        click(dialog(), R.id.buttonCreate);
        // The first list, Trip and Gifts.
        assertEquals(3, WishlistDao.getGroups(context).size());
    }

    @Test
    public void longPressSharesCopiesAndDeletesAList() {
        WishlistDao.getGroups(context);
        String books = addList("Books", "Dune", "5", "Map", "", "Pen", "0.004");
        // Pen is the third item. It is toggled bought and colored and stored, so the copy below
        // can be checked for both flags.
        Item pen = WishlistDao.getItems(context, books).get(2);
        pen.toggleBought();
        pen.toggleColor();
        WishlistDao.updateItem(context, pen);
        openLists();

        // Map, with an empty price, shows none. Pen's 0.004 shows as 0.01, and the total is 5.01
        // rather than the 5.00 that rounding 5.004 to two places would give.
        assertEquals("Books (15.11.2023)\n1. Dune (5 $)\n2. Map\n3. Pen (0.01 $)\nTotal: 5.01 $", sharedText(1));

        Dialog copy = action(1, R.id.imageViewCopy);
        assertEquals("Books", text(copy, R.id.textViewNameGroup));
        click(copy, R.id.buttonCopy);
        // The copy is placed right after Books, as card 2.
        assertEquals("Copy of Books", text(card(2), R.id.textViewName));
        List<Group> groups = WishlistDao.getGroups(context);
        assertEquals("Copy of Books", groups.get(2).name);
        // Each item is copied with its raw stored price and its bought and color flags unchanged.
        assertEquals(asList("Dune 5 00", "Map  00", "Pen 0.004 11"), itemsOf(groups.get(2)));

        Dialog delete = action(1, R.id.imageViewDelete);
        assertEquals("Books", text(delete, R.id.textViewNameGroup));
        click(delete, R.id.buttonDelete);
        assertEquals("Copy of Books", text(card(1), R.id.textViewName));
        assertEquals(2, WishlistDao.getGroups(context).size());
        // Deleting a list also removes its items from the database; the copy moves up to card 1.
        assertEquals(0, WishlistDao.getItems(context, books).size());
    }

    @Test
    public void theCurrentListStaysCurrentWhenAnotherListIsDeleted() {
        addList("A");
        addList("B");
        addList("C");
        addList("D");
        // Makes C, at index 2 of A to D, the current list before the screens open.
        AppUtils.saveCurrentItem(context, 2);
        openLists();
        action(0, R.id.imageViewDelete);
        click(dialog(), R.id.buttonDelete);
        backToMain(lists);
        // Deleting A, before the current list, shifts C's index from 2 to 1, and C stays shown:
        // "2/3".
        assertEquals("2/3 C", shownOnMain());

        main.get().findViewById(R.id.textViewPage).performClick();
        main.pause().stop();
        // Tapping the indicator starts the list screen; the started intent is used to build the
        // new one.
        lists = Robolectric.buildActivity(GroupActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        // Index 2 of B, C and D is D, after the current list, so C keeps index 1: "2/2 C".
        action(2, R.id.imageViewDelete);
        click(dialog(), R.id.buttonDelete);
        backToMain(lists);
        assertEquals("2/2 C", shownOnMain());
    }

    @Test
    public void sharedTextWithoutPricesEndsAfterTheLastItem() {
        addList("Gifts", "Scarf", "", "Mug", "0");
        openLists();
        // An empty price and a price of "0" both show no price, and with no prices the text has no
        // Total line and ends with the newline after the last item.
        assertEquals("Gifts (15.11.2023)\n1. Scarf\n2. Mug\n", sharedText(0));
    }

    @Test
    public void cardsMarkTheNumberOfItems() {
        addList("None");
        addList("One", "a", "");
        addList("Two", "a", "", "b", "");
        addList("Five", "a", "", "b", "", "c", "", "d", "", "e", "");
        openLists();
        // The cases shown: no items leaves both markers empty, one item gives "1|", two give
        // "1|2", and five give "...|5".
        assertEquals("None 15.11.2023 [|]", cardText(0));
        assertEquals("One 15.11.2023 [1|]", cardText(1));
        assertEquals("Two 15.11.2023 [1|2]", cardText(2));
        assertEquals("Five 15.11.2023 [...|5]", cardText(3));
    }
}
