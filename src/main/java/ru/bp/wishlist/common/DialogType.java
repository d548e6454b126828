package ru.bp.wishlist.common;

/**
 * Kinds of dialog that the screens open with their openDialog and showDialog methods. NONE only
 * closes the open dialog.
 */
public class DialogType {
    public static final int NONE = 0;
    public static final int CREATE_ITEM = 1;
    public static final int ACTIONS = 2;
    public static final int REMOVE_ITEM = 3;
    public static final int EDIT_ITEM = 4;
    public static final int CHANGE_LIST = 5;
    public static final int GROUP_ACTIONS = 6;
    public static final int DELETE_GROUP = 7;
    public static final int COPY_GROUP = 8;
    public static final int CREATE_LIST = 9;
    public static final int SAVED_SUCCESS = 10;
    public static final int SELECT_FILE = 11;
    public static final int FILES_NOT_FOUND = 12;
    public static final int ENABLE_PERMISSIONS = 13;
}
