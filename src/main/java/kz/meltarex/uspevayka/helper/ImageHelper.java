package kz.meltarex.uspevayka.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps images as PNG files in the app's private files folder under the names the callers give,
 * e.g. "3" for a child photo, "task12", "group_task5" or a prize's time in milliseconds. One
 * instance per thread; it keeps no shared state.
 */
public class ImageHelper {
    private Context mContext;
    private String mFileName;

    public ImageHelper(Context context) {
        mContext = context;
    }

    public ImageHelper setFileName(String fileName) {
        mFileName = fileName;
        // Returns this so a call can be chained, as in setFileName(name).load().
        return this;
    }

    /**
     * Returns null when there is no file with the current name.
     */
    public Bitmap load() {
        File file = mContext.getFileStreamPath(mFileName);
        if (!file.exists()) {
            return null;
        }
        // A file that exists but cannot be decoded also gives null.
        return decodeStream(file.getAbsolutePath(), null);
    }

    /**
     * Writes the bitmap under the current name, replacing any earlier file of that name.
     */
    public void save(Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any earlier contents. PNG is lossless, so the quality of 100
            // has no effect.
            out = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void deleteImage(Context context, String fileName) {
        context.deleteFile(fileName);
    }

    /**
     * Decodes the file at path so that neither side is larger than maxSize; null if it can't be
     * decoded.
     */
    public static Bitmap decodeFile(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size; no pixels are allocated.
        options.inJustDecodeBounds = true;
        decodeStream(path, options);
        // The sample size gets close with a power of two. scaleDown then brings the bitmap to
        // maxSize exactly.
        options.inSampleSize = getSampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        return scaleDown(decodeStream(path, options), maxSize);
    }

    /**
     * Decodes the drawable resource so that neither side is larger than maxSize.
     */
    public static Bitmap decodeFile(Context context, int resId, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inSampleSize = getSampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        return scaleDown(BitmapFactory.decodeResource(context.getResources(), resId, options), maxSize);
    }

    public static Bitmap rotateBitmapOnAngle(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // Reads through a stream of our own rather than BitmapFactory.decodeFile, whose way of closing
    // the file fails on the JVM (Robolectric) unless java.io is opened to it.
    private static Bitmap decodeStream(String path, BitmapFactory.Options options) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // The largest power of two that still leaves the bigger side at maxSize or more.
    private static int getSampleSize(BitmapFactory.Options options, int maxSize) {
        int sampleSize = 1;
        int largerSide = Math.max(options.outWidth, options.outHeight);
        // For example, with a 4000 side and maxSize 1000: 2000 and 1000 both pass, 500 fails, so
        // the result is 4. With a 3000 side it is 2, giving 1500, which scaleDown reduces to 1000.
        while (largerSide / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap scaleDown(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        int largerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largerSide <= maxSize) {
            // Returned as it is when it already fits.
            return bitmap;
        }
        float scale = (float) maxSize / largerSide;
        // Each side is kept at least 1 px. For example, 1×5000 scaled to 1000 would otherwise give
        // a width of 0.2, which rounds to 0.
        return Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)),
                true);
    }
}
