/*
 * Cursors shown for users on the board; CursorType names the kinds of cursor whose look
 * WhiteBoard.setCursorStyle sets, each with the int code the web page uses.
 */
package com.ss.video.byteboard.model.page;

public class UserCursorInfo {

    public enum CursorType {
        kPen(0),
        kEraser(1),
        kLaserPen(2),
        kSelect(3);
        private int value;
        CursorType(int value) {
            this.value = value;
        }
        public int intValue() {
            return this.value;
        }
    }
}
