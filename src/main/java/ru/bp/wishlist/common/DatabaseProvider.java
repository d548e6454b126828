package ru.bp.wishlist.common;

import ru.bp.wishlist.model.Settings;

/**
 * Интерфейс содержит функционал для работы с настройками приложения
 */
public interface DatabaseProvider {

    /**
     * Предоставление доступа к настройкам приложения
     *
     * @return настройки приложения
     */
    Settings getSettings();
}
