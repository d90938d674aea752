/*
 * Settings of the library. webUrl is the whiteboard page that the web view loads; it defaults to
 * the page packaged with the app and may be pointed elsewhere before the manager is created.
 */
package com.ss.video.byteboard.constant;

public class Config {

    public static String webUrl = "file:///android_asset/whiteboard/index.html";
}
