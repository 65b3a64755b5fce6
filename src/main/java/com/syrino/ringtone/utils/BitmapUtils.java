/*
 * Bitmap helpers. zoomBitmap re-encodes a bitmap as JPEG in memory, decodes only its bounds, then
 * decodes the bytes again with an inSampleSize from calculateInSampleSize to get a smaller copy.
 * compressBitmap writes a bitmap as JPEG to a file path.
 */
package com.syrino.ringtone.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    /**
     * 获取缩放图像
     *
     * @param bitmap 需要缩放的图像
     * @param reqWidth 所需宽度
     * @param reqHeight 所需高度
     * @return 缩放后的图像
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int reqWidth,
                                    int reqHeight) {
        // 将Bitmap转换为字节数组
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The result is a fresh decode of these bytes, not the argument itself; quality 95 keeps
        // the in-memory copy close to the source.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos);
        byte[] bytes = baos.toByteArray();

        // 获取宽高
        final BitmapFactory.Options options = new BitmapFactory.Options();
        //设置为true,不真正加载图片，可以获取到宽高信息
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this decode only fills outWidth and outHeight in options
        // and returns no bitmap.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // 计算BitmapFactory.Options的inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Must go back to false, or the second decode would again return only bounds.
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        return bitmap;
    }
    /**
     * the bitmap edge compression ratio
     * @param options the bitmap's Options
     * @param reqWidth Bitmap the width wanted to the bitmap
     * @param reqHeight the Bitmap height
     * @return the sample size
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        // 再计算外边框的缩放比例
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        //当实际宽高比所需要的宽高大
        if (height > reqHeight || width > reqWidth) {
            // For a 4000x3000 image and a 1000x1000 request, heightRatio is 3 and widthRatio is 4.
            final int heightRatio = Math.round((float) height/(float) reqHeight);
            final int widthRatio = Math.round((float) width/(float) reqWidth);

            // Taking the smaller ratio, 3 in the example above, shrinks the image less, so both
            // sides stay near or above the request.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Returns true when the file could be opened and compress ran without throwing. A path that
     * cannot be opened yields false.
     */
    public static boolean compressBitmap(Bitmap bitmap, String filePath, int quality) {
        boolean saveOK = false;
        // 将bitmap压缩成jpeg格式，写入文件
        FileOutputStream outputFileStream = null;
        try {
            outputFileStream = new FileOutputStream(new File(filePath));
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputFileStream);
            saveOK = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Stays null when the FileOutputStream constructor threw, so there is nothing to
            // close.
            if (outputFileStream != null) {
                try {
                    outputFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return saveOK;
    }
}
