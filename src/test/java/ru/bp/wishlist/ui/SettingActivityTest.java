/*
 * Robolectric tests for the settings screen, which is reached by tapping the settings button on
 * the main screen. The tests change the currency and switches, return to the main screen, and
 * check both the stored Settings and what the main screen shows. They also cover save, which
 * writes a serialized export into Downloads, and load, which lists .wishlist files in a dialog and
 * replaces every list with the chosen one. open() must run first, because it sets the shared
 * settings controller that toggle, tapSave, tapLoad and load all read.
 */
package ru.bp.wishlist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.bp.wishlist.R;
import ru.bp.wishlist.database.WishlistDao;
import ru.bp.wishlist.model.Group;
import ru.bp.wishlist.model.Item;
import ru.bp.wishlist.model.Settings;

public class SettingActivityTest extends UiTest {

    /**
     * Granted as a pair by open(true), and passed back as the refused pair in the permission test,
     * in the same order as its two-element result array.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Set by each open() call, so reopening the screen replaces it; the helpers below always act
     * on the most recently opened screen.
     */
    private ActivityController<SettingActivity> settings;

    @Before
    public void runTasksAtOnce() {
        // Background tasks run on the calling thread, so after a tap only the main looper has to
        // be idled before their toasts and dialogs appear.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Permissions are granted before the screen is built, so its checks see them; with false
     * nothing is granted and save or load first asks for permission.
     */
    private SettingActivity open(boolean storageGranted) {
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        settings = openFromMain(R.id.imageViewButtonSetting, SettingActivity.class);
        return settings.get();
    }

    /**
     * performClick flips a Switch, so each call inverts its state; the view is returned so the
     * caller can assert the new state.
     */
    private Switch toggle(int id) {
        Switch view = settings.get().findViewById(id);
        view.performClick();
        return view;
    }

    private void tapSave() {
        settings.get().findViewById(R.id.linearLayoutSaveData).performClick();
        idle();
    }

    private void tapLoad() {
        settings.get().findViewById(R.id.imageViewDownloadData).performClick();
        idle();
    }

    /**
     * The folder where save writes and from which load lists its files.
     */
    private File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Uses Java serialization, the same form the save test reads back; mkdirs is needed because a
     * fresh test may not have the folder yet.
     */
    private File write(String name, Object content) throws Exception {
        downloads().mkdirs();
        File file = new File(downloads(), name);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(content);
        }
        return file;
    }

    /**
     * Adapter items are cast to String paths and reduced to bare names, so tests can compare by
     * file name whatever directory is used.
     */
    private List<String> listedFiles() {
        ListView listView = dialog().findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            names.add(new File((String) listView.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /*
     * Taps load and chooses the named file in the list
     */
    private void load(String name) {
        tapLoad();
        ListView listView = dialog().findViewById(R.id.listView);
        // The position is looked up by name because the order of the listing is not fixed.
        shadowOf(listView).performItemClick(listedFiles().indexOf(name));
        idle();
    }

    private List<String> listNames() {
        List<String> names = new ArrayList<>();
        for (Group group : WishlistDao.getGroups(context)) {
            names.add(group.name);
        }
        return names;
    }

    /*
     * Each list's name with its items' names, prices, crossed-out and marker states
     */
    private String contents() {
        // One line per list, used to prove that a failed load left every list, item, price and
        // state unchanged.
        StringBuilder lists = new StringBuilder();
        for (Group group : WishlistDao.getGroups(context)) {
            lists.append(group.name).append(':');
            for (Item item : WishlistDao.getItems(context, group.id)) {
                lists.append(' ').append(item.name).append(' ').append(item.price).append(' ')
                        .append(item.bought).append(item.color);
            }
            lists.append('\n');
        }
        return lists.toString();
    }

    @Test
    public void settingsShowSavedValuesAndChangesApplyOnTheMainScreen() {
        // The database starts with one list at index 0, the one named Wishlist.
        WishlistDao.addItem(context, "Dune", "5", WishlistDao.getGroups(context).get(0).id);
        SettingActivity activity = open(false);
        // Defaults: currency "$", date shown, new items not added at the top.
        assertEquals("$", text(activity.findViewById(android.R.id.content), R.id.editTextCurrency));
        assertTrue(((Switch) activity.findViewById(R.id.switchShowDate)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.switchItemsAddToUp)).isChecked());

        ((TextView) activity.findViewById(R.id.editTextCurrency)).setText("EUR");
        assertFalse(toggle(R.id.switchShowDate).isChecked());
        toggle(R.id.switchShowItemNumber);
        toggle(R.id.switchNotCountPriceOfCrossedOutItem);
        // backToMain destroys the settings screen, so changes must be stored by its lifecycle; a
        // fresh Settings reads them back.
        backToMain(settings);
        Settings saved = new Settings(context);
        assertEquals("EUR", saved.currency);
        // False after one toggle, so the default for showing item numbers is on.
        assertFalse(saved.showItemNumber);
        assertTrue(saved.notCountPriceOfCrossedOutItem);

        View page = main.get().currentFragment.getView();
        assertEquals(View.GONE, page.findViewById(R.id.textViewDate).getVisibility());
        // One item priced 5 with currency EUR gives the total "5 EUR", number first and currency
        // after a space.
        assertEquals("5 EUR", text(page, R.id.textViewTotal));
        idle();
        assertEquals("Dune", text(page.findViewById(R.id.recyclerView), R.id.textViewName));

        open(false);
        assertFalse(((Switch) settings.get().findViewById(R.id.switchShowItemNumber)).isChecked());
        TextView currency = settings.get().findViewById(R.id.editTextCurrency);
        // Reopening puts the cursor at the end of "EUR", position 3.
        assertEquals(3, currency.getSelectionStart());
        assertEquals(3, currency.getSelectionEnd());
        toggle(R.id.switchShowPrice);
        backToMain(settings);
        // Turning price display off hides the bottom bar that holds the total.
        assertEquals(View.GONE, main.get().currentFragment.getView().findViewById(R.id.linearLayoutBottom).getVisibility());
    }

    @Test
    public void saveWritesTheExportToDownloadsAndNamesTheFile() throws Exception {
        WishlistDao.addItem(context, "Dune", "5", WishlistDao.getGroups(context).get(0).id);
        open(true);
        tapSave();
        File[] files = downloads().listFiles();
        assertEquals(1, files.length);
        String name = files[0].getName();
        // The name is six numeric fields joined by underscores, the third having four digits,
        // followed by .wishlist.
        assertTrue(name, name.matches("\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.wishlist"));
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(files[0]))) {
            // The file holds the exportJson String as one serialized object.
            assertEquals(WishlistDao.exportJson(context), in.readObject());
        }
        assertTrue(text(dialog(), R.id.textView).contains(name));
        click(dialog(), R.id.buttonClose);
        assertFalse(dialog().isShowing());

        // Folders where the next files would go make the save fail
        files[0].delete();
        // Folders are made under the names the activity's dateFormat would give for this second
        // and the next four, so a clock tick before saving still hits one; with a folder at the
        // target path the save fails and shows the error toast.
        for (int second = 0; second < 5; second++) {
            new File(downloads(), settings.get().dateFormat.format(System.currentTimeMillis() + second * 1000)
                    + ".wishlist").mkdirs();
        }
        tapSave();
        assertEquals(context.getString(R.string.error_saving), toast());
    }

    @Test
    public void loadReplacesAllListsWithTheChosenFile() throws Exception {
        open(true);
        tapLoad();
        // With no backups in Downloads, the dialog offers only a close button and no list.
        assertNotNull(dialog().findViewById(R.id.buttonClose));
        assertNull(dialog().findViewById(R.id.listView));

        WishlistDao.addItem(context, "Dune", "5", WishlistDao.addGroup(context, "Books", MainActivityTest.NOON));
        tapSave();
        String saved = downloads().listFiles()[0].getName();
        // Books is deleted and Extra added, so only a real restore brings back exactly Wishlist
        // and Books.
        WishlistDao.deleteGroup(context, WishlistDao.getGroups(context).get(1).id);
        WishlistDao.addGroup(context, "Extra", MainActivityTest.NOON);

        load(saved);
        assertEquals(context.getString(R.string.message_successfully), toast());
        assertEquals("[Wishlist, Books]", listNames().toString());
        assertEquals("Dune", WishlistDao.getItems(context, WishlistDao.getGroups(context).get(1).id).get(0).name);

        // Plain bytes rather than a serialized object, so reading the backup fails.
        File junk = new File(downloads(), "junk.wishlist");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not a backup".getBytes("UTF-8"));
        }
        load("junk.wishlist");
        assertEquals(context.getString(R.string.message_please_try_again), toast());
    }

    @Test
    public void withoutStoragePermissionSaveAndLoadLeadToTheAppSettings() throws Exception {
        SettingActivity activity = open(false);
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        tapSave();
        // Save asks for permission with request code 1 and writes nothing while it waits.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Any earlier started activity is drained, so the loop below can only find the intent from
        // the confirm button.
        shadowOf(activity).getNextStartedActivity();
        assertFalse(downloads().exists() && downloads().list().length > 0);
        activity.onRequestPermissionsResult(1, STORAGE, refused);
        click(dialog(), R.id.buttonConfirm);
        Intent intent = null;
        // Polls up to 50 times with 50 ms sleeps, about 2.5 s in all, for the started activity.
        for (int i = 0; i < 50 && intent == null; i++) {
            Thread.sleep(50);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The intent opens this app's own details page in the system settings.
        assertEquals("package:ru.bp.wishlist", intent.getDataString());

        tapLoad();
        // Load uses request code 2; a second refusal again shows the confirm dialog.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, STORAGE, refused);
        assertNotNull(dialog().findViewById(R.id.buttonConfirm));
    }

    @Test
    public void anEmptyCurrencyIsSavedAsTheDefault() {
        SettingActivity activity = open(false);
        ((TextView) activity.findViewById(R.id.editTextCurrency)).setText("");
        // Pausing stores the settings, and empty text is stored as the default "$".
        settings.pause();
        assertEquals("$", new Settings(context).currency);
    }

    @Test
    public void onlyWishlistBackupsAreListedAndOthersFailToLoad() throws Exception {
        String listId = WishlistDao.getGroups(context).get(0).id;
        WishlistDao.addItem(context, "Dune", "5", listId);
        // The two "1" states make one item crossed out and marked, so contents() covers those
        // fields too.
        WishlistDao.addItemWithStatus(context, "Emma", "7", listId, "1", "1");
        WishlistDao.addItem(context, "Ulysses", "9", WishlistDao.addGroup(context, "Books", MainActivityTest.NOON));
        String before = contents();
        // The .txt extension keeps this file out of the listing.
        write("notes.txt", "{}");
        write("old.wishlist", "{\"groups\":[]}");
        write("map.wishlist", new java.util.HashMap<String, String>());
        write("part.wishlist", "{\"version\":\"2.18\",\"groups\":[{\"nameGroup\":\"A\",\"dateGroup\":\"1\","
                + "\"items\":[{\"nameItem\":\"x\"}]}]}");
        open(true);
        tapLoad();
        List<String> listed = listedFiles();
        java.util.Collections.sort(listed);
        // Sorted because the listing order is not fixed.
        assertEquals("[map.wishlist, old.wishlist, part.wishlist]", listed.toString());
        // Closes this listing so the next load opens its own dialog.
        dialog().dismiss();

        // A String written as the app writes a backup, but with no "version"
        load("old.wishlist");
        assertEquals(context.getString(R.string.message_please_try_again), toast());
        assertEquals(before, contents());
        // A serialized HashMap rather than a String, so it is rejected.
        load("map.wishlist");
        assertEquals(context.getString(R.string.message_please_try_again), toast());
        // A backup whose item lacks its price and states
        load("part.wishlist");
        assertEquals(context.getString(R.string.message_please_try_again), toast());
        assertEquals(before, contents());
    }
}
