package versionx.parking.Util;

import android.graphics.Bitmap;

/**
 * Pixel work for printing a bitmap: scaling to the printer width and turning it gray, so that the
 * low byte of each pixel holds its brightness.
 */
public class ImageProcessing {

    /**
     * Nearest-neighbour scaling to width x height.
     */
    public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int[] src = new int[srcWidth * srcHeight];
        bitmap.getPixels(src, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            int sy = y * srcHeight / height;
            for (int x = 0; x < width; x++) {
                dst[y * width + x] = src[sy * srcWidth + x * srcWidth / width];
            }
        }
        Bitmap resized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        resized.setPixels(dst, 0, width, 0, 0, width, height);
        return resized;
    }

    /**
     * Each pixel becomes opaque gray of its luminance (0.299 R + 0.587 G + 0.114 B).
     */
    public static Bitmap toGrayscale(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int gray = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
            pixels[i] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
        }
        Bitmap gray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        gray.setPixels(pixels, 0, width, 0, 0, width, height);
        return gray;
    }
}
