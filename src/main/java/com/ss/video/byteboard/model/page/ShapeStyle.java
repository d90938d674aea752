/*
 * Style of the selection box: border colour and width, and fill colour. getMapParams gives the
 * form the web page takes: rgba colours and the width turned from dp into pixels of the screen.
 */
package com.ss.video.byteboard.model.page;

import android.content.Context;

import com.ss.video.byteboard.util.Utils;

import java.util.HashMap;

public class ShapeStyle {

    private int borderColor;
    private float borderWidth;
    private int fillColor;

    public ShapeStyle(int borderColor, float borderWidth, int fillColor) {
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        this.fillColor = fillColor;
    }

    public HashMap<String, Object> getMapParams(Context context) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("borderColor", Utils.getWebColor(borderColor));
        args.put("borderWidth", borderWidth * context.getResources().getDisplayMetrics().density);
        args.put("fillColor", Utils.getWebColor(fillColor));
        return args;
    }
}
