/*
 * Defines the callbacks for a single whiteboard, one method per event: errors, locking, undo and
 * redo availability, page creation and removal, page index and count, backgrounds, zoom,
 * snapshots, image loading and PPT steps. Every method has an empty body, so a subclass overrides
 * only the events it handles and inherits a no-op for the rest. WhiteBoard.setEventHandler takes
 * an instance of this class.
 */
package com.ss.video.byteboard;

import com.ss.video.byteboard.constant.WhiteBoardDefine;
import com.ss.video.byteboard.model.page.BackgroundInfo;
import com.ss.video.byteboard.model.page.PageInfo;

import java.util.List;

public abstract class IWhiteBoardEventHandler {

    public void onError(String errorCode, String message) {
    }

    public void onBoardLock(boolean isLocked, String error) {
    }

    public void onCanUndoStateChanged(boolean canUndo) {
    }

    public void onCanRedoStateChanged(boolean canRedo) {
    }

    public void onCreatePagesProgress(int boardId, List<PageInfo> pageInfos, String insertPageId, int progress, int totalCount) {
    }

    public void onRemovePages(String userId, int whiteBoardID, List<String> pageIDs) {
    }

    public void onClearPage() {
    }

    public void onPageIndexChanged(int currentIndex) {
    }

    public void onPageCountChanged(int totalCount) {
    }

    /**
     * The board is named here by a String boardID, while onBoardBackgroundChanged and
     * onRemovePages take an int board id.
     */
    public void onPageBackgroundChanged(String userID, String boardID, String pageID, BackgroundInfo bkInfo) {
    }

    public void onBoardBackgroundChanged(String userID, int boardId, BackgroundInfo bkInfo) {
    }

    public void onZoomInfoChanged(double zoomFactor, double zoomOffsetX, double zoomOffsetY) {

    }

    public void onExportSnapshot(int pageIndex, String absolutePath) {

    }

    public void onImageLoading(WhiteBoardDefine.ImageLoadStatus imageLoadStatus, String pageId, int boardId, String imageUrl) {
    }

    public void onPptStepChanged(String userId, int currentStep, int totalStep, int currentPageIndex) {
    }
}
