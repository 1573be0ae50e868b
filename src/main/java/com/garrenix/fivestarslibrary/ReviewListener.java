package com.garrenix.fivestarslibrary;

/**
 * Told of every rating the user confirms.
 */
public interface ReviewListener {
    void onReview(int stars);
}
