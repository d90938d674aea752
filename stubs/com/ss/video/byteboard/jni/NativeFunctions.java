/*
 * Stand-in for the whiteboard SDK's native layer, a JNI library that no registry here serves. It
 * keeps the settings it is given and appends every API call and page callback it is told of as one
 * line to api.log in the log location, so a run can read what was reported.
 */
package com.ss.video.byteboard.jni;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class NativeFunctions {
    public static final String LOG_FILE = "api.log";

    private static String logLocation;
    private static String deviceId;
    private static String aid;
    private static boolean sdkInitialized;

    public static void nativeSetLogLocation(String path) {
        logLocation = path;
    }

    public static void nativeSetDeviceID(String id) {
        deviceId = id;
    }

    public static void nativeSetAid(String appId) {
        aid = appId;
    }

    public static void nativeInitSdk() {
        sdkInitialized = true;
    }

    public static void nativeReleaseSdk() {
        sdkInitialized = false;
    }

    public static void nativeWhiteBoardAPICall(String api, String roomId, int boardId, String result, String args) {
        append("call", api, roomId, boardId, result, args);
    }

    public static void nativeWhiteBoardAPICallback(String api, String roomId, int boardId, String result, String args) {
        append("callback", api, roomId, boardId, result, args);
    }

    private static synchronized void append(String kind, String api, String roomId, int boardId, String result, String args) {
        if (logLocation == null) {
            return;
        }
        String line = kind + " " + api + " room:" + roomId + " board:" + boardId + " result:" + result
                + " args:" + args + " device:" + deviceId + " aid:" + aid + " sdk:" + sdkInitialized + "\n";
        try (FileWriter writer = new FileWriter(new File(logLocation, LOG_FILE), true)) {
            writer.write(line);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
