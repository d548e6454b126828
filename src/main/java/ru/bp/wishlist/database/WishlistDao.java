/*
 * Keeps groups and their items in two SQLite tables and converts the whole set to and from a JSON
 * backup. Every method is static: it builds its own DbHelper, opens the database, runs one
 * statement or query and closes the database again. No connection or transaction is shared between
 * calls, so copy, delete and import run as several separate writes. Rows become Group, GroupDate,
 * Item and GroupSummary objects, with every column, ids included, handled as a string. Items point
 * to their group through the id_group_ column, and item lookups, counts and deletes filter on it.
 */
package ru.bp.wishlist.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.bp.wishlist.R;
import ru.bp.wishlist.model.Group;
import ru.bp.wishlist.model.GroupDate;
import ru.bp.wishlist.model.GroupSummary;
import ru.bp.wishlist.model.Item;
import ru.bp.wishlist.common.AppUtils;

public class WishlistDao {

    /**
     * Inserts one group row and returns its new row id as text. SQLiteDatabase.insert returns -1
     * on failure, so the caller then gets "-1". The date is stored exactly as given, whether it is
     * GroupDate JSON or any other text, which GroupDate keeps whole as its date.
     */
    public static String addGroup(Context context, String groupName, String date) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("name_group", groupName);
        cv.put("date_group", date);

        long id = db.insert("group_table", null, cv);
        db.close();
        return String.valueOf(id);
    }

    /**
     * New items always start with bought and color set to "0". addItemWithStatus is the variant
     * that keeps existing values.
     */
    public static String addItem(Context context, String name, String price, String groupId) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("name_item", name);
        cv.put("price", price);
        cv.put("bought", "0");
        cv.put("color", "0");
        cv.put("id_group_", groupId);

        long id = db.insert("item_table", null, cv);
        db.close();
        return String.valueOf(id);
    }

    /**
     * Does the same insert as addItem, but bought and color come from the caller, so items that
     * are copied or restored keep their state.
     */
    public static String addItemWithStatus(Context context, String name, String price, String groupId,
                                       String bought, String color) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("name_item", name);
        cv.put("price", price);
        cv.put("bought", bought);
        cv.put("color", color);
        cv.put("id_group_", groupId);

        long id = db.insert("item_table", null, cv);
        db.close();
        return String.valueOf(id);
    }

    public static ArrayList<Group> getGroups(Context context) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ArrayList<Group> groups = new ArrayList<>();
        // The query has no selection and no ORDER BY, so groups come in whatever order SQLite
        // returns the rows. getGroup runs the same unordered query to turn a list position into a
        // row.
        Cursor c = db.query("group_table", null, null, null, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            groups.add(new Group(
                    c.getString(c.getColumnIndex("id_group")),
                    c.getString(c.getColumnIndex("name_group")),
                    new GroupDate(c.getString(c.getColumnIndex("date_group")))
            ));
            c.moveToNext();
        }
        c.close();
        db.close();

        // обеспечиваем существование хотя бы одной группы в БД
        if (groups.size() == 0) {
            // Because a default group is inserted here, callers, exportJson included, never get an
            // empty list. The group is named after the app and dated with the current time in
            // milliseconds as a digit string. GroupDate cannot parse that string as JSON, so it
            // keeps it whole as the date, with an empty sort list.
            groups.add(getGroupById(context, WishlistDao.addGroup(context,
                    context.getString(R.string.app_name),
                    String.valueOf(System.currentTimeMillis()))));
        }

        return groups;
    }

    public static ArrayList<Item> getItems(Context context, String groupId) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ArrayList<Item> itemsArray = new ArrayList<>();
        String query = "select * from item_table where id_group_=?";
        // groupId is passed as a bound argument, not concatenated into the SQL. An id with no
        // matching rows yields an empty list.
        Cursor c = db.rawQuery(query, new String[] {String.valueOf(groupId)});
        c.moveToFirst();
        while (!c.isAfterLast()) {
            itemsArray.add(new Item(
                    c.getString(c.getColumnIndex("id_item")),
                    c.getString(c.getColumnIndex("name_item")),
                    c.getString(c.getColumnIndex("price")),
                    c.getString(c.getColumnIndex("id_group_")),
                    c.getString(c.getColumnIndex("bought")),
                    c.getString(c.getColumnIndex("color"))
            ));
            c.moveToNext();
        }
        c.close();
        db.close();
        return itemsArray;
    }

    /**
     * Returns the group at a zero-based position in the unordered group_table query. The position
     * must lie between 0 and the row count minus one, because the result of moveToPosition is not
     * checked before the columns are read.
     */
    public static Group getGroup(Context context, int position) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.query("group_table", null, null, null, null, null, null);
        c.moveToPosition(position);

        Group group = new Group(
                c.getString(c.getColumnIndex("id_group")),
                c.getString(c.getColumnIndex("name_group")),
                new GroupDate(c.getString(c.getColumnIndex("date_group")))
        );
        c.close();
        db.close();

        return group;
    }

    public static void updateGroup(Context context, Group group) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Writes only the name column. The date and its sort list are saved separately by
        // updateGroupDate.
        cv.put("name_group", group.name);
        db.update("group_table", cv, "id_group=?",
                new String[] {group.id});
        db.close();
    }

    /**
     * Overwrites every column except id_item, so the Item must hold current values for all fields.
     * Changing groupId moves the item into another group.
     */
    public static void updateItem(Context context, Item item) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name_item", item.name);
        cv.put("price", item.price);
        cv.put("bought", item.bought);
        cv.put("color", item.color);
        cv.put("id_group_", item.groupId);
        db.update("item_table", cv, "id_item=?",
                new String[] {item.id});
        db.close();
    }

    public static ArrayList<GroupSummary> getGroupSummaries(Context context) {
        ArrayList<GroupSummary> groupSummaryList = new ArrayList<>();
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // A correlated subquery counts, for each group row, the item rows whose id_group_ equals
        // that row's id_group. A group with no items therefore gets 0 instead of being dropped.
        Cursor c = db.rawQuery("SELECT *, " +
                "(SELECT COUNT(*) FROM item_table WHERE " +
                "id_group_=" +
                "id_group) AS " +
                "number_item FROM group_table", null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // number_item is read as text, for example "3", and becomes the summary's itemCount.
            groupSummaryList.add(new GroupSummary(
                    new Group(
                            c.getString(c.getColumnIndex("id_group")),
                            c.getString(c.getColumnIndex("name_group")),
                            new GroupDate(c.getString(c.getColumnIndex("date_group")))
                    ),
                    c.getString(c.getColumnIndex("number_item"))));
            c.moveToNext();
        }
        c.close();
        db.close();

        return groupSummaryList;
    }

    /**
     * Matches on both the item id and the group id. An id that exists only under another group
     * returns null, and so does an unknown id.
     */
    public static Item getItem(Context context, String id, String groupId) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "select * from item_table WHERE " +
                "id_item=?" +
                " AND id_group_=?";
        Cursor c = db.rawQuery(query, new String[] {String.valueOf(id), String.valueOf(groupId)});
        Item item = null;
        if(c.getCount() > 0){
            c.moveToFirst();
            item = new Item(
                    c.getString(c.getColumnIndex("id_item")),
                    c.getString(c.getColumnIndex("name_item")),
                    c.getString(c.getColumnIndex("price")),
                    c.getString(c.getColumnIndex("id_group_")),
                    c.getString(c.getColumnIndex("bought")),
                    c.getString(c.getColumnIndex("color"))
            );
        }
        c.close();
        db.close();
        return item;
    }

    public static void deleteGroup(Context context, String groupId) {
        // Items are removed before the group row, each through its own connection. If the second
        // delete fails, the group remains with no items.
        deleteItemsOfGroup(context, groupId);
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("group_table", "id_group"
                + "=?", new String[] {groupId});
        db.close();
    }

    /**
     * Returns null when no group has this id. getGroups and copyGroup call it right after addGroup
     * to read back the row just inserted.
     */
    private static Group getGroupById(Context context, String groupId) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "select * from group_table WHERE " +
                "id_group=?";
        Cursor c = db.rawQuery(query, new String[] {String.valueOf(groupId)});
        Group group = null;
        if(c.getCount() > 0){
            c.moveToFirst();
            group = new Group(
                    c.getString(c.getColumnIndex("id_group")),
                    c.getString(c.getColumnIndex("name_group")),
                    new GroupDate(c.getString(c.getColumnIndex("date_group")))
            );
        }
        c.close();
        db.close();
        return group;
    }

    public static void updateGroupDate(Context context, Group group) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Stores the GroupDate JSON, which holds both the date value and the sort list. A row
        // whose date was plain text is rewritten in the JSON form.
        cv.put("date_group", group.date.toJson());
        db.update("group_table", cv, "id_group=?",
                new String[] {group.id});
        db.close();
    }

    /**
     * Row ids are left out of the export: each group's items are nested under it, and importJson
     * assigns fresh ids when reading them back. Because getGroups is used, exporting an empty
     * database first inserts the default group, so the groups array has at least one entry.
     */
    public static String exportJson(Context context) throws JSONException {
        JSONObject rootObj = new JSONObject();
        rootObj.put("version", AppUtils.getVersion());

        ArrayList<Group> groupArrayList = getGroups(context);
        JSONArray groupsJSONArray = new JSONArray();
        for (int i = 0; i < groupArrayList.size(); i++) {
            JSONObject groupJSONObject = new JSONObject();
            groupJSONObject.put("nameGroup", groupArrayList.get(i).name);
            // dateGroup holds the GroupDate JSON as a string nested inside the export, not as a
            // JSON object.
            groupJSONObject.put("dateGroup", groupArrayList.get(i).date.toJson());

            ArrayList<Item> itemArrayList = getItems(context, groupArrayList.get(i).id);
            JSONArray itemsJSONArray = new JSONArray();
            for (int j = 0; j < itemArrayList.size(); j++) {
                JSONObject itemJSONObject = new JSONObject();
                itemJSONObject.put("nameItem", itemArrayList.get(j).name);
                itemJSONObject.put("priceItem", itemArrayList.get(j).price);
                itemJSONObject.put("crossedOutItem", itemArrayList.get(j).bought);
                itemJSONObject.put("markerItem", itemArrayList.get(j).color);
                itemsJSONArray.put(itemJSONObject);
            }
            groupJSONObject.put("items", itemsJSONArray);
            groupsJSONArray.put(groupJSONObject);
        }
        rootObj.put("groups", groupsJSONArray);

        return rootObj.toString();
    }

    public static GroupSummary copyGroup(Context context, Group group) {
        // The copy's name is the copy_of string, a space and the old name. The copy is dated with
        // the current time, so the source's date and sort list are not carried over. Every item
        // keeps its name, price, bought and color.
        String newGroupName = context.getString(R.string.copy_of) + " " + group.name;

        String groupId = WishlistDao.addGroup(context, newGroupName, String.valueOf(System.currentTimeMillis()));

        ArrayList<Item> itemArrayList = getItems(context, group.id);

        for (int i = 0; i < itemArrayList.size(); i++) {
            WishlistDao.addItemWithStatus(context, itemArrayList.get(i).name, itemArrayList.get(i).price,
                    groupId, itemArrayList.get(i).bought, itemArrayList.get(i).color);
        }

        Group groupNew = WishlistDao.getGroupById(context, groupId);
        // The count comes from the source list that was copied, not from a new query, so it equals
        // the number of addItemWithStatus calls made.
        GroupSummary groupSummary = new GroupSummary(groupNew, String.valueOf(itemArrayList.size()));
        return groupSummary;
    }

    public static void deleteItemsOfGroup(Context context, String groupId) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("item_table", "id_group_"
                + "=?", new String[] {groupId});
        db.close();
    }

    public static void deleteItem(Context context, String itemId) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("item_table", "id_item"
                + "=?", new String[] {itemId});
        db.close();
    }

    /**
     * Counts by fetching every matching row and reading the cursor's row count, returned as text,
     * for example "0" for a group with no items.
     */
    public static String countItems(Context context, String groupId) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String query = "select * from item_table where id_group_=?";
        Cursor c = db.rawQuery(query, new String[] {String.valueOf(groupId)});
        int count = c.getCount();
        c.close();
        db.close();
        return String.valueOf(count);
    }

    /**
     * Both tables are emptied only after the text is parsed and its "version", "groups" and every
     * group's and item's keys are read, so a JSONException leaves the database as it was.
     */
    public static int importJson(Context context, String jsonText) throws JSONException {
        JSONObject rootObj = new JSONObject(jsonText);

        rootObj.getString("version");

        JSONArray groupsJSONArray = rootObj.getJSONArray("groups");
        // Every key that the loop below reads is read here first, so a backup that lacks one
        // throws before anything is deleted.
        for (int i = 0; i < groupsJSONArray.length(); i++) {
            JSONObject groupJSONObject = groupsJSONArray.getJSONObject(i);
            groupJSONObject.getString("nameGroup");
            groupJSONObject.getString("dateGroup");
            JSONArray itemsJSONArray = groupJSONObject.getJSONArray("items");
            for (int j = 0; j < itemsJSONArray.length(); j++) {
                JSONObject itemJSONObject = itemsJSONArray.getJSONObject(j);
                for (String key : new String[] {"nameItem", "priceItem", "crossedOutItem", "markerItem"}) {
                    itemJSONObject.getString(key);
                }
            }
        }
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Both tables are emptied, with no WHERE clause, before any row is added. This connection
        // is closed before the insert loop because addGroup and addItemWithStatus each open their
        // own.
        db.delete("group_table", null, null);
        db.delete("item_table", null, null);
        db.close();
        for (int i = 0; i < groupsJSONArray.length(); i++) {
            JSONObject groupJSONObject = groupsJSONArray.getJSONObject(i);
            // Each group gets a new row id and its items are linked to that id, so the nesting in
            // the backup alone decides which group an item belongs to.
            String groupId = WishlistDao.addGroup(context, groupJSONObject.getString("nameGroup"),
                    groupJSONObject.getString("dateGroup"));

            JSONArray itemsJSONArray = groupJSONObject.getJSONArray("items");
            for (int j = 0; j < itemsJSONArray.length(); j++) {
                JSONObject itemJSONObject = itemsJSONArray.getJSONObject(j);
                WishlistDao.addItemWithStatus(context, itemJSONObject.getString("nameItem"),
                        itemJSONObject.getString("priceItem"), groupId,
                        itemJSONObject.getString("crossedOutItem"),
                        itemJSONObject.getString("markerItem"));
            }
        }

        // Passes 0 to AppUtils.saveCurrentItem once the tables are rebuilt, since the groups now
        // have new ids and possibly a different count.
        AppUtils.saveCurrentItem(context, 0);

        // Always returns 1 when it completes; a parse or key failure shows up only as a
        // JSONException.
        return 1;
    }

}
