/*
 * Callback that receives the PhotoFilter value that was chosen.
 */
package com.garrenix.effphoto.filters;

public interface FilterListener {




  void onFilterSelected(PhotoFilter photoFilter);
}
