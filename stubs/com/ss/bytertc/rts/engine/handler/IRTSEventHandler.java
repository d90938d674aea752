/*
 * Stand-in for the event handler interface of the real-time messaging engine's SDK, which no
 * registry here serves: the engine-wide events that the stand-in engine RTS raises. Every method
 * has an empty body, so a handler overrides only what it needs.
 */
package com.ss.bytertc.rts.engine.handler;

import java.nio.ByteBuffer;

public abstract class IRTSEventHandler {

    /** errorCode is 0 on success or one of RTS's ERROR_ codes; elapsed is in milliseconds. */
    public void onLoginResult(String uid, int errorCode, int elapsed) {
    }

    public void onLogout() {
    }

    public void onServerParamsSetResult(int error) {
    }

    public void onMessageReceived(String uid, String message) {
    }

    public void onBinaryMessageReceived(String uid, ByteBuffer message) {
    }

    public void onMessageSendResult(long msgid, int error) {
    }

    public void onServerMessageSendResult(long msgid, int error) {
    }
}
