/*
 * Entry point of the library. create builds the manager, which loads the whiteboard page into a
 * web view added to the given ViewGroup and reports through OnResult once the page is ready; the
 * manager then joins rooms, and destroy releases it. logPath, deviceID and aID are settings read
 * when the manager is created, so they are set before create.
 */
package com.ss.video.byteboard;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ss.video.byteboard.constant.WhiteBoardDefine;
import com.ss.video.byteboard.internal.WhiteBoardRoomManagerImpl;
import com.ss.video.byteboard.model.page.BoardInfo;

public abstract class WhiteBoardRoomManager {

    public static String logPath;
    public static String deviceID;
    public static String aID;

    private static WhiteBoardRoomManagerImpl instance;

    public static void create(Context context, String appId, ViewGroup view, OnResult<WhiteBoardRoomManager> onResult) {
        instance = new WhiteBoardRoomManagerImpl(context, appId, view, onResult);
    }

    public static void destroy() {
        if (instance != null) {
            instance.doDestroy();
            instance = null;
        }
    }

    public abstract void setEnv(WhiteBoardDefine.Env env);

    public abstract void joinRoom(String roomID, String userID, String token, BoardInfo boardInfo,
                                  IWhiteBoardRoomEventHandler whiteBoardRoomEventHandler,
                                  OnResult<WhiteBoardRoom> onResult);

    /**
     * Returns 0 when the room was known to this manager and -1 otherwise.
     */
    public abstract int destroyWhiteBoardRoom(WhiteBoardRoom whiteBoardRoom);

    public abstract WhiteBoardRoom getWhiteBoardRoom(String roomID);

    public abstract WebView getView();
}
