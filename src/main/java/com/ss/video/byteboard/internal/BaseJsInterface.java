/*
 * Implemented by the room and the board: registerJsCallMethod tells the web page which events of
 * this instance the app listens to.
 */
package com.ss.video.byteboard.internal;

public interface BaseJsInterface {

    void registerJsCallMethod();
}
