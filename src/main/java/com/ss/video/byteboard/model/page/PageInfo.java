/*
 * One page of a board: its id and its background, which may be null.
 */
package com.ss.video.byteboard.model.page;

public class PageInfo {

    private String pageId;
    private BackgroundInfo bkInfo;

    public PageInfo(String pageId, BackgroundInfo bkInfo) {
        this.pageId = pageId;
        this.bkInfo = bkInfo;
    }

    public static PageInfo create(String pageId, BackgroundInfo bkInfo) {
        return new PageInfo(pageId, bkInfo);
    }

    public String getPageId() {
        return pageId;
    }

    public BackgroundInfo getBkInfo() {
        return bkInfo;
    }
}
