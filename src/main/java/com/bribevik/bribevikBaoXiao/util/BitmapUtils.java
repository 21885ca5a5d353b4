/*
 * Bitmap helpers: decoding bytes, saving a bitmap as PNG, re-encoding images as JPEG before
 * upload, and turning a File into a content Uri through the app's FileProvider. Failures are
 * logged or turned into fallbacks instead of being thrown.
 */
package com.bribevik.bribevikBaoXiao.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    public static Bitmap toBitmap(byte[] data) {
        // Returns null when the bytes do not decode as an image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static void saveBitmap(File file, Bitmap bitmap) {
        // try-with-resources closes the stream even when compress throws. PNG is lossless, so the
        // quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("saveBitmap", e.toString());
        }
    }

    /**
     * 把图片按quality压缩成JPEG写到destPath并返回destPath；不是图片（如文档）时原样返回srcPath
     */
    public static String compressImage(String srcPath, String destPath, int quality) {
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        // A null decode means the file is not an image, such as a PDF, so the caller uploads the
        // original unchanged.
        if (bitmap == null) {
            return srcPath;
        }
        try (FileOutputStream out = new FileOutputStream(destPath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            return destPath;
        } catch (IOException e) {
            Log.e("compressImage", e.toString());
            // On a write failure the original path is returned, so the caller still has a file to
            // upload.
            return srcPath;
        }
    }

    /**
     * 通过FileProvider得到文件的Uri，提供不了时返回null
     */
    public static Uri getUriForFile(Context context, File file) {
        try {
            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException for a file outside the provider's configured paths, and
            // that case becomes null.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
