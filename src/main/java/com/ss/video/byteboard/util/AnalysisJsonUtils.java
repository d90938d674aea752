/*
 * Reads what comes back over the bridge: doApiResult checks a reply's code, and the JSCall and
 * JSRoomManager holders take apart a call from the page and the reply to joinRoom.
 */
package com.ss.video.byteboard.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalysisJsonUtils {

    /** Key of a reply's answer, or of its error text when the call failed. */
    public static final String MSG = "msg";

    /**
     * Returns null when the reply's code is SUCESSS, and otherwise the error text, which is also
     * logged under label.
     */
    public static String doApiResult(String label, JSONObject retValue) {
        int code = retValue.optInt(JsBaseParameterUtils.CODE, -1);
        if (code == JsBaseParameterUtils.SUCESSS) {
            return null;
        }
        String error = retValue.optString(MSG, "code:" + code);
        LogUtil.E(label + " failed, code:" + code + ", msg:" + error);
        return error;
    }

    public static JSCall fromJsonJSCall(JSONObject msg) {
        JSCall jsCall = new JSCall();
        jsCall.serviceName = msg.optString(JsBaseParameterUtils.SERVICE_NAME, null);
        jsCall.args = msg.optJSONArray(JsBaseParameterUtils.ARGS);
        jsCall._instanceId = msg.optString(JsBaseParameterUtils.INSTANCE_ID, null);
        return jsCall;
    }

    public static JSRoomManager fromJsonJSRoomManager(JSONObject retValue) {
        JSRoomManager roomManager = new JSRoomManager();
        roomManager._instanceId = retValue.optString(JsBaseParameterUtils.INSTANCE_ID, null);
        return roomManager;
    }

    /**
     * A call from the page: the service it names, its argument list and the instance it targets.
     */
    public static class JSCall {
        public String serviceName;
        public JSONArray args;
        public String _instanceId;
    }

    /**
     * The reply to joinRoom: the instance id under which the page keeps the joined room.
     */
    public static class JSRoomManager {
        public String _instanceId;
    }
}
