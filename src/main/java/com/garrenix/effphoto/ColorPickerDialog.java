package com.garrenix.effphoto;

import android.content.Context;

/**
 * The colour picker in the form PhotoStatusVK calls: the listener and key go to the constructor,
 * and the chosen colour comes back through colorChanged with the same key String.
 */
public class ColorPickerDialog extends com.garrenix.effphoto.pickcolor.ColorPickerDialog {

    public interface OnColorChangedListener {
        void colorChanged(String key, int color);
    }

    /** defaultColor: this picker has no reset to a default, so it is not used. */
    public ColorPickerDialog(Context context, final OnColorChangedListener listener, String key,
                             int initialColor, int defaultColor) {
        super(context, key, initialColor);
        setOnColorChangedListener(new com.garrenix.effphoto.pickcolor.ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(String k, int color) {
                listener.colorChanged(k, color);
            }
        }, key);
    }
}
