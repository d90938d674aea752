/*
 * Wraps one RTS engine and the rooms created from it. create builds the engine and keeps the web
 * view, and most other methods forward straight to that engine, so they throw NullPointerException
 * if called before create. Rooms are kept in a concurrent map keyed by room id, and each room gets
 * an event handler bound to the same web view. A local flag records whether login or logout was
 * called last.
 */
package com.ss.video.byteboard.rts;

import com.ss.bytertc.rts.engine.RTS;
import com.ss.bytertc.rts.engine.RTSRoom;
import com.ss.bytertc.rts.engine.handler.IRTSEventHandler;
import com.ss.bytertc.rts.engine.type.MessageConfig;

import dsbridge.DWebView;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class RTSManager {
    private RTS mRTS;
    private boolean loginState;
    private DWebView dWebView;
    private final ConcurrentHashMap<String, RTSRoom> rtsRoomHashMap = new ConcurrentHashMap<>();

    public void create(DWebView webview, String appId, RTSEventHandler handler,
                       JSONObject env) {
        dWebView = webview;
        mRTS = RTS.createRTS(webview.getContext(), appId, handler, env);
    }

    /**
     * Empties the room map and resets the flag without leaving any room; leaving and destroying
     * rooms is done by destroyAllRoom.
     */
    public void destroyRTS() {
        rtsRoomHashMap.clear();
        loginState = false;
        RTS.destroy();
    }

    public void setRtsEventHandler(IRTSEventHandler rtsEventHandler) {
        mRTS.setRtsEventHandler(rtsEventHandler);
    }

    public long login(String token, String userId) {
        // The flag turns true before the engine call, whatever that call returns, so isLogin
        // reports that login was requested, not that it succeeded.
        loginState = true;
        return mRTS.login(token, userId);
    }

    public void logout() {
        loginState = false;
        mRTS.logout();
    }

    public void destroyAllRoom() {
        // Keys are read from a live view; the null check covers a room removed between reading its
        // key and removing it. Each room is taken out of the map as it is destroyed.
        for (String roomId : rtsRoomHashMap.keySet()) {
            RTSRoom currentRoom = rtsRoomHashMap.remove(roomId);
            if (currentRoom != null) {
                currentRoom.leaveRoom();
                currentRoom.destroy();
            }
        }
    }

    public void setServerParams(String signature, String url) {
        mRTS.setServerParams(signature, url);
    }

    public long sendMessage(String userId, String message, MessageConfig config) {
        return mRTS.sendMessage(userId, message, config);
    }

    public long sendBinaryMessage(String userId, byte[] message, MessageConfig config) {
        return mRTS.sendBinaryMessage(userId, message, config);
    }

    public long sendServerMessage(String message) {
        return mRTS.sendServerMessage(message);
    }

    public long sendServerBinaryMessage(byte[] message) {
        return mRTS.sendServerBinaryMessage(message);
    }

    public RTSRoom createRoom(String roomId) {
        RTSRoom room = mRTS.createRoom(roomId);
        // Creating a room under an id that is already in use replaces the earlier room in the map
        // without leaving it.
        room.setRTSRoomEventHandler(new RTSRoomEventHandler(dWebView, roomId));
        rtsRoomHashMap.put(roomId, room);
        return room;
    }

    public RTSRoom getRoom(String roomId) {
        return rtsRoomHashMap.get(roomId);
    }

    public void setRuntimeParameters(JSONObject jsonObject) {
        mRTS.setRuntimeParameters(jsonObject);
    }

    public boolean isLogin() {
        return loginState;
    }
}
