package com.garrenix.newpopupmenu;

import android.graphics.drawable.Drawable;

/**
 * One row of a {@link PopupMenu}: the id given to add, its title and its icon.
 */
public class MenuItem {
    private final int itemId;
    final String title;
    Drawable icon;

    MenuItem(int itemId, String title) {
        this.itemId = itemId;
        this.title = title;
    }

    public MenuItem setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public int getItemId() {
        return itemId;
    }
}
