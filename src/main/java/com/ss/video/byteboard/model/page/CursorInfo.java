/*
 * The look of one kind of cursor: an image, given either as a drawable resource id or as a url,
 * and its size. optionMap gives the form the web page takes, with a drawable turned into a Base64
 * data url.
 */
package com.ss.video.byteboard.model.page;

import android.content.Context;

import com.ss.video.byteboard.util.Utils;

import java.util.HashMap;

public class CursorInfo {

    private int imageResId;
    private String imageUrl;
    private int width;
    private int height;

    public CursorInfo(int imageResId, int width, int height) {
        this.imageResId = imageResId;
        this.width = width;
        this.height = height;
    }

    public CursorInfo(String imageUrl, int width, int height) {
        this.imageUrl = imageUrl;
        this.width = width;
        this.height = height;
    }

    public HashMap<String, Object> optionMap(Context context) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("image", imageUrl != null ? imageUrl : Utils.resIdToBase64(imageResId, context));
        args.put("width", width);
        args.put("height", height);
        return args;
    }
}
