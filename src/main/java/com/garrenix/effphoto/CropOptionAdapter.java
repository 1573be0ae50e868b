package com.garrenix.effphoto;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List rows for the crop-app chooser: each row shows the app's icon and its title, in list order.
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {

    public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
        super(context, android.R.layout.select_dialog_item, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        CropOption item = getItem(position);
        row.setText(item.title);
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        return row;
    }
}
