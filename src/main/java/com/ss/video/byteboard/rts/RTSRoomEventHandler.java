/*
 * The event handler of one messaging room, set by RTSManager.createRoom. Every event is forwarded
 * to the web page as a call named "RTSRoom.<event>", tagged with the room id, so the page learns
 * when the room is created, joined, left or destroyed.
 */
package com.ss.video.byteboard.rts;

import com.ss.bytertc.rts.engine.handler.IRTSRoomEventHandler;
import com.ss.video.byteboard.util.AnalysisJsonUtils;
import com.ss.video.byteboard.util.JsBaseParameterUtils;

import dsbridge.DWebView;

import java.util.HashMap;

import org.json.JSONObject;

public class RTSRoomEventHandler extends IRTSRoomEventHandler {
    private final DWebView dWebView;
    private final String roomId;

    public RTSRoomEventHandler(DWebView dWebView, String roomId) {
        this.dWebView = dWebView;
        this.roomId = roomId;
    }

    @Override
    public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
        sendToWeb("RTSRoom.onRoomStateChanged", roomId, uid, state, extraInfo);
    }

    @Override
    public void onLeaveRoom() {
        sendToWeb("RTSRoom.onLeaveRoom");
    }

    private void sendToWeb(String event, Object... args) {
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall(event, roomId, args);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult(event, (JSONObject) retValue);
        });
    }
}
