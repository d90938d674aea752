/*
 * Callbacks for room-level events: board creation, removal and switching, playback loading, state
 * and progress, and connection state. Each has an empty default body, so subclasses override only
 * what they need.
 */
package com.ss.video.byteboard;

import com.ss.video.byteboard.constant.WhiteBoardDefine;
import com.ss.video.byteboard.model.page.PPTInfo;

public abstract class IWhiteBoardRoomEventHandler {
    public void onError(String errorCode, String message) {
    }

    public void onCreateWhiteBoard(String userID, int boardId, WhiteBoard whiteBoard, PPTInfo pptInfo) {

    }

    public void onRemoveWhiteBoard(String userID, int boardId, PPTInfo pptInfo) {
    }

    public void onCurrentWhiteBoardChanged(String userID, int activeBoardId, WhiteBoard newBoard) {
    }

    public void onPlaybackDataLoaded(long startTimestamp, long endTimestamp) {

    }

    /**
     * State and reason arrive as plain ints, the same type as the constants in
     * WhiteBoardDefine.PlaybackState and PlaybackReason.
     */
    public void onPlaybackStateChanged(int state, int reason) {

    }

    public void onPlaybackProgressUpdate(long progress, long total) {

    }

    public void onConnectionStateChanged(WhiteBoardDefine.ConnectionState state) {
    }
}
