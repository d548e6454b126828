/*
 * Holds one item row as strings, with bought and color kept as "0" or "1" flags that the toggle
 * methods flip in memory. Changes reach the database only when the item is passed to
 * WishlistDao.updateItem.
 */
package ru.bp.wishlist.model;

public class Item {
    public String id;
    public String name;
    public String price;
    public String groupId;
    public String bought;
    public String color;

    public Item(String id, String name, String price, String groupId, String bought, String color) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.groupId = groupId;
        this.bought = bought;
        this.color = color;
    }

    public void toggleBought() {
        // Any value other than "1", including null, becomes "1".
        bought = "1".equals(bought) ? "0" : "1";
    }

    public void setName(String name) {
        this.name = name;
    }

    public void toggleColor() {
        color = "1".equals(color) ? "0" : "1";
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
