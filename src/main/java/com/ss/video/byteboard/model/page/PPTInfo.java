/*
 * Holds three strings (file id, title and custom arguments) and can copy them into a key/value
 * map.
 */
package com.ss.video.byteboard.model.page;

import java.util.HashMap;

public class PPTInfo {

    private String fileId;
    private String customArgs;
    private String title;

    /**
     * The argument order is fileId, title, customArgs, which differs from the field declaration
     * order; create takes the same order.
     */
    public PPTInfo(String fileId, String title, String customArgs) {
        this.fileId = fileId;
        this.title = title;
        this.customArgs = customArgs;
    }

    public static PPTInfo create(String fileId, String title, String customArgs) {
        return new PPTInfo(fileId, title, customArgs);
    }

    public String getCustomArgs() {
        return customArgs;
    }

    public void setCustomArgs(String customArgs) {
        this.customArgs = customArgs;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Builds a new map on each call, so callers may change it freely. Null fields still appear as
     * keys with null values, because HashMap accepts nulls.
     */
    public HashMap<String, Object> getMapParams() {
        HashMap<String, Object> args = new HashMap<>();
        args.put("fileId", fileId);
        args.put("title", title);
        args.put("customArgs", customArgs);
        return args;
    }
}
