/*
 * Stand-in for the message delivery options of the real-time messaging engine's SDK, which no
 * registry here serves. The stand-in engine delivers in-process, so every option arrives in order.
 */
package com.ss.bytertc.rts.engine.type;

public enum MessageConfig {
    RELIABLE_ORDERED(0),
    UNRELIABLE_ORDERED(1),
    UNRELIABLE_UNORDERED(2);
    private final int id;
    MessageConfig(int id) {
        this.id = id;
    }
    /** Returns null for an id that names no option. */
    public static MessageConfig fromId(int id) {
        for (MessageConfig config : values()) {
            if (config.id == id) {
                return config;
            }
        }
        return null;
    }
}
