/*
 * Builds and runs a five-star rating prompt. The fluent setters fill fields that show() reads when
 * it builds the dialog, so they must be called before showAfter(). showAfter() keeps a launch
 * counter and a stop flag in a private preferences file. This object is the click listener for all
 * three dialog buttons, and routes each one to review(), later() or disable(). review() writes the
 * stop flag first, informs the review listener, and then compares the stars with upperBound to
 * choose the store page, the negative-review listener or a feedback mail.
 */
package com.garrenix.fivestarslibrary;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garrenix.effphoto.imageslider.AppConstant;

/**
 * The rate-the-app dialog. showAfter() counts the calls in the "apprater" preferences and shows
 * the dialog from the LAUNCHES_UNTIL_PROMPT-th call on. A rating above the upper bound opens the
 * app's store page (at once in force mode); one at or below it goes to the negative-review
 * listener, or without one to a feedback mail. "Later" starts the count again, "never" and a
 * given rating stop the prompts.
 */
public class FiveStarsDialog implements DialogInterface.OnClickListener {

    /**
     * All prompt state lives in this one private preferences file, so later() and disable() change
     * the same counter and flag that showAfter() reads.
     */
    private static final String SP_NAME = "apprater";
    private static final String SP_LAUNCH_COUNT = "launch_count";
    private static final String SP_DONT_SHOW = "dontshowagain";
    /**
     * With 3, the first and second calls only count. The third call and every call after it show
     * the dialog, until the stop flag is set or later() resets the count.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    private final Context context;
    private final String supportEmail;
    private String rateText;
    private int starColor;
    /**
     * Tracks whether setStarColor() ran, because any int, 0 included, is a valid color and so
     * cannot mark "unset".
     */
    private boolean starColorSet = false;
    private boolean forceMode = false;
    /**
     * Only ratings strictly above this count as good. With the default 3, four and five stars go
     * to the store, and one to three stars take the negative path.
     */
    private int upperBound = 3;
    private NegativeReviewListener negativeReviewListener;
    private ReviewListener reviewListener;
    private String positiveButtonText;
    private String negativeButtonText;
    private String neverButtonText;

    /**
     * Assigned in show() before the dialog becomes visible, which is the earliest a user rating
     * change can arrive for the force-mode listener to dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * Read by onClick() to get the chosen stars when the positive button is pressed.
     */
    private RatingBar ratingBar;

    public FiveStarsDialog(Context context, String supportEmail) {
        this.context = context;
        this.supportEmail = supportEmail;
    }

    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setStarColor(int color) {
        this.starColor = color;
        this.starColorSet = true;
        return this;
    }

    public FiveStarsDialog setForceMode(boolean forceMode) {
        this.forceMode = forceMode;
        return this;
    }

    public FiveStarsDialog setUpperBound(int bound) {
        this.upperBound = bound;
        return this;
    }

    public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener listener) {
        this.negativeReviewListener = listener;
        return this;
    }

    public FiveStarsDialog setReviewListener(ReviewListener listener) {
        this.reviewListener = listener;
        return this;
    }

    public FiveStarsDialog setPositiveButtonText(String text) {
        this.positiveButtonText = text;
        return this;
    }

    public FiveStarsDialog setNegativeButtonText(String text) {
        this.negativeButtonText = text;
        return this;
    }

    public FiveStarsDialog setNeverButtonText(String text) {
        this.neverButtonText = text;
        return this;
    }

    /**
     * Stores the first-launch time once, whatever the flag says, and then counts this call unless
     * prompts are stopped. The editor is committed on both paths, so the first-launch time is
     * saved even when prompts are off. Example: a stored count of 2 becomes 3, is saved, and 3 >=
     * 3 shows the dialog.
     */
    public void showAfter() {
        SharedPreferences sp = prefs();
        SharedPreferences.Editor editor = sp.edit();
        if (!sp.contains(AppConstant.first_launch)) {
            editor.putLong(AppConstant.first_launch, System.currentTimeMillis());
        }
        if (sp.getBoolean(SP_DONT_SHOW, false)) {
            editor.commit();
            return;
        }
        // A missing count reads as 0, so the first call stores 1.
        int count = sp.getInt(SP_LAUNCH_COUNT, 0) + 1;
        editor.putInt(SP_LAUNCH_COUNT, count);
        editor.commit();
        if (count >= LAUNCHES_UNTIL_PROMPT) show();
    }

    private void show() {
        // 16 dp converted to pixels for the current screen density. It is used for the left, top
        // and right padding only.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(pad, pad, pad, 0);
        TextView text = new TextView(context);
        text.setText(rateText);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        layout.addView(text);
        ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        // A step of 1 keeps ratings whole, so the (int) casts on the rating drop no fraction.
        ratingBar.setStepSize(1);
        // Without a set color, the rating bar keeps its theme tint.
        if (starColorSet) ratingBar.setProgressTintList(ColorStateList.valueOf(starColor));
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // Force mode: a good rating goes to the store without waiting for OK.
                if (forceMode && (int) rating > upperBound) {
                    // The dialog is dismissed before review() runs. review() also sets the stop
                    // flag, so the prompt does not come back.
                    alertDialog.dismiss();
                    review((int) rating);
                }
            }
        });
        layout.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // This object handles all three buttons, and onClick() tells them apart by the which code.
        alertDialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(positiveButtonText, this)
                .setNegativeButton(negativeButtonText, this)
                .setNeutralButton(neverButtonText, this)
                .create();
        alertDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // A rating of zero means OK was pressed without choosing stars. That is handled like
            // "later": the count restarts and prompts are not stopped.
            int stars = (int) ratingBar.getRating();
            if (stars == 0) later();
            else review(stars);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            later();
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            // The neutral button is the "never" choice.
            disable();
        }
    }

    private void review(int stars) {
        // The stop flag is committed before the listeners or activities run, so any confirmed
        // rating, good or bad, ends the prompts.
        disable();
        if (reviewListener != null) reviewListener.onReview(stars);
        // Example with upperBound 3: 4 stars opens the store, while 3 stars goes to the negative
        // listener, or to a mail when no listener is set.
        if (stars > upperBound) {
            openMarket();
        } else if (negativeReviewListener != null) {
            negativeReviewListener.onNegativeReview(stars);
        } else {
            sendEmail();
        }
    }

    private void openMarket() {
        String pkg = context.getPackageName();
        // Tries the store app's own scheme first. If no activity handles it, falls back to the
        // store's web page for the same package.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    private void sendEmail() {
        // The subject is the app's label followed by its package name in parentheses, so the
        // feedback names the app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                context.getApplicationInfo().loadLabel(context.getPackageManager()) + " (" + context.getPackageName() + ")");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no mail app: nothing to hand the feedback to
        }
    }

    private void later() {
        // Only the count is reset; the first-launch time and the stop flag stay. The dialog
        // therefore appears again after LAUNCHES_UNTIL_PROMPT more calls.
        prefs().edit().putInt(SP_LAUNCH_COUNT, 0).commit();
    }

    private void disable() {
        prefs().edit().putBoolean(SP_DONT_SHOW, true).commit();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
