/*
 * Runs a whiteboard room by bridging app calls to a JavaScript engine in a DWebView. Each
 * operation first reports itself through NativeFunctions.nativeWhiteBoardAPICall, then sends a
 * call map scoped to this room's instanceId through the web view. It gets the reply later in a
 * callback that AnalysisJsonUtils.doApiResult checks, and a null result counts as success. Events
 * flow the other way: the constructor registers with JS for each "on"-prefixed method of the app's
 * handler class, and the internal handler updates the board map and active board id before posting
 * each event to the main thread. In this class, that internal handler is the only place that
 * changes the board map or the active id.
 */
package com.ss.video.byteboard.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.ss.video.byteboard.IWhiteBoardRoomEventHandler;
import com.ss.video.byteboard.OnResult;
import com.ss.video.byteboard.WhiteBoard;
import com.ss.video.byteboard.WhiteBoardRoom;
import com.ss.video.byteboard.constant.WhiteBoardDefine;
import com.ss.video.byteboard.internalbean.BoardInfoList;
import com.ss.video.byteboard.jni.NativeFunctions;
import com.ss.video.byteboard.model.page.BackgroundInfo;
import com.ss.video.byteboard.model.page.BoardInfo;
import com.ss.video.byteboard.model.page.PPTInfo;
import com.ss.video.byteboard.model.page.PageInfo;
import com.ss.video.byteboard.util.AnalysisJsonUtils;
import com.ss.video.byteboard.util.JsBaseParameterUtils;

import dsbridge.DWebView;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WhiteBoardRoomImpl extends WhiteBoardRoom implements BaseJsInterface {
    private final String roomID;
    private final String instanceId;
    private final String userID;
    private final IWhiteBoardRoomEventHandler whiteBoardRoomEventHandler;
    private final DWebView dWebView;
    /**
     * Maps board id to board. Only onCreateWhiteBoard and onRemoveWhiteBoard write to it, and the
     * getters read it, so a concurrent map lets those reads and writes run on different threads
     * without locking.
     */
    private final ConcurrentHashMap<Integer, WhiteBoard> whiteBoardHashMap = new ConcurrentHashMap<>();
    /**
     * Stays 0 until the first onCurrentWhiteBoardChanged event sets it.
     */
    private int mActiveBoardId;
    /**
     * Bound to the main looper, so every event the internal handler forwards reaches the app on
     * the main thread, whatever thread raised it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * registerJsCallMethod runs last because it needs the handler, instanceId and dWebView already
     * assigned. A null event handler throws at its getClass call.
     */
    WhiteBoardRoomImpl(String roomID,
                       String userID,
                       String instanceId,
                       DWebView dWebView,
                       IWhiteBoardRoomEventHandler whiteBoardRoomEventHandler) {
        this.roomID = roomID;
        this.userID = userID;
        this.instanceId = instanceId;
        this.dWebView = dWebView;
        this.whiteBoardRoomEventHandler = whiteBoardRoomEventHandler;
        registerJsCallMethod();
    }

    @Override
    public void leaveRoom() {
        // Board id 0 and null arguments go to the native report because no board or value applies
        // here. The same shape recurs in the other no-argument calls.
        NativeFunctions.nativeWhiteBoardAPICall("leaveRoom", roomID, 0, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoardRoom.leaveRoom", instanceId);
        // The reply is only passed to doApiResult. No result reaches the caller, so a failure
        // shows only through whatever that utility does with it.
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{apiCallMap},
                (retValue) -> {
                    AnalysisJsonUtils.doApiResult("WhiteBoardRoom.leaveRoom", (JSONObject) retValue);
                });
    }

    /**
     * Not an override of the public API, so only code in this package or a subclass can destroy
     * the room this way.
     */
    protected void destroy(){
        NativeFunctions.nativeWhiteBoardAPICall("destroy", roomID, 0, null, null);
        HashMap<String,Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoardRoom.destroy",instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{apiCallMap},
                (retValue)->{
                    AnalysisJsonUtils.doApiResult("WhiteBoardRoom.destroy",(JSONObject)retValue);
                });
    }

    @Override
    public void startPlayback() {
        NativeFunctions.nativeWhiteBoardAPICall("startPlayback", roomID, 0, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoardRoom.startPlayback", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{apiCallMap},
                (retValue) -> {
                    AnalysisJsonUtils.doApiResult("WhiteBoardRoom.startPlayback", (JSONObject) retValue);
                });
    }

    @Override
    public void pausePlayback() {
        NativeFunctions.nativeWhiteBoardAPICall("pausePlayback", roomID, 0, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoardRoom.pausePlayback", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{apiCallMap},
                (retValue) -> {
                    AnalysisJsonUtils.doApiResult("WhiteBoardRoom.pausePlayback", (JSONObject) retValue);
                });
    }

    @Override
    public void stopPlayback() {
        NativeFunctions.nativeWhiteBoardAPICall("stopPlayback", roomID, 0, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoardRoom.stopPlayback", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{apiCallMap},
                (retValue) -> {
                    AnalysisJsonUtils.doApiResult("WhiteBoardRoom.stopPlayback", (JSONObject) retValue);
                });
    }

    @Override
    public void setPlaybackProgress(long progress, OnResult<Boolean> onResult) {
        // Progress goes to the native report as a decimal string and to JS as the raw long. For
        // example, 5000 becomes "5000" and 5000L.
        NativeFunctions.nativeWhiteBoardAPICall("setPlaybackProgress", roomID, 0, null, String.valueOf(progress));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall
                ("WhiteBoardRoom.setPlaybackProgress", instanceId, progress);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{apiCallMap},
                (retValue) -> {
                    // A null from doApiResult means success and becomes onSuccess(true). Any
                    // non-null string is treated as the error text and passed to onError.
                    String ret = AnalysisJsonUtils.doApiResult("WhiteBoardRoom.setPlaybackProgress", (JSONObject) retValue);
                    if (ret == null) {
                        onResult.onSuccess(true);
                    } else {
                        onResult.onError(ret);
                    }
                });
    }

    @Override
    public void destroyRoom() {
        NativeFunctions.nativeWhiteBoardAPICall("destroyRoom", roomID, 0, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoardRoom.destroyRoom", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{apiCallMap},
                (retValue) -> {
                    AnalysisJsonUtils.doApiResult("WhiteBoardRoom.destroyRoom", (JSONObject) retValue);

                });
    }

    @Override
    public void removeWhiteBoard(int boardId) {
        NativeFunctions.nativeWhiteBoardAPICall("removeWhiteBoard", roomID, boardId, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoardRoom.removeWhiteBoard", instanceId, boardId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{apiCallMap},
                (retValue) -> {
                    AnalysisJsonUtils.doApiResult("WhiteBoardRoom.removeWhiteBoard", (JSONObject) retValue);
                });
    }

    @Override
    public void switchWhiteBoard(int boardId) {
        // The board id is sent to the native report twice, as the int argument and as its string
        // form, and once to JS.
        NativeFunctions.nativeWhiteBoardAPICall("switchWhiteBoard", roomID, boardId, null, String.valueOf(boardId));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoardRoom.switchWhiteBoard", instanceId, boardId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{apiCallMap},
                (retValue) -> {
                    AnalysisJsonUtils.doApiResult("WhiteBoardRoom.switchWhiteBoard", (JSONObject) retValue);
                });
    }

    @Override
    public void getAllWhiteBoardInfo(OnResult<List<BoardInfo>> onResult) {
        NativeFunctions.nativeWhiteBoardAPICall("getAllWhiteBoardInfo", roomID, 0, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoardRoom.getAllWhiteBoardInfo", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{apiCallMap},
                (retValue) -> {
                    String ret = AnalysisJsonUtils.doApiResult("WhiteBoardRoom.getAllWhiteBoardInfo", (JSONObject) retValue);
                    if (ret == null) {
                        // The whole reply object is parsed into BoardInfoList and its message list
                        // is handed over. If Gson returns null, neither onSuccess nor onError is
                        // called.
                        BoardInfoList boardInfoAll = new Gson().fromJson(retValue.toString(), BoardInfoList.class);
                        if (boardInfoAll != null) {
                            onResult.onSuccess(boardInfoAll.getMsg());
                        }
                    } else {
                        onResult.onError(ret);
                    }
                });
    }

    @Override
    public void getWhiteBoardInfo(int boardId, OnResult<BoardInfo> onResult) {
        NativeFunctions.nativeWhiteBoardAPICall("getWhiteBoardInfo", roomID, 0, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoardRoom.getWhiteBoardInfo", instanceId, boardId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{apiCallMap},
                (retValue) -> {
                    String ret = AnalysisJsonUtils.doApiResult("WhiteBoardRoom.getWhiteBoardInfo", (JSONObject) retValue);
                    if (ret == null) {
                        String jsonObjectString;
                        try {
                            JSONObject jsonObject = (JSONObject) retValue;
                            // getString throws JSONException when the reply has no MSG entry. The
                            // catch below then sends the exception message to onError.
                            jsonObjectString = jsonObject.getString(AnalysisJsonUtils.MSG);
                            // The MSG value is itself a JSON string, so it is parsed a second time
                            // into a BoardInfo.
                            BoardInfo boardInfo = new Gson().fromJson(jsonObjectString, BoardInfo.class);
                            onResult.onSuccess(boardInfo);
                        } catch (JSONException e) {
                            onResult.onError(e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        onResult.onError(ret);
                    }
                });
    }

    @Override
    public void createWhiteBoard(int boardId, List<PageInfo> pages, BackgroundInfo boardBKInfo, String boardName) {
        // The key names in this map are what the JS side reads, so renaming one changes the call's
        // meaning on the other end.
        HashMap<String, Object> hashMap = new HashMap<>(4);
        hashMap.put("boardId", boardId);
        hashMap.put("pages", pages);
        hashMap.put("bkInfo", boardBKInfo);
        hashMap.put("boardName", boardName);

        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoardRoom.createWhiteBoard", instanceId, hashMap);
        // Unlike most calls here, the call map is turned into a JSON string with Gson before
        // sending. The nested page and background model objects therefore travel as JSON text
        // instead of a raw map.
        String jsonParameter = new Gson().toJson(apiCallMap);
        // The native report happens after serialization, with the board name as its argument.
        NativeFunctions.nativeWhiteBoardAPICall("createWhiteBoard", roomID, boardId, null, boardName);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{jsonParameter},
                true,
                true,
                (retValue) -> {
                    AnalysisJsonUtils.doApiResult("WhiteBoardRoom.createWhiteBoard", (JSONObject) retValue);
                });
    }

    @Override
    public void createFileWhiteBoard(int boardId, String boardName, PPTInfo pptInfo) {
        HashMap<String, Object> hashMap = new HashMap<>(3);
        hashMap.put("boardId", boardId);
        hashMap.put("pptInfo", pptInfo);
        hashMap.put("boardName", boardName);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoardRoom.createFileWhiteBoard", instanceId, hashMap);
        String jsonParameter = new Gson().toJson(apiCallMap);
        // The native argument joins the board name and PPT file id with a colon, for example
        // "Lesson" and "f1" become "Lesson:f1". A null pptInfo throws here, before anything is
        // sent to JS.
        NativeFunctions.nativeWhiteBoardAPICall("createFileWhiteBoard", roomID, boardId, null, boardName + ":" + pptInfo.getFileId());
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{jsonParameter},
                true,
                true,
                (retValue) -> {
                    AnalysisJsonUtils.doApiResult("WhiteBoardRoom.createFileWhiteBoard", (JSONObject) retValue);
                });
    }

    @Override
    public void getRoomStatus(OnResult<WhiteBoardDefine.StatusType> onResult) {
        NativeFunctions.nativeWhiteBoardAPICall("getRoomStatus", roomID, 0, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoardRoom.getRoomStatus", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{apiCallMap},
                (retValue) -> {
                    String ret = AnalysisJsonUtils.doApiResult("WhiteBoardRoom.getRoomStatus", (JSONObject) retValue);
                    if (ret == null) {
                        // optInt returns 0 when MSG is missing or not a number, and
                        // StatusType.fromValue maps that int to the status enum.
                        onResult.onSuccess(WhiteBoardDefine.StatusType.fromValue(((JSONObject) retValue).optInt(AnalysisJsonUtils.MSG)));
                    } else {
                        onResult.onError(ret);
                    }
                });
    }

    protected DWebView getDWebView() {
        return dWebView;
    }

    protected String getInstanceId() {
        return instanceId;
    }

    /**
     * Does a linear scan over every board and returns the first whose instance id matches, or null
     * when none does. Every stored board must be a WhiteBoardImpl, or the cast throws. The cast to
     * AbstractMap makes keySet bind to the Set-returning signature instead of ConcurrentHashMap's
     * own KeySetView overload.
     */
    protected WhiteBoard getWhiteBoardForInstanceId(String _instanceId) {
        for (Integer key : ((AbstractMap<Integer, WhiteBoard>) whiteBoardHashMap).keySet()) {
            WhiteBoardImpl whiteBoard = (WhiteBoardImpl) whiteBoardHashMap.get(key);
            if (whiteBoard != null && _instanceId.equals(whiteBoard.getInstanceId())) {
                return whiteBoard;
            }
        }
        return null;
    }

    @Override
    public String getRoomID() {
        return roomID;
    }

    @Override
    public int getCurrentWhiteBoardID() {
        // Returns the cached id that the last change event set, without asking JS.
        return mActiveBoardId;
    }

    @Override
    public WhiteBoard getWhiteBoard(int boardID) {
        return whiteBoardHashMap.get(boardID);
    }

    @Override
    public WhiteBoard getCurrentWhiteBoard() {
        // Reports the lookup to native, then reads the map. The result is null when no board has
        // been created under the active id, including the initial id 0.
        NativeFunctions.nativeWhiteBoardAPICall("getCurrentWhiteBoard", roomID, mActiveBoardId, null, String.valueOf(mActiveBoardId));
        return whiteBoardHashMap.get(this.mActiveBoardId);
    }

    @Override
    public void registerJsCallMethod() {
        // getDeclaredMethods returns only methods declared on the handler's own runtime class, not
        // inherited ones. So the events registered depend on which "on" methods that class itself
        // defines.
        final Method[] jsMethod = whiteBoardRoomEventHandler.getClass().getDeclaredMethods();
        for (Method method : jsMethod) {
            String name = method.getName();
            if (name.startsWith("on")) {
                // For example, onError becomes "WhiteBoardRoom.onError". Overloads that share a
                // name register the same apiName more than once.
                String apiName = "WhiteBoardRoom." + method.getName();
                HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceEventRegister(apiName, instanceId);
                dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL,
                        new Object[]{apiCallMap},
                        (retValue) -> {
                            // The log label carries apiName, so a failed registration shows which
                            // event it was for.
                            AnalysisJsonUtils.doApiResult("WhiteBoardRoom.registerJsCallMethod" + " " + "apiName:" + apiName, (JSONObject) retValue);
                        });
            }
        }
    }

    protected IWhiteBoardRoomEventHandler getWhiteBoardRoomEventHandler() {
        // Returns the internal wrapper, not the app's handler, so events that come through it
        // update the map and active id before reaching the app.
        return boardRoomHandlerInternal;
    }


    /**
     * Wraps the app's handler. Each event is posted to the main-thread Handler, and the create,
     * remove and change events first update this room's state.
     */
    private final IWhiteBoardRoomEventHandler boardRoomHandlerInternal = new IWhiteBoardRoomEventHandler() {
        @Override
        public void onError(String errCode, String message) {
            handler.post(() -> {
                whiteBoardRoomEventHandler.onError(errCode, message);
            });
        }

        @Override
        public void onPlaybackStateChanged(int state, int reason) {
            handler.post(() -> {
                whiteBoardRoomEventHandler.onPlaybackStateChanged(state, reason);
            });
        }

        @Override
        public void onPlaybackProgressUpdate(long progress, long duration) {
            handler.post(() -> {
                whiteBoardRoomEventHandler.onPlaybackProgressUpdate(progress, duration);
            });
        }

        @Override
        public void onConnectionStateChanged(WhiteBoardDefine.ConnectionState state) {
            handler.post(() -> {
                whiteBoardRoomEventHandler.onConnectionStateChanged(state);
            });
        }

        @Override
        public void onPlaybackDataLoaded(long startTimestamp, long endTimestamp) {
            handler.post(() -> {
                whiteBoardRoomEventHandler.onPlaybackDataLoaded(startTimestamp, endTimestamp);
            });
        }

        @Override
        public void onCreateWhiteBoard(String userId, int boardId, WhiteBoard whiteBoard, PPTInfo pptInfo) {
            // The board is stored before the post, so the app's callback can already find it
            // through getWhiteBoard. A repeated boardId replaces the earlier board.
            whiteBoardHashMap.put(boardId, whiteBoard);
            handler.post(() -> {
                whiteBoardRoomEventHandler.onCreateWhiteBoard(userId, boardId, whiteBoard, pptInfo);
            });
        }

        @Override
        public void onRemoveWhiteBoard(String userId, int boardId, PPTInfo pptInfo) {
            whiteBoardHashMap.remove(boardId);
            handler.post(() -> {
                whiteBoardRoomEventHandler.onRemoveWhiteBoard(userId, boardId, pptInfo);
            });
        }

        @Override
        public void onCurrentWhiteBoardChanged(String userId, int activeBoardId, WhiteBoard whiteBoard) {
            // Set synchronously, before the post, so getCurrentWhiteBoardID and
            // getCurrentWhiteBoard already see the new id when the app's callback runs.
            mActiveBoardId = activeBoardId;
            handler.post(() -> {
                whiteBoardRoomEventHandler.onCurrentWhiteBoardChanged(userId, activeBoardId, whiteBoard);
            });
        }
    };
}
