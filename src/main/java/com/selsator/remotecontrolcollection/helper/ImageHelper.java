package com.selsator.remotecontrolcollection.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Bitmap work for the screen backgrounds: scaling, blurring and fading a new image in.
 */
public class ImageHelper {

    /**
     * A copy of the bitmap blurred with a box of the given radius in pixels (one horizontal and
     * one vertical pass, edges repeat).
     */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel: a 1000 by 1000 bitmap takes 1,000,000 ints, twice, for the two
        // buffers.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] blurred = new int[pixels.length];
        // The horizontal pass goes from pixels into blurred, and the vertical pass goes back into
        // pixels. That is why pixels holds the result written below.
        boxBlur(pixels, blurred, width, height, radius, 1, width);
        boxBlur(blurred, pixels, height, width, radius, width, 1);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    // averages each line of the image along one axis: step is the distance of neighbours on the
    // line, lineStep the distance of neighbouring lines
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        // The averaging window holds size pixels; radius 2 gives 5.
        int size = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int first = line * lineStep;
            int[] sums = new int[4];
            // This fills the window for the first pixel, with positions before the edge repeating
            // pixel 0. For radius 2 it sums pixels 0, 0, 0, 1 and 2.
            for (int i = -radius; i <= radius; i++) {
                addPixel(sums, in[first + Math.min(Math.max(i, 0), length - 1) * step], 1);
            }
            for (int i = 0; i < length; i++) {
                // Each channel sum is at most size times 255, so every quotient fits back into 0
                // to 255.
                out[first + i * step] = (sums[0] / size) << 24 | (sums[1] / size) << 16 | (sums[2] / size) << 8 | sums[3] / size;
                // The window slides one step: the pixel entering on the right is added and the one
                // leaving on the left is removed. Both are clamped to the line.
                addPixel(sums, in[first + Math.min(i + radius + 1, length - 1) * step], 1);
                addPixel(sums, in[first + Math.max(i - radius, 0) * step], -1);
            }
        }
    }

    private static void addPixel(int[] sums, int pixel, int sign) {
        // The unsigned shift keeps alpha in 0 to 255, because a signed shift of a pixel with the
        // top bit set would give a negative value.
        sums[0] += sign * (pixel >>> 24);
        sums[1] += sign * (pixel >> 16 & 0xFF);
        sums[2] += sign * (pixel >> 8 & 0xFF);
        sums[3] += sign * (pixel & 0xFF);
    }

    /**
     * The bitmap scaled so that its longer side is maximumSize pixels, keeping its ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maximumSize) {
        // A 2000 by 1000 bitmap with maximumSize 500 gives scale 0.25 and becomes 500 by 250.
        // Smaller bitmaps are scaled up.
        float scale = (float) maximumSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // The floor of 1 keeps a very thin image from getting a zero side, which
        // createScaledBitmap rejects.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Shows the bitmap in the image view, fading it in over the view below it.
     */
    public static void animateImageViewIn(Activity activity, ImageView imageView, Bitmap bitmap) {
        animateImageViewIn(imageView, bitmap, UiHelper.ANIMATION_DURATION_DEFAULT);
    }

    public static void animateImageViewInSlow(Activity activity, ImageView imageView, Bitmap bitmap) {
        animateImageViewIn(imageView, bitmap, UiHelper.ANIMATION_DURATION_VERY_SLOW);
    }

    private static void animateImageViewIn(ImageView imageView, Bitmap bitmap, int duration) {
        imageView.setImageBitmap(bitmap);
        imageView.setAlpha(0f);
        UiHelper.fadeInView(imageView, duration, 0);
    }

}
