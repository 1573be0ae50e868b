/*
 * Checks ImageProcessor's static effects on small bitmaps whose pixels are known, so each expected
 * channel value follows from the effect's weights. filled builds single-colour bitmaps, and
 * PhotoTestSupport.picture supplies a two-colour one for the effects that move or cut pixels.
 * Native graphics mode gives real pixel storage and drawing.
 */
package com.garrenix.effphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The nine effects of the photoeffect menu, on their pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProcessorTest {

    /**
     * Every pixel gets the same ARGB colour.
     */
    private static Bitmap filled(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void colourEffectsChangeEachPixel() {
        // sepia: grey plus depth x (1.5, 0.6, 0.12) per channel
        int sepia = ImageProcessor.createSepiaToningEffect(filled(4, 4, Color.rgb(100, 100, 100)), 35, 1.5, .6, .12).getPixel(1, 1);
        // Red is 100 + 35 × 1.5 = 152.5, expected as 153. Green is 100 + 35 × 0.6 = 121. Blue is
        // 100 + 35 × 0.12 = 104.2, expected as 104.
        assertEquals(Color.rgb(153, 121, 104), sepia);
        // invert: 255 minus each channel
        assertEquals(Color.rgb(245, 235, 225), ImageProcessor.doInvert(filled(4, 4, Color.rgb(10, 20, 30))).getPixel(2, 3));
        // tint: greys stay, a colour turns but keeps its brightness
        assertEquals(Color.rgb(90, 90, 90), ImageProcessor.tintImage(filled(4, 4, Color.rgb(90, 90, 90)), 25).getPixel(0, 0));
        int tinted = ImageProcessor.tintImage(filled(4, 4, Color.rgb(200, 40, 40)), 25).getPixel(0, 0);
        // Blue must rise by more than 20 while the weighted brightness stays within 2 of 0.299 ×
        // 200 + 0.587 × 40 + 0.114 × 40 = 87.84.
        assertTrue(Color.blue(tinted) > 40 + 20);
        assertEquals(0.299 * 200 + 0.587 * 40 + 0.114 * 40,
                0.299 * Color.red(tinted) + 0.587 * Color.green(tinted) + 0.114 * Color.blue(tinted), 2);
    }

    @Test
    public void neighbourhoodEffectsSpreadOnePixel() {
        Bitmap dot = filled(5, 5, Color.BLACK);
        dot.setPixel(2, 2, Color.WHITE);
        // On a single white pixel, 255 × 4/16 = 63.75 gives 64 at the centre. 255 × 2/16 = 31.9
        // gives 32 at an edge neighbour, and 255/16 = 15.9 gives 16 at a corner. Two pixels away
        // there is nothing.
        Bitmap blur = ImageProcessor.applyGaussianBlur(dot);   // 4/16, 2/16, 1/16 of 255
        assertEquals(64, Color.red(blur.getPixel(2, 2)));
        assertEquals(32, Color.red(blur.getPixel(1, 2)));
        assertEquals(16, Color.red(blur.getPixel(1, 1)));
        assertEquals(0, Color.red(blur.getPixel(0, 0)));
        // The centre is 255 × 2/10 = 51, and a diagonal neighbour is 255/10 = 25.5, expected as
        // 26.
        Bitmap smooth = ImageProcessor.smooth(dot, 2);         // 2/10 in the centre, 1/10 around
        assertEquals(51, Color.green(smooth.getPixel(2, 2)));
        assertEquals(26, Color.green(smooth.getPixel(3, 3)));
        Bitmap emboss = ImageProcessor.emboss(dot);            // flat areas mid grey, the dot stands out
        // The corner pixel at (0, 4) is far from the dot and expected as 127 grey. Next to the
        // dot, blue reaches the limits, 255 at the dot and 0 at (1, 1).
        assertEquals(Color.rgb(127, 127, 127), emboss.getPixel(0, 4));
        assertEquals(255, Color.blue(emboss.getPixel(2, 2)));
        assertEquals(0, Color.blue(emboss.getPixel(1, 1)));
    }

    @Test
    public void shapeEffectsMoveAndCutPixels() {
        Bitmap b = PhotoTestSupport.picture(60, 40);                   // left red, right blue
        b.setPixel(0, 0, Color.GREEN);
        // Mode 1 mirrors top to bottom and mode 2 mirrors left to right. The green marker moves
        // from (0, 0) to (0, 39) and to (59, 0) respectively.
        Bitmap upDown = ImageProcessor.flip(b, 1);
        assertEquals(Color.GREEN, upDown.getPixel(0, 39));
        Bitmap leftRight = ImageProcessor.flip(b, 2);
        assertEquals(Color.GREEN, leftRight.getPixel(59, 0));
        assertEquals(PhotoTestSupport.BLUE, leftRight.getPixel(5, 20));

        // With radius 25 both corners become transparent. The middle of the left edge keeps its
        // red, and (35, 30) keeps its blue.
        Bitmap round = ImageProcessor.roundCorner(b, 25);
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(0, Color.alpha(round.getPixel(59, 39)));
        assertEquals(PhotoTestSupport.RED, round.getPixel(0, 20));
        assertEquals(PhotoTestSupport.BLUE, round.getPixel(35, 30));

        Bitmap reflected = ImageProcessor.applyReflection(b);          // picture, 4-px gap, lower half mirrored
        // The height is 40 rows of picture, a 4-row gap and 20 mirrored rows, 64 in all. (10, 41)
        // lies in the transparent gap, and (50, 44) is the first reflected row on the blue side.
        assertEquals(40 + 4 + 20, reflected.getHeight());
        assertEquals(Color.GREEN, reflected.getPixel(0, 0));
        assertEquals(0, Color.alpha(reflected.getPixel(10, 41)));
        int mirrored = reflected.getPixel(50, 44);
        assertEquals(0x70, Color.alpha(mirrored));
        assertEquals(255, Color.blue(mirrored));
    }
}
