package ru.bp.wishlist.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import ru.bp.wishlist.R;
import ru.bp.wishlist.common.AppUtils;
import ru.bp.wishlist.common.DatabaseProvider;
import ru.bp.wishlist.common.DialogType;
import ru.bp.wishlist.common.StackPageTransformer;
import ru.bp.wishlist.database.WishlistDao;
import ru.bp.wishlist.model.Group;
import ru.bp.wishlist.model.Settings;
import ru.bp.wishlist.ui.items.ItemListFragment;

/**
 * Активити {@link AppCompatActivity} главное активити приложения, отображаются действия самих
 * списков
 * - горизонтальное перелистывание списков желаний в стиле {@link StackPageTransformer}
 * - Данные списков желаний
 * - Переход к окну {@link GroupActivity}
 * - Переход к окну {@link SettingActivity}
 */
public class MainActivity extends AppCompatActivity implements DatabaseProvider {

    /*
     * Кнока настроек приложения
     */
    private ImageView settingsButton;
    /*
     * Кнока добавления списков желаний
     */
    private ImageView plusButton;

    /*
     * Индикатор текущего списка отображаемый в нижней части окна
     * вне окна которого по нажатию можно вернуться к списку желаний
     */
    private TextView pageIndicator;
    /*
     * Дата последнего нажатия в onBackPressed
     */
    long lastPressBackTime;

    private FirebaseAnalytics mFirebaseAnalytics;
    /*
     * Система настроек приложения
     */
    Settings settings;

    /*
     * Все списки желаний
     */
    public ArrayList<Group> groups;

    /*
     * Контрул просмотра страниц списков желаний
     */
    ViewPager pager;

    /*
     * Адаптер просмотра страниц списков желаний
     */
    PagerAdapter pagerAdapter;

    /**
     * Фрагмент текущей страницы
     */
    ItemListFragment currentFragment;

    /*
     * Показать страницу
     *
     * @param position номер страницы
     */
    private void showPage(final int position) {
        // A saved index is passed straight to the pager. The pager itself limits values to its
        // page range.
        pager.setCurrentItem(position);
    }

    /**
     * Адаптер страниц списков желаний
     */
    private class GroupPagerAdapter extends FragmentStatePagerAdapter {
        /*
         * Конструктор адаптера
         *
         * @param fm Хранилище фрагментов
         */
        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /*
         * Возвращает количество списков желаний
         *
         * @return возвращает число
         */
        @Override
        public int getCount() {
            // The count reads the groups field, so replacing that field in onResume changes the
            // count after notifyDataSetChanged().
            return groups.size();
        }

        /*
         * Возвращается фрагмент
         */
        @Override
        public Fragment getItem(int position) {
            // Each page gets a new fragment that knows only its position.
            return ItemListFragment.newInstance(position);
        }

        /*
         * Запоминает переданный фрагмент как текущий
         */
        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            // This keeps currentFragment pointing at the page the pager reports here. The plus
            // button sends its action to that fragment.
            if (currentFragment != object) {
                currentFragment = (ItemListFragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

    }


    /*
     * Возвращение к системе настроек приложения
     *
     * @return настройки приложения
     */
    @Override
    public Settings getSettings() {
        return settings;
    }

    Dialog dialog;

    /*
     * Закрывает открытое диалоговое окно
     */
    public void openDialog(int type) {
        // This only closes an open dialog. No type creates a dialog in this activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (type == DialogType.NONE) {

        }
    }


    /*
     * Приложение закрывается только при повторном нажатии кнопки назад
     * в течение 3,5 секунд
     */
    @Override
    public void onBackPressed() {
        // lastPressBackTime starts at 0, so the first press always only records the time and shows
        // the hint. Only a second press within 3500 ms closes the activity.
        if ((System.currentTimeMillis() - lastPressBackTime) < 3500) {
            finish();
        } else {
            lastPressBackTime = System.currentTimeMillis();
            AppUtils.showToast(getApplicationContext(), getString(R.string.press_again_for_exit));
        }
    }

    /*
     * Жизненный цикл Андроид Активити с учетом внедрения FirebaseAnalytics
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString("nameActivity", this.getClass().getSimpleName());
        mFirebaseAnalytics.logEvent("openActivity", bundle);

        settings = new Settings(getApplicationContext());
        // Groups must be loaded before the adapter is set, because getCount() reads them.
        groups = WishlistDao.getGroups(getApplicationContext());

        pager = findViewById(R.id.pager);
        pager.setPageTransformer(false, new StackPageTransformer());

        pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        showPage(AppUtils.getCurrentItem(getApplicationContext()));

        pageIndicator = findViewById(R.id.textViewPage);
        // The indicator is 1-based: index 2 of 5 lists shows "3/5".
        pageIndicator.setText(String.valueOf(pager.getCurrentItem() + 1) + "/" + String.valueOf(pagerAdapter.getCount()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                pageIndicator.setText(String.valueOf(i + 1) + "/" + String.valueOf(pagerAdapter.getCount()));

                pagerAdapter.getItemPosition(null);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        settingsButton = findViewById(R.id.imageViewButtonSetting);
        plusButton = findViewById(R.id.imageViewButtonPlus);

        /*
         * Обраблтка рамзличных нажатий, как возрат к списку желани при нажатии
         * внизу акивити, так и о странице настроек по нажатии кнопки шестеренки
         */
        View.OnClickListener universalListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (v.getId() == R.id.textViewPage) {
                    intent = new Intent(getApplicationContext(), GroupActivity.class);
                }
                else if (v.getId() == R.id.imageViewButtonPlus) {
                    // The plus button acts inside the current page and returns before any activity
                    // is started.
                    currentFragment.showDialog(DialogType.CREATE_ITEM);
                    return;
                }
                else if (v.getId() == R.id.imageViewButtonSetting) {
                    intent = new Intent(getApplicationContext(), SettingActivity.class);
                } else {
                    return;
                }
                // Both screens open without a transition animation.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }

        };

        /*
         * Вешаем слушатель
         */
        settingsButton.setOnClickListener(universalListener);
        plusButton.setOnClickListener(universalListener);
        pageIndicator.setOnClickListener(universalListener);
    }


    /*
     * Закрывается диалоговое окно и сохраняется текущая страница
     */
    @Override
    public void onPause() {
        super.onPause();
        openDialog(DialogType.NONE);
        // The visible page is saved here so GroupActivity can show it as the current list.
        AppUtils.saveCurrentItem(getApplicationContext(), pager.getCurrentItem());
    }


    /*
     * обновление данных
     */
    @Override
    public void onResume() {
        super.onResume();

        // Settings and groups are reloaded because GroupActivity and SettingActivity may have
        // changed them.
        settings.load();

        groups = WishlistDao.getGroups(getApplicationContext());
        pagerAdapter.notifyDataSetChanged();
        showPage(AppUtils.getCurrentItem(getApplicationContext()));
        // When the current fragment shows a different list than the saved index, the adapter is
        // replaced so the pages are rebuilt for the new data.
        if(currentFragment != null &&
                !currentFragment.wishList.id.equals(groups.get(AppUtils.getCurrentItem(getApplicationContext())).id)) {
            pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            // A new adapter starts the pager on its first page, so the saved one is shown again.
            showPage(AppUtils.getCurrentItem(getApplicationContext()));
        }
        // The indicator is refreshed after the reload, because the number of lists may have
        // changed.
        pageIndicator.setText(String.valueOf(pager.getCurrentItem() + 1)
                + "/" + String.valueOf(pagerAdapter.getCount()));
    }

}
