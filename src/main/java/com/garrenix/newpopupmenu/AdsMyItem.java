package com.garrenix.newpopupmenu;

/**
 * One app of the "our apps" carousel: its id, name, icon and description.
 */
public class AdsMyItem {
    private final int itemId;
    private final String title;
    private final int icon;
    private final String desc;

    public AdsMyItem(int itemId, String title, int icon, String desc) {
        this.itemId = itemId;
        this.title = title;
        this.icon = icon;
        this.desc = desc;
    }

    public int getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getDesc() {
        return desc;
    }
}
