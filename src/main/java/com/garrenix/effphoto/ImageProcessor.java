package com.garrenix.effphoto;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The picture effects of the photoeffect menu. Each one works on the pixels of the source and
 * returns a new mutable ARGB_8888 bitmap; the source is left as it is.
 */
public class ImageProcessor {

    /** Grey level of the pixel, then depth·factor added to each channel: brown for 1.5/0.6/0.12. */
    public static Bitmap createSepiaToningEffect(Bitmap src, int depth, double red, double green, double blue) {
        int[] p = pixels(src);
        for (int i = 0; i < p.length; i++) {
            int c = p[i];
            double grey = 0.3 * Color.red(c) + 0.59 * Color.green(c) + 0.11 * Color.blue(c);
            p[i] = Color.argb(Color.alpha(c), clamp(grey + depth * red), clamp(grey + depth * green), clamp(grey + depth * blue));
        }
        return bitmap(p, src.getWidth(), src.getHeight());
    }

    /** 3×3 gaussian kernel (1 2 1 / 2 4 2 / 1 2 1) / 16. */
    public static Bitmap applyGaussianBlur(Bitmap src) {
        return convolve3x3(src, new double[][] {{1, 2, 1}, {2, 4, 2}, {1, 2, 1}}, 16, 0);
    }

    /** Emboss kernel (-1 0 -1 / 0 4 0 / -1 0 -1), flat areas come out mid grey. */
    public static Bitmap emboss(Bitmap src) {
        return convolve3x3(src, new double[][] {{-1, 0, -1}, {0, 4, 0}, {-1, 0, -1}}, 1, 127);
    }

    /** Mean of the 3×3 neighbourhood with the centre pixel weighted by value. */
    public static Bitmap smooth(Bitmap src, double value) {
        return convolve3x3(src, new double[][] {{1, 1, 1}, {1, value, 1}, {1, 1, 1}}, value + 8, 0);
    }

    /** Corners cut to quarter circles of the given radius; outside them the pixels are transparent. */
    public static Bitmap roundCorner(Bitmap src, float round) {
        int w = src.getWidth(), h = src.getHeight();
        int[] p = pixels(src);
        float r = Math.min(round, Math.min(w, h) / 2f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float cx = x + 0.5f < r ? r : x + 0.5f > w - r ? w - r : x + 0.5f;
                float cy = y + 0.5f < r ? r : y + 0.5f > h - r ? h - r : y + 0.5f;
                float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
                if (dx * dx + dy * dy > r * r) p[y * w + x] = Color.TRANSPARENT;
            }
        }
        return bitmap(p, w, h);
    }

    /** type 1 mirrors top to bottom, type 2 left to right; any other type returns a plain copy. */
    public static Bitmap flip(Bitmap src, int type) {
        int w = src.getWidth(), h = src.getHeight();
        int[] p = pixels(src);
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = type == 2 ? w - 1 - x : x;
                int sy = type == 1 ? h - 1 - y : y;
                out[y * w + x] = p[sy * w + sx];
            }
        }
        return bitmap(out, w, h);
    }

    /** The picture, a 4-px transparent gap, then its lower half mirrored, fading out downwards. */
    public static Bitmap applyReflection(Bitmap src) {
        final int gap = 4;
        int w = src.getWidth(), h = src.getHeight();
        int rh = h / 2;
        int[] p = pixels(src);
        int[] out = new int[w * (h + gap + rh)];
        System.arraycopy(p, 0, out, 0, p.length);
        for (int y = 0; y < rh; y++) {
            // 0x70 of 0xff at the top of the reflection, down to transparent at its bottom
            double fade = 0x70 / 255.0 * (rh - y) / rh;
            for (int x = 0; x < w; x++) {
                int c = p[(h - 1 - y) * w + x];
                out[(h + gap + y) * w + x] = (clamp(Color.alpha(c) * fade) << 24) | (c & 0x00ffffff);
            }
        }
        return bitmap(out, w, h + gap + rh);
    }

    /** Turns the hue by degree: the colour difference (R−Y, B−Y) is rotated, the brightness Y stays. */
    public static Bitmap tintImage(Bitmap src, int degree) {
        double a = Math.toRadians(degree), s = Math.sin(a), c = Math.cos(a);
        int[] p = pixels(src);
        for (int i = 0; i < p.length; i++) {
            int px = p[i];
            int r = Color.red(px), g = Color.green(px), b = Color.blue(px);
            double y = 0.299 * r + 0.587 * g + 0.114 * b;
            double ry = r - y, by = b - y;
            double ry2 = c * ry - s * by, by2 = s * ry + c * by;
            double gy2 = -(0.299 * ry2 + 0.114 * by2) / 0.587;
            p[i] = Color.argb(Color.alpha(px), clamp(y + ry2), clamp(y + gy2), clamp(y + by2));
        }
        return bitmap(p, src.getWidth(), src.getHeight());
    }

    /** Each colour channel becomes 255 minus itself; alpha stays. */
    public static Bitmap doInvert(Bitmap src) {
        int[] p = pixels(src);
        for (int i = 0; i < p.length; i++) p[i] = p[i] ^ 0x00ffffff;
        return bitmap(p, src.getWidth(), src.getHeight());
    }

    /** Kernel over each pixel (edges repeat the border pixels), divided by factor, plus offset; alpha stays. */
    private static Bitmap convolve3x3(Bitmap src, double[][] k, double factor, double offset) {
        int w = src.getWidth(), h = src.getHeight();
        int[] p = pixels(src);
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double r = 0, g = 0, b = 0;
                for (int j = -1; j <= 1; j++) {
                    for (int i = -1; i <= 1; i++) {
                        int c = p[Math.min(h - 1, Math.max(0, y + j)) * w + Math.min(w - 1, Math.max(0, x + i))];
                        double kv = k[j + 1][i + 1];
                        r += kv * Color.red(c);
                        g += kv * Color.green(c);
                        b += kv * Color.blue(c);
                    }
                }
                out[y * w + x] = Color.argb(Color.alpha(p[y * w + x]),
                        clamp(r / factor + offset), clamp(g / factor + offset), clamp(b / factor + offset));
            }
        }
        return bitmap(out, w, h);
    }

    private static int[] pixels(Bitmap src) {
        int[] p = new int[src.getWidth() * src.getHeight()];
        src.getPixels(p, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        return p;
    }

    private static Bitmap bitmap(int[] p, int w, int h) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(p, 0, w, 0, 0, w, h);
        return out;
    }

    private static int clamp(double v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) Math.round(v);
    }
}
