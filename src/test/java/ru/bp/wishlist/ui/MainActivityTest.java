package ru.bp.wishlist.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.bp.wishlist.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartMakesOneList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(1, activity.groups.size());
        assertEquals(activity.getString(R.string.app_name), activity.groups.get(0).name);
        assertEquals("1/1", ((TextView) activity.findViewById(R.id.textViewPage)).getText().toString());
    }
}
