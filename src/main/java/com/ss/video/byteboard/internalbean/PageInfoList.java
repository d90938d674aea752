/*
 * A plain data holder for a service call: a call type, an instance id, a service name and a list
 * of argument entries. Each entry gives a board id, a callback id, current and insert page ids, a
 * list of PageInfo and paging progress. Every member is a bare getter or setter with no checks, so
 * unset strings and lists read back as null and unset ints as 0.
 */
package com.ss.video.byteboard.internalbean;

import com.ss.video.byteboard.model.page.PageInfo;

import java.util.List;

public class PageInfoList {

    private String callType;
    private String _instanceId;
    private String serviceName;
    /**
     * Stored and returned by reference, so changes made to the list obtained from getArgs show up
     * in this object.
     */
    private List<ArgsBean> args;

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String get_instanceId() {
        return _instanceId;
    }

    public void set_instanceId(String _instanceId) {
        this._instanceId = _instanceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<ArgsBean> getArgs() {
        return args;
    }

    public void setArgs(List<ArgsBean> args) {
        this.args = args;
    }

    /**
     * One argument entry; none of its fields depend on each other or on the enclosing object.
     */
    public static class ArgsBean {

        private String callback_id;
        private int boardId;
        private String currentPageId;
        private String insertPageId;
        /**
         * Kept by reference like args, and null until setPages is called.
         */
        private List<PageInfo> pages;
        private int progress; // 当前第几页
        private int totalCount; // 总页码

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public String getCallback_id() {
            return callback_id;
        }

        public void setCallback_id(String callback_id) {
            this.callback_id = callback_id;
        }

        public int getBoardId() {
            return boardId;
        }

        public void setBoardId(int boardId) {
            this.boardId = boardId;
        }

        public String getCurrentPageId() {
            return currentPageId;
        }

        public void setCurrentPageId(String currentPageId) {
            this.currentPageId = currentPageId;
        }

        public String getInsertPageId() {
            return insertPageId;
        }

        public void setInsertPageId(String insertPageId) {
            this.insertPageId = insertPageId;
        }

        public List<PageInfo> getPages() {
            return pages;
        }

        public void setPages(List<PageInfo> pages) {
            this.pages = pages;
        }

    }
}
