package ru.bp.wishlist.common;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Класс реализует интерфейс {@link android.support.v4.view.ViewPager.PageTransformer}
 * и отвечает за отображение анимации переключения страниц списков желаний
 * в формате "Вверх и вниз"
 */
public class StackPageTransformer implements ViewPager.PageTransformer {
    /**
     * Анимация переключения между страницами. Отображается страница списка желаний
     *
     * @param page страница списка желаний
     * @param position 1.0 означает полностью перешли на правую страницу, а 0.0 полностью
     *                 на левой, - значения от 0.0 до -1.0 это значит мы перешли на левую страницу.
     */
    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();

        // Positions outside -1..1 are pages that are off screen and are hidden. NaN also fails the
        // second test, so it is hidden too.
        if (position < -1 || !(position <= 1)) {
            page.setAlpha(0);
        } else {
            // Pages hidden earlier with alpha 0 get alpha 1 again at the end of this branch, so a
            // page coming back on screen becomes visible.
            float MIN_SCALE = 0.85f;
            // The scale factor stays between 0.85 and 1. Position 0 gives 1, an untouched page.
            // Any distance of 0.15 or more gives 0.85.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float verticalMargin = (1 - scaleFactor) * pageHeight / 2;
            float horizontalMargin = (1 - scaleFactor) * pageWidth / 2;

            // For a 1000x1600 page at ±0.5, verticalMargin is 120 and horizontalMargin is 75.
            // Negative positions get translation -165/-165 and rotation 7.5. Positive
            // positions get translation 165/0 and rotation -7.5.
            if (position < 0) {
                // отображаем анимацию переключения вправо
                page.setTranslationX(horizontalMargin - verticalMargin * 2);
                page.setTranslationY(horizontalMargin - verticalMargin * 2);
                page.setRotation((horizontalMargin - verticalMargin / 2) / 2);
            } else {
                // отображаем анимиацию переключения влево
                page.setTranslationX(-horizontalMargin + verticalMargin * 2);
                page.setTranslationY(0);
                page.setRotation((-horizontalMargin + verticalMargin / 2) / 2);
            }

            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);

            // минимальная прозрачность равна 1, поэтому страница всегда остаётся непрозрачной
            page.setAlpha(1 + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - 1));
        }
    }
}
