/*
 * Groups the shared constants of the whiteboard API. Most are enums in which each constant carries
 * an explicit int code: intValue returns that code and fromValue scans every constant for a match,
 * so a code can be turned into an int and back. The remaining groups are plain int constants held
 * in an annotation and two interfaces. Within each enum the codes are distinct, so the first match
 * fromValue finds is the only one.
 */
package com.ss.video.byteboard.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WhiteBoardDefine {

    /**
     * Declared in descending code order, so ordinal() and intValue() differ; TEST.ordinal() is 0
     * but TEST.intValue() is 2, and code that exchanges the number should use intValue.
     */
    public enum Env {
        TEST(2),
        BOE(1),
        PRODUCT(0);
        private int value;
        Env(int value) {
            this.value = value;
        }
        public int intValue() {
            return this.value;
        }
        public static Env fromValue(int value) {
            for (Env env : Env.values()) {
                if (value == env.value) {
                    return env;
                }
            }
            // An unknown code yields null rather than an exception (for example, fromValue(3)
            // returns null), so callers must check the result before use.
            return null;
        }
    }

    public enum BoardStatus {
        kActive(0),
        kInActive(1);
        private int value;
        BoardStatus(int value) {
            this.value = value;
        }
        public int intValue() {
            return this.value;
        }
        public static BoardStatus fromValue(int value) {
            for (BoardStatus status : BoardStatus.values()) {
                if (value == status.value) {
                    return status;
                }
            }
            return null;
        }
    }

    public enum ViewMode {
        kBroadcast(0),
        kFollow(1),
        kFree(2);
        private int value;
        ViewMode(int value) {
            this.value = value;
        }
        public int intValue() {
            return this.value;
        }
        public static ViewMode fromValue(int value) {
            for (ViewMode mode : ViewMode.values()) {
                if (value == mode.value) {
                    return mode;
                }
            }
            return null;
        }
    }

    public enum LockBoardReason {
        kBoardDataError(0),
        kNetworkCongestion(1),
        kNetworkDisconnect(2),
        kUnknown(3);
        private int value;
        LockBoardReason(int value) {
            this.value = value;
        }
        public int intValue() {
            return this.value;
        }
        public static LockBoardReason fromValue(int value) {
            for (LockBoardReason reason : LockBoardReason.values()) {
                if (value == reason.value) {
                    return reason;
                }
            }
            return null;
        }
    }

    /**
     * Shares the codes 0 and 1 with BoardStatus, but the two are separate types, so one cannot be
     * passed where the other is expected.
     */
    public enum StatusType {
        Active(0),
        Inactive(1);
        private int value;
        StatusType(int value) {
            this.value = value;
        }
        public int intValue() {
            return this.value;
        }
        public static StatusType fromValue(int value) {
            for (StatusType status : StatusType.values()) {
                if (value == status.value) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Codes are not contiguous: 6 is skipped after TEXT, and ERASER, SELECT, DRAG and FILE_ARROW
     * sit at 100 and 1000 to 1002, so intValue cannot serve as an array index.
     */
    public enum EditType {
        PEN(0),
        SHAPE_LINE(1),
        SHAPE_ARROW(2),
        SHAPE_RECT(3),
        SHAPE_CIRCLE(4),
        TEXT(5),
        LASER_PEN(7),
        ERASER(100),
        SELECT(1000),
        DRAG(1001),
        FILE_ARROW(1002);

        private int value;
        EditType(int value) {
            this.value = value;
        }
        public int intValue() {
            return this.value;
        }
        public static EditType fromValue(int value) {
            // Unlike the other fromValue methods, this one never returns null: result starts as
            // PEN and stays so when nothing matches, so fromValue(6) returns PEN, the same as a
            // real 0.
            EditType result = EditType.PEN;
            for (EditType editType : EditType.values()) {
                if (value == editType.value) {
                    result = editType;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * The codes run 0 to 7 in declaration order, so here ordinal() equals intValue().
     */
    public enum ConnectionState {
        kConnectionStart(0),
        kConnectionStateDisconnected(1),
        kConnectionStateConnecting(2),
        kConnectionStateConnected(3),
        kConnectionStateReconnecting(4),
        kConnectionStateReconnected(5),
        kConnectionStateLost(6),
        kConnectionStateFailed(7);
        private int value;
        ConnectionState(int value) {
            this.value = value;
        }
        public int intValue() {
            return this.value;
        }
        public static ConnectionState fromValue(int value) {
            for (ConnectionState state : ConnectionState.values()) {
                if (value == state.value) {
                    return state;
                }
            }
            return null;
        }
    }

    public enum ImageLoadStatus {
        LOADING(0),
        END(1),
        ERROR(2);
        private int value;
        ImageLoadStatus(int value) {
            this.value = value;
        }
        public int intValue() {
            return this.value;
        }
        public static ImageLoadStatus fromValue(int value) {
            for (ImageLoadStatus status : ImageLoadStatus.values()) {
                if (value == status.value) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * SOURCE retention means the annotation is dropped at compile time, but its int fields remain
     * ordinary constants, usable as LogLevel.LOG_LEVEL_INFO.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogLevel {
        int LOG_LEVEL_DEBUG = 0;
        int LOG_LEVEL_INFO = 1;
        int LOG_LEVEL_WARN = 2;
        int LOG_LEVEL_ERROR = 3;
    }

    /**
     * Plain int constants rather than an enum, with no fromValue lookup; codes run 0 to 3.
     */
    public interface PlaybackState {
        int INIT = 0;
        int PAUSE = 1;
        int START = 2;
        int END = 3;
    }

    /**
     * Codes fall into bands: 0 for the default, 101 and 102 for the PREPARE reasons, and 601 to
     * 604 for FINISH and the ERROR reasons.
     */
    public interface PlaybackReason {
        int DEFAULT = 0;
        int PREPARE_FOR_START = 101;
        int PREPARE_FOR_SEEK = 102;
        int FINISH = 601;
        int ERROR_DATA_EMPTY = 602;
        int ERROR_DATA_ERROR = 603;
        int ERROR_DOWNLOAD_FAIL = 604;
    }
}
