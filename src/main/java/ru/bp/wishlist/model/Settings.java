/*
 * Loads and saves display and ordering preferences in the private SharedPreferences file
 * "MY_PREFS". The constructor loads at once, filling the public fields. save writes all nine
 * values but leaves the fields unchanged, so load must be called again for this object to see
 * them. Both methods read the default currency from the same string resource.
 */
package ru.bp.wishlist.model;

import android.content.Context;
import android.content.SharedPreferences;

import ru.bp.wishlist.R;

public class Settings {

    /**
     * Used both to open the preferences file and to read the default currency string. It is held
     * for the object's whole lifetime.
     */
    Context context;

    public String currency;
    public boolean showDate;
    public boolean showItemNumber;
    public boolean showPrice;
    public boolean showLongNames;
    public boolean itemsAddToUp;
    public boolean crossedOutItemsMoveToDown;
    public boolean recoveredItemsMoveToUp;
    public boolean notCountPriceOfCrossedOutItem;

    public Settings(Context context) {
        this.context = context;
        load();
    }

    public void load() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE);
        // When a key has never been saved, the currency falls back to the default_currency
        // resource. The four display flags then default to true and the four ordering and price
        // flags to false.
        currency = sharedPreferences.getString("currency", context.getString(R.string.default_currency));
        showDate = sharedPreferences.getBoolean("showDate", true);
        showItemNumber = sharedPreferences.getBoolean("showItemNumber", true);
        showPrice = sharedPreferences.getBoolean("showPrice", true);
        showLongNames = sharedPreferences.getBoolean("showLongNames", true);
        itemsAddToUp = sharedPreferences.getBoolean("itemsAddToUp", false);
        crossedOutItemsMoveToDown = sharedPreferences.getBoolean("crossedOutItemsMoveToDown", false);
        recoveredItemsMoveToUp = sharedPreferences.getBoolean("recoveredItemsMoveToUp", false);
        notCountPriceOfCrossedOutItem = sharedPreferences.getBoolean("notCountPriceOfCrossedOutItem", false);
    }

    public void save(String currency, boolean showDate, boolean showItemNumber, boolean showPrice, boolean showLongNames,
                     boolean itemsAddToUp, boolean crossedOutItemsMoveToDown,
                     boolean recoveredItemsMoveToUp, boolean notCountPriceOfCrossedOutItem) {

        SharedPreferences.Editor sharedPreferencesEditor = context.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE).edit();
        // An empty currency is stored as the resource default, so clearing the field restores the
        // default instead of saving blank text.
        if("".equals(currency)){
            sharedPreferencesEditor.putString("currency", context.getString(R.string.default_currency));
        } else {
            sharedPreferencesEditor.putString("currency", currency);
        }
        sharedPreferencesEditor.putBoolean("showDate", showDate);
        sharedPreferencesEditor.putBoolean("showItemNumber", showItemNumber);
        sharedPreferencesEditor.putBoolean("showPrice", showPrice);
        sharedPreferencesEditor.putBoolean("showLongNames", showLongNames);
        sharedPreferencesEditor.putBoolean("itemsAddToUp", itemsAddToUp);
        sharedPreferencesEditor.putBoolean("crossedOutItemsMoveToDown", crossedOutItemsMoveToDown);
        sharedPreferencesEditor.putBoolean("recoveredItemsMoveToUp", recoveredItemsMoveToUp);
        sharedPreferencesEditor.putBoolean("notCountPriceOfCrossedOutItem", notCountPriceOfCrossedOutItem);
        // commit writes to storage before returning, unlike apply.
        sharedPreferencesEditor.commit();

    }
}
