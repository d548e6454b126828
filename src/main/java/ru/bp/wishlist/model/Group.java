/*
 * Holds one group row: its id as text, its name, and a GroupDate parsed from the stored date
 * column.
 */
package ru.bp.wishlist.model;

public class Group {

    public String id;
    public String name;
    public GroupDate date;

    public Group(String id, String name, GroupDate date) {
        this.id = id;
        this.name = name;
        this.date = date;
    }

    public void setName(String name) {
        this.name = name;
    }
}
