/*
 * Static helpers that map edit tools to string names, turn bitmaps and byte buffers into PNG bytes
 * or Base64, save images to the public gallery, and convert between Android int colors and rgba
 * strings. Saving an image runs stringToBitmapSave, which decodes a Base64 data URI. It then calls
 * exportCurrentPageSnapshot, which uses MediaStore on Android 10 and above, writes a DCIM file
 * directly below that, and then recycles the bitmap. Failures along the saving path are caught and
 * become an empty string.
 */
package com.ss.video.byteboard.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.icu.util.Calendar;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.ss.video.byteboard.constant.WhiteBoardDefine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class Utils {
    /**
     * Opaque black in the format that getWebColor writes and getIntColor reads, with alpha last on
     * a 0–255 scale.
     */
    public static String baseColor = "rgba(0,0,0,255)";

    /**
     * editType 映射
     */
    public static String getEditType(WhiteBoardDefine.EditType editType) {
        // Any constant not listed here falls through to null, and a null editType throws
        // NullPointerException at the switch.
        switch (editType) {
            case PEN:
                return "pencilBrush";
            case SHAPE_LINE:
                return "line";
            case SHAPE_ARROW:
                return "arrow";
            case SHAPE_RECT:
                return "rect";
            case SHAPE_CIRCLE:
                return "circle";
            case TEXT:
                return "textbox";
            case ERASER:
                return "eraser";
            case LASER_PEN:
                return "laser";
            case SELECT:
                return "pointer";
            case DRAG:
                return "zoom";
            case FILE_ARROW:
                return "fileArrow";
        }
        return null;
    }

    /**
     * bitmap -> byte[]
     */
    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    /**
     * 将字节缓冲区内容进行Base64编码处理
     *
     * @param buffer 字节缓冲区
     * @return base64 string
     */
    public static String getByteToBase64String(ByteBuffer buffer) {
        // Copies limit() bytes starting at the current position. If the position p is above 0,
        // only limit−p bytes remain and get throws BufferUnderflowException. The buffer's position
        // ends at its limit.
        int len = buffer.limit();
        byte[] bytes = new byte[len];
        buffer.get(bytes);

        // 将字节数组转换为String类型
        try {
            // Base64 output is ASCII, so decoding it as UTF-8 gives the same text; the catch only
            // satisfies the checked exception that the String constructor declares.
            String encodedImage = new String(Base64.encode(bytes, Base64.NO_WRAP), "UTF-8");
            return encodedImage;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * base64 -> bitmap
     *
     * @return string
     */
    public static String stringToBitmapSave(String buffer, Context context) {
        Bitmap bitmap = null;
        String path = "";
        try {
            byte[] bitmapArray;
            // Expects a data URI such as data:image/png;base64,<payload> and decodes only the text
            // after the first comma. Input without a comma throws ArrayIndexOutOfBoundsException,
            // which is caught, and the method returns the empty result.
            bitmapArray = Base64.decode(buffer.split(",")[1], Base64.DEFAULT);
            bitmap =
                    BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
            path = exportCurrentPageSnapshot(bitmap, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * android api29 之前的图片保存方式，作用，将 bitmap 保存到本地
     *
     * @param bitmap  bitmap
     * @param context context
     * @return string  整图文件路径
     */
    public static String saveQNextBitmap(Bitmap bitmap, Context context) {
        String bitName;
        // The android.icu Calendar needs API 24, so older devices use System.currentTimeMillis
        // instead; both give a name of the form <millis>.png.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bitName = Calendar.getInstance().getTimeInMillis() + ".png";
        } else {
            bitName = System.currentTimeMillis() + ".png";
        }

        // Writes straight into the public DCIM directory and returns that absolute path. The
        // broadcast asks the media scanner to index the new file so it shows up in galleries.
        String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getPath() + "/" + bitName;
        File file = new File(fileName);

        try {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
            Uri localUri = Uri.fromFile(file);
            Intent localIntent =
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
            context.sendBroadcast(localIntent);
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return "";
    }

    /**
     * android api29 以后图片的保存方式，作用，将 bitmap 保存到本地
     *
     * @param bitmap  bitmap
     * @param context context
     * @return string  图片 uri 路径
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static String saveBitmap(Bitmap bitmap, Context context) {
        try {
            ContentValues entry = new ContentValues();
            String bitName = Calendar.getInstance().getTimeInMillis() + ".png";
            entry.put(MediaStore.Images.Media.DISPLAY_NAME, bitName);
            entry.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            entry.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry);
            // insert can return null, which makes uri.toString throw; the catch then turns that
            // into the empty result.
            if (TextUtils.isEmpty(uri.toString())) {
                return "";
            }
            try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
            }
            // Returns the path part of the content URI, such as /external/images/media/<id>, not a
            // file system path.
            return uri.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 保存image
     */
    public static String exportCurrentPageSnapshot(Bitmap cacheBmp, Context context) {
        String path = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                path = Utils.saveBitmap(cacheBmp, context);
            } else {
                path = Utils.saveQNextBitmap(cacheBmp, context);
            }
            // Both save methods catch their own errors, so the bitmap is recycled even when saving
            // failed; callers must not use it after this call.
            if (!cacheBmp.isRecycled()) {
                cacheBmp.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * resId(drawable文件夹下的图片) -> base64
     */
    public static String resIdToBase64(int resId, Context context) {
        // A resource that is not a decodable image yields null. getBytes then throws
        // NullPointerException, which this method does not catch.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId
                , null);
        byte[] bitData = getBytes(bitmap);
        String type = "png";
        String prefix = "data:image/" + type + ";base64,";
        String base64 = Base64.encodeToString(bitData, Base64.NO_WRAP);
        return prefix + base64;
    }

    public static String getWebColor(int intColor) {
        // The masks pick out each 8-bit channel, and >>> keeps alpha unsigned. For 0x80FF0000 this
        // gives red 255, green 0, blue 0 and alpha 128, and the method returns rgba(255,0,0,128).
        int red = (intColor & 0xFF0000) >> 16;
        int green = (intColor & 0xFF00) >> 8;
        int alpha = intColor >>> 24;
        int blue = intColor & 0xFF;
        return "rgba(" + red + "," + green + "," + blue + "," + alpha + ")";
    }

    public static int getIntColor(String color) {
        int res = 0;
        try {
            String[] parts = color.split(",");
            // Parses only the getWebColor format. rgba(255,0,0,128) splits into "rgba(255", "0",
            // "0" and "128)"; substring(5) drops "rgba(" and the last cut drops the closing
            // parenthesis. Spaces, fewer than four parts or an rgb( prefix make it throw, and it
            // returns 0, which is transparent black.
            String red = parts[0].substring(5);
            String green = parts[1];
            String blue = parts[2];
            String alpha = parts[3].substring(0, parts[3].length() - 1);
            res = Color.argb(Integer.parseInt(alpha), Integer.parseInt(red), Integer.parseInt(green),
                    Integer.parseInt(blue));
        } catch (Exception e) {
            // unparsable color falls back to 0
        }
        return res;
    }

}
