/*
 * Describes one board: id, name, pages, board background and, for a board made from a file, its
 * PPTInfo. joinRoom sends one as the room's first board, and getWhiteBoardInfo and
 * getAllWhiteBoardInfo read them back from the page.
 */
package com.ss.video.byteboard.model.page;

import java.util.List;

public class BoardInfo {

    private int boardId;
    private String boardName;
    private List<PageInfo> pages;
    private BackgroundInfo bkInfo;
    private PPTInfo pptInfo;

    public BoardInfo(int boardId, String boardName, List<PageInfo> pages, BackgroundInfo bkInfo) {
        this.boardId = boardId;
        this.boardName = boardName;
        this.pages = pages;
        this.bkInfo = bkInfo;
    }

    public int getBoardId() {
        return boardId;
    }

    public String getBoardName() {
        return boardName;
    }

    public List<PageInfo> getPages() {
        return pages;
    }

    public BackgroundInfo getBkInfo() {
        return bkInfo;
    }

    public PPTInfo getPptInfo() {
        return pptInfo;
    }
}
