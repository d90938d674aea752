/*
 * Stand-in for the engine of the maker's real-time messaging SDK, which no registry here serves.
 * It works in-process: login records the user, a message to a user id reaches the engine logged in
 * as that user (itself included), and rooms keep their state. Like the real engine it answers
 * through its handlers, on the main looper, after the call returns. There is no server: messages
 * to the server are only accepted once server parameters are set, and go no further.
 */
package com.ss.bytertc.rts.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ss.bytertc.rts.engine.handler.IRTSEventHandler;
import com.ss.bytertc.rts.engine.type.MessageConfig;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class RTS {
    public static final String SDK_VERSION = "rts-stand-in-1.0";
    public static final int ERROR_OK = 0;
    public static final int ERROR_INVALID_USER = -1;
    public static final int ERROR_NOT_LOGGED_IN = -2;
    public static final int ERROR_ALREADY_LOGGED_IN = -3;
    public static final int ERROR_USER_OFFLINE = -4;
    public static final int ERROR_NO_SERVER = -5;
    public static final int ERROR_INVALID_ROOM = -6;

    /** Engines by the user each is logged in as: where a message to that user goes. */
    private static final Map<String, RTS> loggedIn = new ConcurrentHashMap<>();
    private static RTS current;

    private final Handler callbackHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String appId;
    private final JSONObject parameters;
    private final Map<String, RTSRoom> rooms = new ConcurrentHashMap<>();
    private IRTSEventHandler handler;
    private String userId;
    private String serverSignature;
    private String serverUrl;
    private long nextMessageId = 1;

    private RTS(Context context, String appId, IRTSEventHandler handler, JSONObject parameters) {
        this.context = context;
        this.appId = appId;
        this.handler = handler;
        this.parameters = parameters == null ? new JSONObject() : parameters;
    }

    public static RTS createRTS(Context context, String appId, IRTSEventHandler handler, JSONObject parameters) {
        current = new RTS(context, appId, handler, parameters);
        return current;
    }

    /** Clears the engine made last: its login and its rooms go, and it reports nothing more. */
    public static void destroy() {
        if (current == null) {
            return;
        }
        if (current.userId != null) {
            loggedIn.remove(current.userId, current);
        }
        current.rooms.clear();
        current.userId = null;
        current.handler = null;
        current = null;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public void setRtsEventHandler(IRTSEventHandler handler) {
        this.handler = handler;
    }

    public long login(String token, String uid) {
        long start = SystemClock.elapsedRealtime();
        int error = ERROR_OK;
        if (uid == null || uid.isEmpty()) {
            error = ERROR_INVALID_USER;
        } else if (userId != null || loggedIn.containsKey(uid)) {
            error = ERROR_ALREADY_LOGGED_IN;
        } else {
            userId = uid;
            loggedIn.put(uid, this);
        }
        int result = error;
        int elapsed = (int) (SystemClock.elapsedRealtime() - start);
        report(h -> h.onLoginResult(uid, result, elapsed));
        return error;
    }

    public void logout() {
        if (userId == null) {
            return;
        }
        loggedIn.remove(userId, this);
        userId = null;
        report(IRTSEventHandler::onLogout);
    }

    public void setServerParams(String signature, String url) {
        int error = url == null || url.isEmpty() ? ERROR_NO_SERVER : ERROR_OK;
        if (error == ERROR_OK) {
            serverSignature = signature;
            serverUrl = url;
        }
        report(h -> h.onServerParamsSetResult(error));
    }

    public long sendMessage(String uid, String message, MessageConfig config) {
        return deliver(uid, target -> target.report(h -> h.onMessageReceived(userId, message)));
    }

    public long sendBinaryMessage(String uid, byte[] message, MessageConfig config) {
        byte[] copy = message.clone();
        return deliver(uid, target -> target.report(h -> h.onBinaryMessageReceived(userId, ByteBuffer.wrap(copy))));
    }

    public long sendServerMessage(String message) {
        return toServer();
    }

    public long sendServerBinaryMessage(byte[] message) {
        return toServer();
    }

    public RTSRoom createRoom(String roomId) {
        RTSRoom room = new RTSRoom(this, roomId);
        rooms.put(roomId, room);
        room.created();
        return room;
    }

    public void setRuntimeParameters(JSONObject jsonObject) {
        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                parameters.put(key, jsonObject.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    String getUserId() {
        return userId;
    }

    void removeRoom(RTSRoom room) {
        rooms.remove(room.getRoomId(), room);
    }

    /** Runs the callback on the main looper with the handler set at that moment, if any. */
    void report(Consumer<IRTSEventHandler> event) {
        callbackHandler.post(() -> {
            IRTSEventHandler h = handler;
            if (h != null) {
                event.accept(h);
            }
        });
    }

    void post(Runnable runnable) {
        callbackHandler.post(runnable);
    }

    private synchronized long deliver(String uid, Consumer<RTS> delivery) {
        long msgid = nextMessageId++;
        RTS target = uid == null ? null : loggedIn.get(uid);
        int error = userId == null ? ERROR_NOT_LOGGED_IN : target == null ? ERROR_USER_OFFLINE : ERROR_OK;
        if (error == ERROR_OK) {
            delivery.accept(target);
        }
        report(h -> h.onMessageSendResult(msgid, error));
        return msgid;
    }

    private synchronized long toServer() {
        long msgid = nextMessageId++;
        int error = userId == null ? ERROR_NOT_LOGGED_IN : serverUrl == null ? ERROR_NO_SERVER : ERROR_OK;
        report(h -> h.onServerMessageSendResult(msgid, error));
        return msgid;
    }
}
