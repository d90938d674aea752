/*
 * Stand-in for a room of the maker's real-time messaging SDK, which no registry here serves. It
 * keeps the room's state (created, joined, left, destroyed) and reports each change to its handler
 * on the main looper, as the stand-in engine RTS does.
 */
package com.ss.bytertc.rts.engine;

import com.ss.bytertc.rts.engine.handler.IRTSRoomEventHandler;

public class RTSRoom {
    public static final int STATE_JOINED = 0;
    public static final int STATE_CREATED = 1;
    public static final int STATE_DESTROYED = 2;
    public static final int STATE_LEFT = 3;

    private final RTS engine;
    private final String roomId;
    private IRTSRoomEventHandler handler;
    private int state = STATE_CREATED;
    private String joinedAs;

    RTSRoom(RTS engine, String roomId) {
        this.engine = engine;
        this.roomId = roomId;
    }

    public void setRTSRoomEventHandler(IRTSRoomEventHandler handler) {
        this.handler = handler;
    }

    /** Returns 0, or an RTS ERROR_ code when the room is gone or the engine has no user. */
    public int joinRoom() {
        if (state == STATE_DESTROYED) {
            return RTS.ERROR_INVALID_ROOM;
        }
        if (engine.getUserId() == null) {
            return RTS.ERROR_NOT_LOGGED_IN;
        }
        joinedAs = engine.getUserId();
        state = STATE_JOINED;
        reportState(joinedAs, STATE_JOINED);
        return RTS.ERROR_OK;
    }

    public void leaveRoom() {
        if (state != STATE_JOINED) {
            return;
        }
        state = STATE_LEFT;
        engine.post(() -> {
            IRTSRoomEventHandler h = handler;
            if (h != null) {
                h.onLeaveRoom();
            }
        });
    }

    public void destroy() {
        if (state == STATE_DESTROYED) {
            return;
        }
        state = STATE_DESTROYED;
        engine.removeRoom(this);
        reportState(joinedAs, STATE_DESTROYED);
    }

    String getRoomId() {
        return roomId;
    }

    void created() {
        reportState(engine.getUserId(), STATE_CREATED);
    }

    private void reportState(String uid, int newState) {
        engine.post(() -> {
            IRTSRoomEventHandler h = handler;
            if (h != null) {
                h.onRoomStateChanged(roomId, uid, newState, "{}");
            }
        });
    }
}
