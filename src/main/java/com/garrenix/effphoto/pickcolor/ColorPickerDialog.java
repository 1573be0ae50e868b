/*
 * Builds its whole layout in code and keeps the colour as HSV in mHsv plus a separate mAlpha. The
 * sliders and the hex field write into that state, and updateViews pushes it back out to every
 * control and to the new-colour panel. mUpdating is raised during that push so the listeners fired
 * by setProgress and setText do not feed the values back in. The key can be replaced later through
 * setOnColorChangedListener, and the listener hears nothing unless OK is pressed.
 */
package com.garrenix.effphoto.pickcolor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrenix.R;

/**
 * A colour picker dialog: hue, saturation and brightness sliders, an optional alpha slider and an
 * optional hex field, with the old and the new colour side by side. OK hands the new colour to
 * the listener with the same key String it was given.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void onColorChanged(String key, int color);
    }

    /**
     * Hue in degrees 0 to 360; saturation and value 0 to 1, as Color.colorToHSV fills them.
     */
    private final float[] mHsv = new float[3];
    /**
     * Kept even while the alpha slider is hidden; getColor ignores it then.
     */
    private int mAlpha;
    private boolean mAlphaVisible = false;
    private boolean mUpdating = false;
    private String mKey;
    private OnColorChangedListener mListener;

    private final ColorPickerPanelView mNewPanel;
    private final SeekBar mHue, mSat, mVal, mAlphaBar;
    private final TextView mAlphaLabel;
    private final EditText mHex;

    public ColorPickerDialog(Context context, String key, int initialColor) {
        super(context);
        mKey = key;
        // The initial alpha is kept, but getColor reports opaque until setAlphaSliderVisible(true)
        // is called.
        Color.colorToHSV(initialColor, mHsv);
        mAlpha = Color.alpha(initialColor);

        int pad = dp(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout panels = new LinearLayout(context);
        panels.setOrientation(LinearLayout.HORIZONTAL);
        // The old panel shows the initial colour and is never updated afterwards.
        ColorPickerPanelView oldPanel = new ColorPickerPanelView(context);
        oldPanel.setColor(initialColor);
        mNewPanel = new ColorPickerPanelView(context);
        // Zero width with weight 1 gives both panels equal shares on either side of the arrow.
        panels.addView(oldPanel, new LinearLayout.LayoutParams(0, dp(context, 40), 1));
        TextView arrow = new TextView(context);
        arrow.setText("\u2192");
        arrow.setPadding(pad / 2, 0, pad / 2, 0);
        panels.addView(arrow);
        panels.addView(mNewPanel, new LinearLayout.LayoutParams(0, dp(context, 40), 1));
        root.addView(panels);

        mHex = new EditText(context);
        mHex.setSingleLine(true);
        // Nine characters fit "#AARRGGBB".
        mHex.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        mHex.setVisibility(View.GONE);
        mHex.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (mUpdating) return;
                int color;
                try {
                    // parseColor throws for partial input such as "#FF0", so typing passes through
                    // invalid states silently until the text forms a full colour.
                    color = Color.parseColor(s.toString());
                } catch (IllegalArgumentException e) {
                    return; // not a whole colour yet
                }
                Color.colorToHSV(color, mHsv);
                // With alpha hidden, any alpha in the typed text is dropped and mAlpha is left
                // unchanged.
                if (mAlphaVisible) mAlpha = Color.alpha(color);
                // false leaves the hex text alone, so the text being typed is not reformatted
                // under the cursor.
                updateViews(false);
            }
        });
        root.addView(mHex);

        // Hue is stepped in whole degrees and saturation and brightness in whole percent, so
        // slider values are rounded forms of mHsv.
        mHue = addSlider(context, root, R.string.colorpickerdialog_hue, 360);
        mSat = addSlider(context, root, R.string.colorpickerdialog_saturation, 100);
        mVal = addSlider(context, root, R.string.colorpickerdialog_brightness, 100);
        mAlphaLabel = label(context, R.string.colorpickerdialog_alpha);
        mAlphaLabel.setVisibility(View.GONE);
        root.addView(mAlphaLabel);
        mAlphaBar = new SeekBar(context);
        mAlphaBar.setMax(255);
        mAlphaBar.setVisibility(View.GONE);
        // The alpha bar shares the listener; onProgressChanged tells bars apart by identity, and
        // alpha is the fall-through case.
        mAlphaBar.setOnSeekBarChangeListener(this);
        root.addView(mAlphaBar);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(root);
        setView(scroll);
        setTitle(R.string.colorpickerdialog_title);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends whatever key is current at click time, with the opaque or alpha colour
                // from getColor.
                if (mListener != null) mListener.onColorChanged(mKey, getColor());
            }
        });
        // A null listener makes Cancel only dismiss the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
        // First sync of the sliders, the panel and the hex text from the initial colour.
        updateViews(true);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener, String key) {
        mListener = listener;
        mKey = key;
    }

    public void setAlphaSliderVisible(boolean visible) {
        mAlphaVisible = visible;
        mAlphaLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        mAlphaBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The hex text is rewritten so it switches between 6 and 8 digits.
        updateViews(true);
    }

    public void setHexValueEnabled(boolean enabled) {
        mHex.setVisibility(enabled ? View.VISIBLE : View.GONE);
        updateViews(true);
    }

    /** The chosen colour; opaque while the alpha slider is hidden. */
    private int getColor() {
        return Color.HSVToColor(mAlphaVisible ? mAlpha : 0xFF, mHsv);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mUpdating) return;
        // Example: the saturation bar at 45 sets mHsv[1] to 0.45.
        if (seekBar == mHue) mHsv[0] = progress;
        else if (seekBar == mSat) mHsv[1] = progress / 100f;
        else if (seekBar == mVal) mHsv[2] = progress / 100f;
        else mAlpha = progress;
        // true makes the hex text follow the slider.
        updateViews(true);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void updateViews(boolean hex) {
        // setProgress and setText call their listeners synchronously, so the flag must be set
        // before them and cleared only after.
        mUpdating = true;
        mHue.setProgress(Math.round(mHsv[0]));
        mSat.setProgress(Math.round(mHsv[1] * 100));
        mVal.setProgress(Math.round(mHsv[2] * 100));
        mAlphaBar.setProgress(mAlpha);
        int color = getColor();
        mNewPanel.setColor(color);
        if (hex) {
            // Example: 0x80FF0000 shows as "#80FF0000" with alpha visible and as "#FF0000"
            // without, the mask dropping the alpha byte.
            mHex.setText(mAlphaVisible ? String.format("#%08X", color) : String.format("#%06X", color & 0xFFFFFF));
        }
        mUpdating = false;
    }

    private SeekBar addSlider(Context context, LinearLayout root, int labelRes, int max) {
        root.addView(label(context, labelRes));
        SeekBar bar = new SeekBar(context);
        bar.setMax(max);
        bar.setOnSeekBarChangeListener(this);
        root.addView(bar);
        return bar;
    }

    private static TextView label(Context context, int res) {
        TextView t = new TextView(context);
        t.setText(res);
        t.setPadding(0, dp(context, 8), 0, 0);
        return t;
    }

    /**
     * The result is truncated to whole pixels; 16 dp at density 2.625 gives 42.
     */
    private static int dp(Context context, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                context.getResources().getDisplayMetrics());
    }
}
