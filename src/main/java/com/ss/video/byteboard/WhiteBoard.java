/*
 * Declares the operations on one whiteboard: tool and style settings, image insertion, undo and
 * redo, page creation, removal and navigation, backgrounds, view mode, zoom, snapshot export and
 * PPT stepping. Every method is abstract, so all behaviour lives in a subclass. Apart from the
 * room and board id getters, queries return nothing and hand their answer to an OnResult argument,
 * so a caller must read results in that callback rather than from a return value. setEventHandler
 * takes the IWhiteBoardEventHandler type, whose callbacks cover the same areas.
 */
package com.ss.video.byteboard;

import android.graphics.Rect;

import com.ss.video.byteboard.constant.WhiteBoardDefine;
import com.ss.video.byteboard.model.page.BackgroundInfo;
import com.ss.video.byteboard.model.page.CursorInfo;
import com.ss.video.byteboard.model.page.PPTInfo;
import com.ss.video.byteboard.model.page.PageInfo;
import com.ss.video.byteboard.model.page.ShapeStyle;
import com.ss.video.byteboard.model.page.UserCursorInfo;

import java.util.HashMap;
import java.util.List;

public abstract class WhiteBoard {

    public abstract String getWhiteBoardRoomId();

    public abstract int getWhiteBoardId();

    public abstract void setEventHandler(IWhiteBoardEventHandler whiteBoardEventHandler);

    public abstract void setWritable(boolean writable);

    public abstract void setEditType(WhiteBoardDefine.EditType editType);

    public abstract void setPenSize(float size);

    public abstract void setPenColor(int color);

    public abstract void setShapeSize(float size);

    public abstract void setShapeColor(int color);

    public abstract void setTextFontSize(float size);

    public abstract void setTextColor(int color);

    public abstract void setSelectionBoxStyle(ShapeStyle shapeStyle);

    public abstract void enableCursorSync(boolean cursorSync);

    public abstract void setCursorStyle(HashMap<UserCursorInfo.CursorType, CursorInfo> dictionary);

    /**
     * The String outcome comes through onResult, not as a return value, and the placement is given
     * as an android.graphics.Rect.
     */
    public abstract void addImage(String imagePath, Rect rect, OnResult<String> onResult);

    public abstract void undo();

    public abstract void redo();

    public abstract void clearPage();

    public abstract void createPages(List<PageInfo> pageInfos, int insertAfterPageIndex, boolean autoFlip);

    public abstract void removePages(List<String> pages, int flipPageIndex);

    public abstract void flipPage(int index);

    public abstract void flipNextPage();

    public abstract void flipPrevPage();

    public abstract void setPageBackground(BackgroundInfo bkInfo);

    public abstract void setBoardBackground(BackgroundInfo bkInfo);

    public abstract void getCurrentPageInfo(OnResult<PageInfo> onResult);

    public abstract void getCurrentPageIndex(OnResult<Integer> onResult);

    public abstract void getPageInfoByIndex(int index, OnResult<PageInfo> onResult);

    public abstract void getAllPageInfo(OnResult<List<PageInfo>> onResult);

    public abstract void getPageCount(OnResult<Integer> onResult);

    public abstract void setViewMode(WhiteBoardDefine.ViewMode viewMode);

    /**
     * The mode comes back as an Integer, not the ViewMode enum that setViewMode takes;
     * WhiteBoardDefine.ViewMode.fromValue maps it back and yields null for any number outside 0 to
     * 2.
     */
    public abstract void getViewMode(OnResult<Integer> onResult);

    public abstract void zoomIn(double zoomStep);

    public abstract void zoomOut(double zoomStep);

    /**
     * The zoom factor is a double, while the centre point is given in whole int coordinates.
     */
    public abstract void zoomTo(double zoomFactor, int zoomCenterX, int zoomCenterY);

    public abstract void resetZoom();

    public abstract void getZoomFactor(OnResult<Double> onResult);

    public abstract void setMaxZoom(double maxZoomFactor);

    /**
     * pageIndex is a boxed Integer, so null is an accepted argument here, unlike the int index of
     * flipPage and getPageInfoByIndex.
     */
    public abstract void exportSnapshot(Integer pageIndex, boolean withElements, boolean withBackground);

    public abstract void getCurrentPageId(OnResult<String> onResult);

    public abstract void getPptInfo(OnResult<PPTInfo> onResult);

    public abstract void pptNextStep();

    public abstract void pptPrevStep();

    public abstract void getPptCurrentStep(OnResult<Integer> onResult);

    public abstract void getPptStepCount(OnResult<Integer> onResult);

}
