/*
 * The messaging engine's event handler that RTSManager.create hands to the engine. Every event is
 * forwarded to the web page as a call named "RTSEngine.<event>", tagged with the engine's instance
 * id, so the page learns login results, received messages and send results.
 */
package com.ss.video.byteboard.rts;

import com.ss.bytertc.rts.engine.handler.IRTSEventHandler;
import com.ss.video.byteboard.util.AnalysisJsonUtils;
import com.ss.video.byteboard.util.JsBaseParameterUtils;
import com.ss.video.byteboard.util.Utils;

import dsbridge.DWebView;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONObject;

public class RTSEventHandler extends IRTSEventHandler {
    private final DWebView dWebView;
    private final String instanceId;
    /**
     * The manager of the engine this handler listens to.
     */
    private final RTSManager rtsManager;

    public RTSEventHandler(DWebView dWebView, String instanceId, RTSManager rtsManager) {
        this.dWebView = dWebView;
        this.instanceId = instanceId;
        this.rtsManager = rtsManager;
    }

    @Override
    public void onLoginResult(String uid, int errorCode, int elapsed) {
        sendToWeb("RTSEngine.onLoginResult", uid, errorCode, elapsed);
    }

    @Override
    public void onLogout() {
        sendToWeb("RTSEngine.onLogout");
    }

    @Override
    public void onServerParamsSetResult(int error) {
        sendToWeb("RTSEngine.onServerParamsSetResult", error);
    }

    @Override
    public void onMessageReceived(String uid, String message) {
        sendToWeb("RTSEngine.onMessageReceived", uid, message);
    }

    /**
     * Binary content reaches the page as Base64 text.
     */
    @Override
    public void onBinaryMessageReceived(String uid, ByteBuffer message) {
        sendToWeb("RTSEngine.onBinaryMessageReceived", uid, Utils.getByteToBase64String(message));
    }

    @Override
    public void onMessageSendResult(long msgid, int error) {
        sendToWeb("RTSEngine.onMessageSendResult", msgid, error);
    }

    @Override
    public void onServerMessageSendResult(long msgid, int error) {
        sendToWeb("RTSEngine.onServerMessageSendResult", msgid, error);
    }

    private void sendToWeb(String event, Object... args) {
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall(event, instanceId, args);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult(event, (JSONObject) retValue);
        });
    }
}
