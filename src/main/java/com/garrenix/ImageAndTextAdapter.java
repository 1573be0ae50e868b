package com.garrenix;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the category list: row i shows items[i] with the drawable at index i of icons.
 */
public class ImageAndTextAdapter extends ArrayAdapter<String> {

    private final LayoutInflater inflater;
    private final int layout;
    private final TypedArray icons;

    public ImageAndTextAdapter(Context context, int layout, String[] items, TypedArray icons) {
        super(context, layout, items);
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        ((TextView) row.findViewById(R.id.option_text1)).setText(getItem(position));
        ((ImageView) row.findViewById(R.id.option_icon1)).setImageResource(icons.getResourceId(position, 0));
        return row;
    }
}
