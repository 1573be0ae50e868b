/*
 * Callback that receives the clicked item's drawable resource id and the adapter's type code.
 */
package com.garrenix.effphoto.filters;

public interface RecyclListener {
    void onRecyclSelected(int drawable,int type);
}
