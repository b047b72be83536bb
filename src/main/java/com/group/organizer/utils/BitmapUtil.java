package com.group.organizer.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for photos.
 */
public class BitmapUtil {

    /** The rotation of the photo at path from its EXIF orientation: 0, 90, 180 or 270. */
    public static int readPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Mirrored orientations fall to 0, so their rotation is ignored.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A file without readable EXIF counts as upright instead of failing the caller.
            return 0;
        }
    }

    /** bitmap turned clockwise by angle degrees; null stays null. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        // Angle 0 or 360 returns the input object itself, not a copy; -90 and 450 still rotate.
        if (bitmap == null || angle % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // For 90 or 270 the width and height swap: 4000x3000 becomes 3000x4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** bitmap shrunk to 1/ratio of its width and height (at least 1 pixel). */
    public static Bitmap sizeCompress(Bitmap bitmap, int ratio) {
        // Integer division: 1001 px with ratio 2 gives 500. A ratio larger than the size gives 1
        // px. Ratio 0 throws ArithmeticException.
        int width = Math.max(1, bitmap.getWidth() / ratio);
        int height = Math.max(1, bitmap.getHeight() / ratio);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Writes bitmap as JPEG to dir/fileName, creating dir when missing. */
    public static void saveImage(Bitmap bitmap, String dir, String fileName) {
        File folder = new File(dir);
        // When the folder cannot be made, nothing is written and the caller is not told.
        if (!folder.exists() && !folder.mkdirs()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
            // Quality 100 gives the least loss and the largest file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            // nothing saved
        }
    }
}
