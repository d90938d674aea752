/*
 * Builds the messages that cross the bridge. A call to the web page is one envelope: callType
 * (static, instance or register), serviceName, the target _instanceId and the args list. A reply
 * in either direction carries code (SUCESSS on success), the target _instanceId and the answer
 * under msg; AnalysisJsonUtils reads both shapes back.
 */
package com.ss.video.byteboard.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class JsBaseParameterUtils {

    /** Bridge handler of the page that takes every API call and event registration. */
    public static final String NATIVE2JS_API_CALL = "Native2JS_API_CALL";
    /** Bridge handler of the page that takes the session's monitoring details. */
    public static final String Native2JS_INIT_MONITOR = "Native2JS_INIT_MONITOR";
    /** The reply code of a call that succeeded. */
    public static final int SUCESSS = 0;

    public static final String CALL_TYPE = "callType";
    public static final String SERVICE_NAME = "serviceName";
    public static final String INSTANCE_ID = "_instanceId";
    public static final String ARGS = "args";
    public static final String CODE = "code";

    public static HashMap<String, Object> getStaticJSApiCall(String name, Object... args) {
        return call("static", name, null, args);
    }

    public static HashMap<String, Object> getInstanceJSApiCall(String name, String instanceId, Object... args) {
        return call("instance", name, instanceId, args);
    }

    public static HashMap<String, Object> getInstanceEventRegister(String name, String instanceId) {
        return call("register", name, instanceId);
    }

    public static JSONObject getNativeInstanceToJSApiCall(int code, String instanceId, Object value) {
        HashMap<String, Object> reply = new HashMap<>();
        reply.put(CODE, code);
        reply.put(INSTANCE_ID, instanceId);
        reply.put(AnalysisJsonUtils.MSG, value);
        return new JSONObject(reply);
    }

    private static HashMap<String, Object> call(String callType, String name, String instanceId, Object... args) {
        HashMap<String, Object> message = new HashMap<>();
        message.put(CALL_TYPE, callType);
        message.put(SERVICE_NAME, name);
        message.put(INSTANCE_ID, instanceId);
        message.put(ARGS, new ArrayList<>(Arrays.asList(args)));
        return message;
    }
}
