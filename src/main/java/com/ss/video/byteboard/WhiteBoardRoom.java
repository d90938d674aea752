/*
 * Declares the room that holds whiteboards addressed by int board id: leaving or destroying the
 * room, creating plain or file-based boards, removing, switching and looking up boards, and
 * controlling playback. Every method is abstract, so all behaviour lives in a subclass.
 */
package com.ss.video.byteboard;

import com.ss.video.byteboard.constant.WhiteBoardDefine;
import com.ss.video.byteboard.model.page.BackgroundInfo;
import com.ss.video.byteboard.model.page.BoardInfo;
import com.ss.video.byteboard.model.page.PPTInfo;
import com.ss.video.byteboard.model.page.PageInfo;

import java.util.List;

public abstract class WhiteBoardRoom {

    public abstract String getRoomID();

    public abstract void getRoomStatus(OnResult<WhiteBoardDefine.StatusType> onResult);

    public abstract void leaveRoom();

    public abstract void destroyRoom();

    public abstract void createWhiteBoard(int boardId, List<PageInfo> pageInfos, BackgroundInfo background, String boardName);

    public abstract void createFileWhiteBoard(int boardId, String boardName, PPTInfo pptInfo);

    public abstract void removeWhiteBoard(int boardId);

    public abstract void switchWhiteBoard(int boardId);

    /**
     * Returns the board directly, while getWhiteBoardInfo and getAllWhiteBoardInfo deliver
     * BoardInfo through an OnResult callback.
     */
    public abstract WhiteBoard getWhiteBoard(int boardId);

    public abstract WhiteBoard getCurrentWhiteBoard();

    public abstract int getCurrentWhiteBoardID();

    public abstract void getWhiteBoardInfo(int boardId, OnResult<BoardInfo> onResult);

    public abstract void getAllWhiteBoardInfo(OnResult<List<BoardInfo>> onResult);

    public abstract void startPlayback();

    public abstract void pausePlayback();

    public abstract void stopPlayback();

    /**
     * ts is a long position, and the Boolean outcome arrives in onResult rather than being
     * returned.
     */
    public abstract void setPlaybackProgress(long ts, OnResult<Boolean> onResult);
}
