/*
 * The background of a page or a board: a colour and an optional image url. The colour is kept in
 * the web page's rgba text form, so Gson hands it to the page as it is; getBkColor turns it back
 * into an Android int colour.
 */
package com.ss.video.byteboard.model.page;

import com.ss.video.byteboard.util.Utils;

public class BackgroundInfo {

    private String bkColor;
    private String bkImage;

    public BackgroundInfo(int bkColor, String bkImage) {
        this.bkColor = Utils.getWebColor(bkColor);
        this.bkImage = bkImage;
    }

    public static BackgroundInfo create(int bkColor, String bkImage) {
        return new BackgroundInfo(bkColor, bkImage);
    }

    public int getBkColor() {
        return Utils.getIntColor(bkColor);
    }

    public String getBkImage() {
        return bkImage;
    }
}
