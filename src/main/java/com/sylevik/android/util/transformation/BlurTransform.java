package com.sylevik.android.util.transformation;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that returns a box-blurred copy of the image, used behind the podcast
 * artwork. The blur runs in plain Java on the pixels.
 */
public class BlurTransform implements Transformation {

    /**
     * Each pixel becomes the mean of the pixels up to this many away, first along its row, then
     * along its column.
     */
    private static final int RADIUS = 12;

    /**
     * The context is not needed by the blur itself.
     */
    public BlurTransform(Context context) {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        pixels = blur(pixels, width, height, 1, width);
        pixels = blur(pixels, height, width, width, 1);
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return blurred;
    }

    /**
     * One pass of the box blur over lines pixels long, lineCount of them. step is the index
     * distance between neighbours on a line and lineStep the distance between line starts, so
     * rows and columns share this code.
     */
    private static int[] blur(int[] in, int length, int lineCount, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < lineCount; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0, n = 0;
            // The window sums slide along the line: the pixel RADIUS ahead comes in, the one
            // RADIUS + 1 behind goes out.
            for (int i = -RADIUS; i < length; i++) {
                int in1 = i + RADIUS;
                if (in1 < length) {
                    int c = in[start + in1 * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                int out1 = i - RADIUS - 1;
                if (out1 >= 0) {
                    int c = in[start + out1 * step];
                    a -= c >>> 24;
                    r -= (c >> 16) & 0xff;
                    g -= (c >> 8) & 0xff;
                    b -= c & 0xff;
                    n--;
                }
                if (i >= 0) {
                    out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
                }
            }
        }
        return out;
    }

    @Override
    public String key() {
        return "blur" + RADIUS;
    }
}
