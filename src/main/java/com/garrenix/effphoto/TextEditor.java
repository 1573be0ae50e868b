/*
 * Shows a preview of a text string drawn over a photo. It lets the user adjust the text, border
 * and shadow colours, the border width, and the shadow blur and offset. Intent extras supply the
 * text, font name, font size, image path and a layout flag. Each seek bar or colour change updates
 * a field, re-renders the preview through drawTextToBitmap, and saves the value to the default
 * SharedPreferences. onCreate must run before any callback, because the callbacks use the static
 * views and prefs it assigns. The nested Util class holds a 16-bit pixel channel swap and a
 * numbered PNG writer.
 */
package com.garrenix.effphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrenix.R;
import com.garrenix.effphoto.pickcolor.ColorPickerDialog;
import com.garrenix.effphoto.pickcolor.ColorPickerPanelView;
import com.garrenix.effphoto.utils.FontProvider;
import com.garrenix.util.LocaleHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ShortBuffer;

public class TextEditor extends Activity implements TextView.OnEditorActionListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, ColorPickerDialog.OnColorChangedListener {

    /**
     * Passes the base context through LocaleHelper.onAttach, so resources loaded later come from
     * whatever context it returns.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    //Variables Definition
    static final String KEY_STATUS = "status";
    static final String KEY_BORDER = "border";
    static final String KEY_SHADOW = "shadow";
    static final String KEY_TEXT = "text";
    /**
     * These views, seek-bar values and the prefs handle are static, so every instance of the
     * activity shares them and they hold whatever the latest onCreate assigned.
     */
    private static ImageView img;
    private static Button saveButton;
    static final String KEY_PHFLAG = "phflag";
    private int textColor= Color.BLACK;
    private int borderColor= Color.BLACK;
    private int shadowColor= Color.GRAY;
    private int imgWidth;
    private ColorPickerDialog mDialog;
    private static int borderSize,shadowSize,shadowH,shadowV;
    private Bitmap photo;
    private static ColorPickerPanelView colorText,colorBorder,colorShadow;
    private static SeekBar  borderSBar,shadowSBar,shadowHSBar,shadowVSBar;
    private static SharedPreferences prefs;
    private FontProvider fontProvider;

    private Typeface mFace = Typeface.DEFAULT_BOLD;
    static final  String KEY_mFACE = "font";
    private float mSize = 24; //Text Size
    static final  String KEY_mSIZE = "font_size";
    String status;
    /**
     * cropY / cropX sets the preview panel's aspect ratio; a KEY_PHFLAG extra of 1 lowers cropY to
     * 134 for a shorter panel.
     */
    private int cropX = 550;
    private int cropY = 330;

    protected void onCreate(Bundle savedInstanceState) { //On Creation of the Activity
        super.onCreate(savedInstanceState);
        // Percentage of the shorter screen side that the preview panel takes: 80 by default, 90 on
        // small or normal screens.
        int pnlsp = 80;
        boolean small = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)== Configuration.SCREENLAYOUT_SIZE_SMALL;
        boolean  normal = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_NORMAL;
        // A bitwise OR on booleans evaluates both sides but gives the same result as a logical OR
        // here.
        if(small | normal)
            pnlsp = 90 ;

        setContentView(R.layout.text_editor);
        fontProvider = new FontProvider(getResources());
        Intent i = getIntent();
        //Get the text from the intent message in the previous activity
        status = i.getStringExtra(KEY_STATUS);

        String fontName = i.getStringExtra(KEY_mFACE);
        if(fontName == null)
            mFace = Typeface.DEFAULT_BOLD;
        else{
            // Any non-null font name is resolved through FontProvider; a missing extra keeps the
            // bold default.
            mFace = fontProvider.getTypeface(fontName);
        }
        // The size is in density-independent units; drawTextToBitmap multiplies it by the screen
        // density.
        mSize = i.getIntExtra(KEY_mSIZE,24);
        //A flag of 1 selects a shorter layout
        int layout = i.getIntExtra(KEY_PHFLAG, 0);
        if (layout == 1) {
            cropY = 134;
        }
        // Size the layout from the shorter screen side and the crop ratio
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        LinearLayout ll =(LinearLayout) findViewById(R.id.phstatus);
        float ww = metrics.widthPixels;
        float wh = metrics.heightPixels;
        float realw = ww;
        if (wh < ww) {
            realw = wh;
        } else {
            realw = ww;
        }

        // Worked example with a 1080-pixel short side: 330 / 550 * 1080 = 648, and at 90% the
        // panel is 972 x 583. With the layout flag set, 134 / 550 * 1080 ≈ 263.1, giving a height
        // of 236.
        float fullh = (float) cropY / cropX * realw;

        int ww_new = (int)(realw * pnlsp/100);
        int wh_new = (int)(fullh * pnlsp/100);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ww_new, wh_new));

        // Get the path from the previous intent and using convert the path into bitmap
        photo = BitmapFactory.decodeFile(i.getStringExtra("image"));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        textColor = prefs.getInt("text_color", Color.BLACK);
        colorText = (ColorPickerPanelView) findViewById(R.id.text_color);
        colorText.setOnClickListener(this);
        colorText.setColor(textColor);

        borderColor = prefs.getInt("border_color", Color.BLACK);
        colorBorder = (ColorPickerPanelView) findViewById(R.id.border_color);
        colorBorder.setOnClickListener(this);
        colorBorder.setColor(borderColor);

        shadowColor = prefs.getInt("shadow_color", Color.BLACK);
        colorShadow = (ColorPickerPanelView) findViewById(R.id.shadow_color);
        colorShadow.setOnClickListener(this);
        colorShadow.setColor(shadowColor);

        borderSize = prefs.getInt("border_size", 0);
        borderSBar = (SeekBar) findViewById(R.id.border_seek);
        // Each bar's progress is set before its listener is attached, so restoring saved values
        // does not fire onProgressChanged and trigger redraws.
        borderSBar.setProgress(borderSize);
        borderSBar.setOnSeekBarChangeListener(this);

        shadowSize = prefs.getInt("shadow_size", 0);
        shadowSBar = (SeekBar) findViewById(R.id.shadow_seek);
        shadowSBar.setProgress(shadowSize);
        shadowSBar.setOnSeekBarChangeListener(this);

        shadowH = prefs.getInt("shadowH", 0);
        shadowHSBar = (SeekBar) findViewById(R.id.hori_seek);
        // Offsets are stored as signed values but bar progress starts at 0, so progress is the
        // offset plus 20. Progress 0 means -20, and progress 20 means no offset; onProgressChanged
        // subtracts the 20 again.
        shadowHSBar.setProgress(shadowH+20);
        shadowHSBar.setOnSeekBarChangeListener(this);

        shadowV = prefs.getInt("shadowV", 0);
        shadowVSBar = (SeekBar) findViewById(R.id.ver_seek);
        shadowVSBar.setProgress(shadowV+20);
        shadowVSBar.setOnSeekBarChangeListener(this);

        saveButton = (Button)findViewById(R.id.save_btn);
        saveButton.setOnClickListener(this);

        Button cancelButton = (Button)findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);

        img = (ImageView) findViewById(R.id.txt_img);
        imgWidth = img.getLayoutParams().width;
        // MATCH_PARENT has no pixel width, so the screen width is used instead.
        if (imgWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
            DisplayMetrics outMetrics = getResources().getDisplayMetrics();
            imgWidth = outMetrics.widthPixels;
        }
        if (photo == null) {
            // Without a photo, a white bitmap the size of the panel serves as the background.
            photo = Bitmap.createBitmap(ww_new,wh_new, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(photo);
            canvas.drawColor(Color.WHITE);
        }
        Bitmap bm = drawTextToBitmap(this, photo, status);
        img.setImageBitmap(bm);
        colorText.setOnClickListener(this);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    //Function to add text on a bitmap and return a bitmap
    public Bitmap drawTextToBitmap(Context context, Bitmap bitmap, String mText) {
        Resources res = context.getResources();
        float scale = res.getDisplayMetrics().density;
        Bitmap bitmap_tmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Bitmap.Config bitmapConfig = bitmap_tmp.getConfig();
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        Canvas canvas = new Canvas(bitmap_tmp);
        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

        textPaint.setTypeface(mFace);
        textPaint.setColor(textColor);

        // Font size in pixels is mSize times density; for example, 24 at density 2.0 gives 48 px.
        textPaint.setTextSize((int) (mSize * scale));

        // Radius is shadowSize and the offsets are shadowH and shadowV; a radius of 0 removes the
        // shadow layer.
        textPaint.setShadowLayer(shadowSize,shadowH,shadowV,shadowColor);

        TextPaint textPaintStroke = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        // The outline paint is configured only when the border width is positive; it uses the same
        // typeface and size as the fill, drawn as a stroke.
        if (borderSize>0) {
            textPaintStroke.setAntiAlias(true);
            textPaintStroke.setColor(borderColor);
            textPaintStroke.setTextSize(mSize * scale);
            textPaintStroke.setTypeface(mFace);
            textPaintStroke.setStyle(Paint.Style.STROKE);
            textPaintStroke.setStrokeWidth(borderSize);

            Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            textPaintStroke.getTextBounds(mText, 0, mText.length(), bounds);
        }

        Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        textPaint.getTextBounds(mText, 0, mText.length(), bounds);

        // Wraps and centres the text within the canvas width minus 20; the 10-pixel translate
        // below leaves a 10-pixel margin on each side.
        StaticLayout mTextLayout = new StaticLayout(mText, textPaint, canvas.getWidth() - 20, Layout.Alignment.ALIGN_CENTER, 1.0F, 1.0F, false);
        // Centres the text block vertically. For example, a 583-pixel bitmap with a 120-pixel
        // layout gives yPos 231. Text taller than the bitmap gets a negative yPos and is clipped
        // at both edges.
        int yPos = ((bitmap_tmp.getHeight() - mTextLayout.getHeight())/2) ;

        canvas.save();
        canvas.translate(10, yPos);
        mTextLayout.draw(canvas);

        // The stroke layout is drawn after the fill and under the same translation, so the outline
        // sits on top of the filled glyphs at the same position.
        if (borderSize>0) {
            StaticLayout mTextLayoutStroke = new StaticLayout(mText, textPaintStroke, canvas.getWidth() - 20, Layout.Alignment.ALIGN_CENTER, 1.0F, 1.0F, false);
            mTextLayoutStroke.draw(canvas);
        }
        canvas.restore();

        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(resultBitmap);
        tempCanvas.drawBitmap(bitmap, new Matrix(), null);
        // The photo is drawn first and the text layer second, so the text always appears over the
        // image.
        tempCanvas.drawBitmap(bitmap_tmp, new Matrix(), null);

        return resultBitmap;
    }

    @Override
    public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
        // Returning false leaves the editor action to the default handling.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Each colour swatch opens the picker under a literal name. ColorDialog and onColorChanged
        // compare these names with ==, so they must stay the same literal constants.
        switch (v.getId()) {
            case R.id.text_color: {
                ColorDialog("text");
                break;
            }
            case R.id.border_color: {
                ColorDialog("border");
                break;
            }
            case R.id.shadow_color: {
                ColorDialog("shadow");
                break;
            }
            case R.id.save_btn:
            {
                // Reports success without a data Intent before closing; cancel closes without
                // setting a result.
                setResult(RESULT_OK);
                //Destroy the TextEditor Activity
                finish();
                break;
            }
            case R.id.cancel_btn:
            {
                finish();
                break;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(seekBar == borderSBar) {
            borderSize = progress;
            Bitmap bm = drawTextToBitmap(this, photo, status);
            img.setImageBitmap(bm);
        }
        if(seekBar == shadowSBar) {
            shadowSize = progress;
            Bitmap bm1 = drawTextToBitmap(this, photo, status);
            img.setImageBitmap(bm1);
        }
        if(seekBar == shadowHSBar) {
            shadowH = (progress-20);
            Bitmap bm2 = drawTextToBitmap(this, photo, status);
            img.setImageBitmap(bm2);
        }
        if(seekBar == shadowVSBar) {
            shadowV = (progress-20);
            Bitmap bm3 = drawTextToBitmap(this, photo, status);
            img.setImageBitmap(bm3);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(seekBar == borderSBar) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("border_size", borderSize);
            editor.commit();
        }
        if(seekBar == shadowSBar) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("shadow_size", shadowSize);
            editor.commit();
        }
        if(seekBar == shadowHSBar) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("shadowH", shadowH);
            editor.commit();
        }
        if(seekBar == shadowVSBar) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("shadowV", shadowV);
            editor.commit();
        }

    }

    class Util
    {
        /**
         * Treats the bitmap as 16-bit pixels, one short per pixel for w * h pixels. It swaps the
         * 5-bit fields in the top and bottom of each pixel and keeps the middle 6 bits.
         */
        void bitmapBGRtoRGB(Bitmap in, int w, int h)
        {
            short[] rgb = new short[w * h];
            ShortBuffer buffer = ShortBuffer.wrap(rgb);
            in.copyPixelsToBuffer(buffer);
            short tempB = 0;
            short tempG = 0;
            short tempR = 0;
            for (int i = 0; i < w * h; i++)
            {
                tempB = (short)(rgb[i] & 0x001F);
                tempG = (short)(rgb[i] & 0x07E0);
                tempR = (short)(rgb[i] & 0xF800);
                // Example: 0xF800 becomes 0x001F. Casting 0xF800 to short makes tempR negative;
                // masking with 0xF800 again drops the sign extension so the shift yields 0x1F.
                rgb[i] = (short)((tempB << 11) | tempG | ((tempR & 0xF800) >> 11));
            }
            ((Buffer) buffer).rewind();
            in.copyPixelsFromBuffer(buffer);
        }

        /**
         * Writes the bitmap as a PNG under dirName in external storage and returns the path, or
         * null on any exception.
         */
        String  saveBitmap(Bitmap bitmap,String dirName,String namePrefix)
        {
            String saveFileString = null;
            try {
                FileOutputStream out = null;
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard,dirName);
                dir.mkdirs();
                File file = null;
                boolean fileExist = true;
                int index = 1;
                // Tries namePrefix1.png up to namePrefix199.png and takes the first name not on
                // disk. For example, with img1 and img2 present it writes img3.png.
                while ((index<200) && fileExist) {
                    String fileName = namePrefix+index+".png";
                    file = new File(dir,fileName);
                    if (file.exists())
                        index++;
                    else
                        fileExist = false;
                }
                // If all 199 names exist, the loop stops on the last existing file, and the method
                // returns null without writing.
                if (file.exists()) {
                    return null;
                } else {
                    saveFileString = file.getAbsolutePath();
                    out = new FileOutputStream(saveFileString);
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                }
            }
            catch(Exception e) {
                return null;
            }
            return saveFileString;

        }
    }
    /**
     * Seeds the picker with the current colour of the named target; any name other than "shadow"
     * or "border" selects the text colour. Always returns false.
     */
    private boolean ColorDialog(String cvalue) {
        int colorValue = Color.BLACK;

        if (cvalue == "shadow")
            colorValue = shadowColor;
        else if (cvalue == "border")
            colorValue = borderColor;
        else
            colorValue = textColor;

        mDialog = new ColorPickerDialog(this, cvalue, colorValue);
        mDialog.setOnColorChangedListener(this, cvalue);
        mDialog.setAlphaSliderVisible(true);
        mDialog.show();
        return false;
    }

    @Override
    public void onColorChanged(String dlgname, int color) {
            SharedPreferences.Editor editor = prefs.edit();
            if (dlgname == "shadow") {
                shadowColor = color;
                colorShadow.setColor(shadowColor);
                editor.putInt("shadow_color", shadowColor);
                editor.commit();
            }
            else if (dlgname == "border"){
                borderColor = color;
                colorBorder.setColor(borderColor);
                editor.putInt("border_color", borderColor);
                editor.commit();
            }
            else {
                textColor = color;
                colorText.setColor(textColor);
                editor.putInt("text_color", textColor);
                editor.commit();
            }

        Bitmap bm = drawTextToBitmap(this, photo, status);
        img.setImageBitmap(bm);
    }


}
