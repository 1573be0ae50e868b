/*
 * Holds an intent together with the title and icon used to show it as a choice.
 */
package com.garrenix.effphoto;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public Intent appIntent;
    public CharSequence title;
    public Drawable icon;
}
