/*
 * Loads an image file as a bitmap that fits given bounds and stands upright. It reads the EXIF
 * orientation first and swaps the bounds for quarter turns. It then decodes only the dimensions to
 * pick a power-of-two sample size, decodes the subsampled pixels, and applies one matrix that
 * scales down to fit and rotates; decode failures surface as IOException.
 */
package ibc.mobile.itrip.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

public class BitmapUtils {

    /**
     * Loads the JPEG at path scaled down to fit maxWidth x maxHeight (aspect kept) and turned
     * upright as its EXIF orientation says.
     */
    public static Bitmap resizeBitmapAndRotate(String path, int maxWidth, int maxHeight) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        int rotation;
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            // Flipped or unknown orientations get no rotation.
            default:
                rotation = 0;
        }
        // Before rotating, a quarter turn swaps width and height
        int boundWidth = (rotation == 90 || rotation == 270) ? maxHeight : maxWidth;
        int boundHeight = (rotation == 90 || rotation == 270) ? maxWidth : maxHeight;

        // Lee solo el tamaño
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot decode image " + path);
        }
        // Power-of-two subsampling while the image stays at least twice the bounds
        int sampleSize = 1;
        // Example: a 4000x3000 image with bounds 800x600 doubles to 2 (2000≥800, 1500≥600), then 4
        // (1000≥800, 750≥600), and stops at 8 (500<800), so it decodes at about 1000x750.
        while (options.outWidth / (sampleSize * 2) >= boundWidth && options.outHeight / (sampleSize * 2) >= boundHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            throw new IOException("Cannot decode image " + path);
        }

        // The cap at 1 keeps smaller images at their size; in the example, 0.8 gives 800x600.
        float scale = Math.min(1f, Math.min((float) boundWidth / decoded.getWidth(), (float) boundHeight / decoded.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        // createBitmap may return the source itself, so only a distinct copy frees the decoded
        // bitmap.
        if (result != decoded) {
            decoded.recycle();
        }
        return result;
    }
}
