/*
 * A plain data holder with the same envelope as PageInfoList: call type, instance id, service name
 * and an argument list. Its argument entries carry a board id, a callback id, a user id, an
 * elapsed count, a nested board descriptor with its own type and instance id, and a PPTInfo. The
 * accessors only read or write fields, with no checks and no derived values.
 */
package com.ss.video.byteboard.internalbean;

import com.ss.video.byteboard.model.page.PPTInfo;

import java.util.List;

public class WhiteBoards {

    private String callType;
    private String _instanceId;
    private String serviceName;
    private List<ArgsBean> args;

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String get_instanceId() {
        return _instanceId;
    }

    public void set_instanceId(String _instanceId) {
        this._instanceId = _instanceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<ArgsBean> getArgs() {
        return args;
    }

    public void setArgs(List<ArgsBean> args) {
        this.args = args;
    }

    public static class ArgsBean {

        private int boardId;
        private String callback_id;
        /**
         * Has a getter but no setter in this class, so no code here assigns it; it stays null
         * unless it is set through field-level reflection.
         */
        private WhiteBoardBean whiteBoard;

        private String userId;

        /**
         * Plain int with no unit enforced here; it reads 0 until setElapsed is called.
         */
        private int elapsed;

        /**
         * Like whiteBoard, it can be read through getPPTInfo but is never assigned by code in this
         * class.
         */
        private PPTInfo pptInfo;

        public void setBoardId(int boardId) {
            this.boardId = boardId;
        }

        public int getBoardId() {
            return boardId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }

        public String getCallback_id() {
            return callback_id;
        }

        public void setCallback_id(String callback_id) {
            this.callback_id = callback_id;
        }

        public WhiteBoardBean getWhite_board() {
            return whiteBoard;
        }

        public PPTInfo getPPTInfo() {
            return pptInfo;
        }

        public int getElapsed() {
            return elapsed;
        }

        public void setElapsed(int elapsed) {
            this.elapsed = elapsed;
        }

        /**
         * Type and instance id pair for the board; both stay null until set.
         */
        public static class WhiteBoardBean {

            private String _type;
            private String _instanceId;

            public String get_type() {
                return _type;
            }

            public void set_type(String _type) {
                this._type = _type;
            }

            public String get_instanceId() {
                return _instanceId;
            }

            public void set_instanceId(String _instanceId) {
                this._instanceId = _instanceId;
            }
        }
    }

}
