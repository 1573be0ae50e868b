/*
 * Builds a drop-down list view by hand each time show() runs, from the items added so far and an
 * optional header. add() resolves the title string at once and returns the item, so an icon can be
 * chained onto it. Each row's click forwards its MenuItem to the listener. The window is kept in a
 * field so that dismiss() can close it.
 */
package com.garrenix.newpopupmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of icon + title rows under a header, anchored to a view. A tap on a row hands the
 * item to {@link OnItemSelectedListener#onItemSelected}; the listener dismisses the menu itself.
 */
public class PopupMenu {

    public interface OnItemSelectedListener {
        void onItemSelected(MenuItem item);

        /**
         * Not called by this class.
         */
        boolean onContextItemSelected(MenuItem item);
    }

    private final Context mContext;
    private final List<MenuItem> mItems = new ArrayList<MenuItem>();
    private String mHeaderTitle;
    private OnItemSelectedListener mListener;
    private PopupWindow mWindow;

    public PopupMenu(Context context) {
        mContext = context;
    }

    public void setHeaderTitle(String title) {
        mHeaderTitle = title;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public MenuItem add(int itemId, int titleRes) {
        // Items keep the order they were added in, and ids are not checked for duplicates. Rows
        // show in this order below the header.
        MenuItem item = new MenuItem(itemId, mContext.getString(titleRes));
        mItems.add(item);
        return item;
    }

    public void show(View anchor) {
        LinearLayout list = new LinearLayout(mContext);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        // 8 dp in pixels. The header and the rows use twice this value for their horizontal
        // padding.
        int pad = dp(8);

        // With no header title set, the list starts directly with the first row.
        if (mHeaderTitle != null) {
            TextView header = new TextView(mContext);
            header.setText(mHeaderTitle);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setTextColor(Color.WHITE);
            header.setBackgroundColor(Color.DKGRAY);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            header.setPadding(pad * 2, pad, pad * 2, pad);
            list.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        for (final MenuItem item : mItems) {
            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad * 2, pad, pad * 2, pad);
            // Rows without an icon show only the title, starting at the left padding.
            if (item.icon != null) {
                ImageView icon = new ImageView(mContext);
                icon.setImageDrawable(item.icon);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(32), dp(32));
                lp.rightMargin = pad;
                row.addView(icon, lp);
            }
            TextView title = new TextView(mContext);
            title.setText(item.title);
            title.setTextColor(Color.BLACK);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.addView(title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, a tap does nothing.
                    if (mListener != null) mListener.onItemSelected(item);
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Passing true makes the window focusable, so it takes touches and the back key. With a
        // background drawable set and outside touches enabled, a tap outside the window closes it.
        mWindow = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mWindow.setOutsideTouchable(true);
        mWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        // Before any show(), or once the window is closed, this does nothing.
        if (mWindow != null && mWindow.isShowing()) mWindow.dismiss();
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                mContext.getResources().getDisplayMetrics());
    }
}
