/*
 * Builds a list dialog whose rows each show an optional icon and a title in its own typeface and
 * size. addItem loads the icon and font once and appends an Item, and createMenu wraps the item
 * list in an adapter-backed AlertDialog. A tap dismisses the dialog and passes that row's action
 * tag to the listener. Rows appear in the order they were added, and the listener is read at tap
 * time, so it may be set before or after createMenu.
 */
package com.garrenix.effphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing rows of an optional icon and a text, each text in its own font asset and size.
 * A tap closes the dialog and hands the row's action tag to the listener.
 */
public class IconContextMenu {

    /**
     * menuId is the actionTag given to addItem, not the row position.
     */
    public interface IconContextMenuOnClickListener {
        void onClick(int menuId);
    }

    private static class Item {
        final String title;
        final Drawable icon;
        final Typeface typeface;
        final int textSize;
        final int actionTag;

        Item(String title, Drawable icon, Typeface typeface, int textSize, int actionTag) {
            this.title = title;
            this.icon = icon;
            this.typeface = typeface;
            this.textSize = textSize;
            this.actionTag = actionTag;
        }
    }

    private final Activity parentActivity;
    private final List<Item> items = new ArrayList<Item>();
    private IconContextMenuOnClickListener clickHandler;

    /**
     * The id argument is neither stored nor read.
     */
    public IconContextMenu(Activity parent, int id) {
        this.parentActivity = parent;
    }

    /**
     * iconRes -1 = no icon; font null = the default typeface, else an asset path; textSize in sp.
     */
    public void addItem(Resources res, String title, int iconRes, String font, int textSize, int actionTag) {
        // Only -1 means no icon. Any other value goes straight to getDrawable.
        Drawable icon = iconRes == -1 ? null : res.getDrawable(iconRes);
        // A non-null font is loaded from the activity's assets when the item is added, so each row
        // keeps its own Typeface.
        Typeface face = font == null ? Typeface.DEFAULT : Typeface.createFromAsset(parentActivity.getAssets(), font);
        items.add(new Item(title, icon, face, textSize, actionTag));
    }

    public void setOnClickListener(IconContextMenuOnClickListener listener) {
        clickHandler = listener;
    }

    public Dialog createMenu(String menuTitle) {
        return new AlertDialog.Builder(parentActivity)
                .setTitle(menuTitle)
                .setAdapter(new MenuAdapter(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // which is the tapped row's position, which is also its index in items
                        // because the adapter shows the list in order. With no listener set, a tap
                        // only closes the dialog.
                        if (clickHandler != null) clickHandler.onClick(items.get(which).actionTag);
                    }
                })
                .create();
    }

    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions, matching the list index used on tap.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built on every call and convertView is never reused.
            Item item = items.get(position);
            // 12 dp in pixels. At density 2.0 this is 24 px, used for the row padding and the icon
            // gap.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    parentActivity.getResources().getDisplayMetrics());
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            if (item.icon != null) {
                ImageView icon = new ImageView(parent.getContext());
                icon.setImageDrawable(item.icon);
                // The icon is a square four paddings wide, so 48 dp, or 96 px at density 2.0.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pad * 4, pad * 4);
                lp.rightMargin = pad;
                row.addView(icon, lp);
            }
            TextView text = new TextView(parent.getContext());
            text.setText(item.title);
            text.setTypeface(item.typeface);
            // textSize is taken in sp, so it scales with the user's font setting.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
            row.addView(text);
            return row;
        }
    }
}
