package ru.bp.wishlist.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database and creates its two tables. price, bought and color are text, so the
 * strings that the model keeps come back exactly as they were written.
 */
public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        super(context, "wishlist.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table group_table (id_group integer primary key autoincrement, "
                + "name_group text, date_group text)");
        db.execSQL("create table item_table (id_item integer primary key autoincrement, "
                + "name_item text, price text, bought text, color text, id_group_ integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
