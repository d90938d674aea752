/*
 * The reply to getAllWhiteBoardInfo as Gson reads it: the list of boards under msg.
 */
package com.ss.video.byteboard.internalbean;

import com.ss.video.byteboard.model.page.BoardInfo;

import java.util.List;

public class BoardInfoList {

    private List<BoardInfo> msg;

    public List<BoardInfo> getMsg() {
        return msg;
    }
}
