package com.garrenix.fivestarslibrary;

/**
 * Told of a rating at or below the upper bound; when set, it takes the place of the feedback mail.
 */
public interface NegativeReviewListener {
    void onNegativeReview(int stars);
}
