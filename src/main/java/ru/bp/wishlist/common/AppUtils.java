package ru.bp.wishlist.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

/**
 * Общий инструментарий разных классов
 */
public class AppUtils {
    /**
     * Выводится всплывающее сообщение
     *
     * @param context Контекст приложения
     * @param msg Сообщение для отображения
     */
    public static void showToast(Context context, String msg) {
        Toast t = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        t.show();
    }

    /**
     * Сохранение текущей позиции списка
     *
     * @param context Контекст приложения
     * @param position текущая позиция списка
     */
    public static void saveCurrentItem(Context context, int position){
        // commit() writes synchronously, so the position is already stored when the next activity
        // reads it in its lifecycle callbacks.
        SharedPreferences.Editor editor = context.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE).edit();
        editor.putInt("currentItem", position);
        editor.commit();
    }

    /**
     * Получение текущей позиции списка
     *
     * @param context Контекст приложения
     * @return текущая позиция списка
     */
    public static int getCurrentItem(Context context){
        SharedPreferences prefs = context.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE);
        // When nothing has been saved yet, position 0, the first list, is returned.
        return prefs.getInt("currentItem", 0);
    }

    /**
     * Получение абсолютного пути к файлу списка желаний
     * @param fileName имя файла без расширения
     * @return файл списка желаний
     */
    public static File getWishlistFile(String fileName) {
        // mkdir() creates only the last directory level. For the name "abc" the result is
        // Downloads/abc.wishlist.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!folder.exists()) {
            folder.mkdir();
        }
        return new File(folder, fileName + ".wishlist");
    }

    /**
     * Получение описание версии сборки
     *
     * @return Описание версии сборки
     */
    public static String getVersion() {
        return "2.18";
    }
}
