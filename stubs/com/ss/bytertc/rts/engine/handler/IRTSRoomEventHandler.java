/*
 * Stand-in for the room event handler interface of the real-time messaging engine's SDK, which no
 * registry here serves: the events that a stand-in RTSRoom raises. Every method has an empty body.
 */
package com.ss.bytertc.rts.engine.handler;

public abstract class IRTSRoomEventHandler {

    /** state is one of RTSRoom's STATE_ codes; extraInfo is JSON text. */
    public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
    }

    public void onLeaveRoom() {
    }
}
