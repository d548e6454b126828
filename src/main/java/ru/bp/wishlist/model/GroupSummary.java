/*
 * Pairs a group with its item count, kept as text such as "3".
 */
package ru.bp.wishlist.model;

public class GroupSummary {

    public Group group;
    public String itemCount;

    public GroupSummary(Group group, String itemCount) {
        this.group = group;
        this.itemCount = itemCount;
    }
}
