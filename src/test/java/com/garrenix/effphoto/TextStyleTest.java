/*
 * Robolectric tests, on a 720x1280 dp screen with native graphics, of TextEditor, the text style
 * screen, whose settings go to default preferences. The first test works PhotoStatus: it picks a
 * green fill and the second font, then opens TextEditor through the border button. It checks the
 * intent's font extra, builds TextEditor from that intent and checks its preview, then picks red
 * text and border 1 and saves. It then pauses and resumes PhotoStatus and expects red in its text
 * image. The second test checks the mapping between stored shadow offsets and seek bar positions.
 */
package com.garrenix.effphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garrenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** The text style editor (TextEditor), opened from the picture editor; its settings live in preferences. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h1280dp")
public class TextStyleTest {

    /**
     * This is what pickColour(120) yields: hue 120 at full saturation and brightness. The preview
     * pixel is compared to it exactly.
     */
    private static final int GREEN = Color.rgb(0, 255, 0);

    /** Fill colour and font chosen in the editor reach the style editor; its red text and border come back. */
    @Test
    public void styleEditorShowsEditorsPictureAndFontAndItsColoursComeBack() throws Exception {
        ActivityController<PhotoStatus> controller = Robolectric.buildActivity(PhotoStatus.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoStatus.class).putExtra("status", "Hello there")).setup().visible();
        PhotoStatus editor = controller.get();
        editor.findViewById(R.id.fillcolor).performClick();
        PhotoTestSupport.pickColour(120);
        editor.findViewById(R.id.typefont).performClick();
        // Item 1 is the list's second entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // "Font 2": fonts/Molot.otf

        editor.findViewById(R.id.textborder).performClick();
        Intent open = shadowOf(editor).getNextStartedActivity();
        assertEquals(TextEditor.class.getName(), open.getComponent().getClassName());
        List<String> fonts = Arrays.asList(editor.getAssets().list("fonts"));
        // The extra is the text_font string, a space, and the two-digit 1-based position of
        // Molot.otf in the fonts asset list. For example, if it is listed second, the suffix is "
        // 02".
        assertEquals(editor.getString(R.string.text_font) + String.format(" %02d", fonts.indexOf("Molot.otf") + 1),
                open.getStringExtra("font"));

        // Built from the captured intent, so TextEditor receives exactly the extras PhotoStatus
        // sent.
        TextEditor style = Robolectric.buildActivity(TextEditor.class, open).setup().visible().get();
        Bitmap preview = ((BitmapDrawable) ((ImageView) style.findViewById(R.id.txt_img)).getDrawable()).getBitmap();
        assertEquals(GREEN, preview.getPixel(5, 5));                                   // the editor's photo
        assertTrue(PhotoTestSupport.darkPixels(preview, 0, preview.getHeight()) > 50);  // its text, black

        style.findViewById(R.id.text_color).performClick();
        PhotoTestSupport.pickColour(0);
        SeekBar border = style.findViewById(R.id.border_seek);
        border.setProgress(1);
        // setProgress does not call onStopTrackingTouch, so it is invoked directly; that is the
        // call after which the value is checked in preferences.
        shadowOf(border).getOnSeekBarChangeListener().onStopTrackingTouch(border);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(style);
        // Hue 0 at full saturation and brightness gives exactly Color.RED.
        assertEquals(Color.RED, prefs.getInt("text_color", 0));
        assertEquals(1, prefs.getInt("border_size", 0));
        style.findViewById(R.id.save_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(style).getResultCode());
        assertTrue(style.isFinishing());

        // The new style is expected in PhotoStatus's text image after this pause and resume.
        controller.pause().resume();
        Bitmap text = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.myText)).getDrawable()).getBitmap();
        assertTrue(redPixels(text) > 30);
    }

    /** The shadow offset bars show the stored offsets (bar = offset + 20): one step moves the offset by one. */
    @Test
    public void shadowBarsKeepTheStoredOffsets() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the offsets are stored before TextEditor reads them.
        prefs.edit().putInt("shadowH", 5).putInt("shadowV", -3).commit();
        TextEditor style = Robolectric.buildActivity(TextEditor.class,
                new Intent(RuntimeEnvironment.getApplication(), TextEditor.class).putExtra("status", "Hi")).setup().get();
        SeekBar h = style.findViewById(R.id.hori_seek);
        SeekBar v = style.findViewById(R.id.ver_seek);
        // Bar equals offset + 20: 5 + 20 = 25, and the next line checks -3 + 20 = 17.
        assertEquals(25, h.getProgress());
        assertEquals(17, v.getProgress());
        h.setProgress(h.getProgress() + 1);
        shadowOf(h).getOnSeekBarChangeListener().onStopTrackingTouch(h);
        v.setProgress(v.getProgress() - 1);
        shadowOf(v).getOnSeekBarChangeListener().onStopTrackingTouch(v);
        // 26 - 20 = 6, and the next line checks 16 - 20 = -4.
        assertEquals(6, prefs.getInt("shadowH", 0));
        assertEquals(-4, prefs.getInt("shadowV", 0));
    }

    private static int redPixels(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                // The alpha above 200 leaves out transparent background pixels, so only drawn red
                // counts.
                if (Color.alpha(p) > 200 && Color.red(p) > 180 && Color.green(p) < 80 && Color.blue(p) < 80) n++;
            }
        }
        return n;
    }
}
