/*
 * The zoom state that the web page reports: the zoom factor and the view's offsets.
 */
package com.ss.video.byteboard.model.page;

public class ZoomInfo {

    private double zoom;
    private double offsetX;
    private double offsetY;

    public double getZoom() {
        return zoom;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }
}
