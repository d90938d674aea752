/*
 * Receives calls that the whiteboard web page makes through the JS bridge and passes them on to
 * native code. Each call is a JSON message with a service name, an argument array and an instance
 * id. JS2Native_API_CALL switches on the service name. RTS cases drive the RTS engine held in the
 * shared rtsManager and answer the page through the completion handler. WhiteBoard and
 * WhiteBoardRoom cases find the matching room or board and forward fields from the message to its
 * registered event handler. After the switch the native layer is told which service ran, for which
 * room and board; the other entry points log web errors and logs, and signal that the web view
 * finished loading.
 */
package com.ss.video.byteboard.internal;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.ss.bytertc.rts.engine.RTSRoom;
import com.ss.bytertc.rts.engine.type.MessageConfig;
import com.ss.video.byteboard.IWhiteBoardEventHandler;
import com.ss.video.byteboard.constant.WhiteBoardDefine;
import com.ss.video.byteboard.internalbean.PageInfoList;
import com.ss.video.byteboard.internalbean.WhiteBoards;
import com.ss.video.byteboard.jni.NativeFunctions;
import com.ss.video.byteboard.model.page.BackgroundInfo;
import com.ss.video.byteboard.model.page.PPTInfo;
import com.ss.video.byteboard.model.page.ZoomInfo;
import com.ss.video.byteboard.rts.RTSEventHandler;
import com.ss.video.byteboard.rts.RTSManager;
import com.ss.video.byteboard.util.AnalysisJsonUtils;
import com.ss.video.byteboard.util.JsBaseParameterUtils;
import com.ss.video.byteboard.util.LogUtil;

import dsbridge.CompletionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 白板JS-API回调api功能列表
 */
public class JsCallJavaApi {

    /**
     * Gives access to the DWebView and to the rooms; RTS.destroyRTS also uses it to tear the web
     * view down.
     */
    private WhiteBoardRoomManagerImpl whiteBoardRoomManager;

    /**
     * JS2Native_INIT is the only method that checks this manager for null before using it.
     */
    public JsCallJavaApi(WhiteBoardRoomManagerImpl whiteBoardRoomManager) {
        this.whiteBoardRoomManager = whiteBoardRoomManager;
    }

    /**
     * Set by the first RTS.createRTS and shared by every other RTS case, none of which create it,
     * so createRTS has to be the first RTS call the page makes.
     */
    protected RTSManager rtsManager;
    /**
     * Built together with rtsManager from the web view, the instance id and the manager, then
     * passed to rtsManager.create as the engine's event handler.
     */
    private RTSEventHandler rtsEventHandler;


    /**
     * 源WebView调用native发送的回调消息，使用JSBridge方式
     *
     * @param msg     jsonString数据
     * @param handler 完成后回调、如果需要返回数据给web 可以调用 handler的complete函数
     */
    @JavascriptInterface
    public void JS2Native_API_CALL(Object msg, CompletionHandler handler) {
        // Splits the bridge payload into serviceName, the argument array args and the
        // target _instanceId; the cast means a payload that is not a JSONObject throws before
        // anything is logged.
        AnalysisJsonUtils.JSCall jsCall = AnalysisJsonUtils.fromJsonJSCall((JSONObject) msg);
        // 登录消息携带token，不输出原始内容
        LogUtil.D("JS2Native_API_CALL_回调消息:" + ("RTSEngine.login".equals(jsCall.serviceName) ? jsCall.serviceName : msg));

        // Set only by the whiteboard and room cases and read after the switch to report roomId and
        // boardId to native; the RTS cases leave both null, which is reported as a null room and
        // board -1.
        WhiteBoardRoomImpl whiteBoardRoom = null;
        WhiteBoardImpl whiteBoard = null;

        // A switch on a String throws if serviceName is null, so the message must name a service;
        // names not listed fall through to default.
        switch (jsCall.serviceName) {
            case "RTS.createRTS":
                // Only the first createRTS builds the engine; a repeated call finds rtsManager set
                // and neither recreates it nor completes the handler.
                if (rtsManager == null) {
                    rtsManager = new RTSManager();
                    // 解析json消息
                    try {
                        // Args are [appId, parameters object]; a missing or wrongly typed entry
                        // throws JSONException before the engine is created.
                        String appid = jsCall.args.getString(0);
                        JSONObject parameters = jsCall.args.getJSONObject(1);

                        // 创建rts实例
                        String instanceId = String.valueOf(rtsManager.hashCode());
                        // The instance id is rtsManager's hashCode as decimal text; the same value
                        // is given to the event handler and returned to the page in the reply.
                        rtsEventHandler = new RTSEventHandler(whiteBoardRoomManager.getDWebView(), instanceId, rtsManager);
                        rtsManager.create(whiteBoardRoomManager.getDWebView(), appid, rtsEventHandler, parameters);

                        // 返回message
                        JSONObject ret = JsBaseParameterUtils.getNativeInstanceToJSApiCall(JsBaseParameterUtils.SUCESSS, instanceId, null);
                        // The reply holds the success code and the new instance id, with no return
                        // value.
                        handler.complete(ret);
                    } catch (JSONException e) {
                        // Parse failures are only printed, so the page never gets a reply for this
                        // call; the uncreated manager is dropped so that a retry creates it.
                        rtsManager = null;
                        e.printStackTrace();
                    }
                }
                break;
            case "RTS.destroyRTS":
                // Destroys the engine, then the web view, and only then completes the handler with
                // a bare success reply.
                rtsManager.destroyRTS();
                JSONObject ret = JsBaseParameterUtils.getNativeInstanceToJSApiCall(JsBaseParameterUtils.SUCESSS, null, null);
                whiteBoardRoomManager.destroyWebView();
                handler.complete(ret);
                break;
            case "RTSEngine.setServerParams":
                try {
                    // Args are [signature, url]; get(...).toString() accepts any JSON type, so a
                    // number arrives as its text.
                    String signature = jsCall.args.get(0).toString();
                    String url = jsCall.args.get(1).toString();
                    rtsManager.setServerParams(signature, url);

                    // 返回message
                    JSONObject ret0 = JsBaseParameterUtils.getNativeInstanceToJSApiCall(JsBaseParameterUtils.SUCESSS, null, null);
                    // A bare success reply, sent only when both args were present.
                    handler.complete(ret0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "RTSEngine.login":
                try {
                    // Args are [token, uid]; the token is the reason the log line above prints
                    // only the service name for this call.
                    String token = jsCall.args.get(0).toString();
                    String uid = jsCall.args.get(1).toString();
                    long retValue = rtsManager.login(token, uid);

                    // 返回message
                    JSONObject ret1 = JsBaseParameterUtils.getNativeInstanceToJSApiCall(JsBaseParameterUtils.SUCESSS, null, retValue);
                    // The int returned by login is sent back as the reply's value.
                    handler.complete(ret1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "RTSEngine.logout":
                // Takes no arguments, so this case cannot fail on parsing and always completes the
                // handler.
                rtsManager.logout();

                // 返回message
                JSONObject ret2 = JsBaseParameterUtils.getNativeInstanceToJSApiCall(JsBaseParameterUtils.SUCESSS, null, null);
                handler.complete(ret2);
                break;
            case "RTSEngine.sendMessage":
                try {
                    String uid = jsCall.args.get(0).toString();
                    String message = jsCall.args.get(1).toString();
                    // The third arg is a numeric config id mapped through MessageConfig.fromId; a
                    // value that cannot be read as an int throws JSONException, and the page gets
                    // no reply.
                    int messageConfigId = jsCall.args.getInt(2);
                    MessageConfig messageConfig = MessageConfig.fromId(messageConfigId);
                    long retValue = rtsManager.sendMessage(uid, message, messageConfig);

                    // 返回message
                    JSONObject ret3 = JsBaseParameterUtils.getNativeInstanceToJSApiCall(JsBaseParameterUtils.SUCESSS, null, retValue);
                    // The send result goes back to the page as the reply value, for example 0
                    // returned by sendMessage arrives as value 0.
                    handler.complete(ret3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "RTSEngine.sendServerMessage":
                try {
                    // The only arg is the message text; unlike sendMessage there is no target uid
                    // or config.
                    String message = jsCall.args.get(0).toString();
                    long retValue = rtsManager.sendServerMessage(message);
                    JSONObject ret4 = JsBaseParameterUtils.getNativeInstanceToJSApiCall(JsBaseParameterUtils.SUCESSS, null, retValue);
                    handler.complete(ret4);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "RTSEngine.createRoom":
                try {
                    // The room id chosen by the page is echoed as the reply's instance id; the
                    // RTSRoom cases below look rooms up by _instanceId.
                    String rtsRoomId = jsCall.args.get(0).toString();
                    rtsManager.createRoom(rtsRoomId);
                    JSONObject ret5 = JsBaseParameterUtils.getNativeInstanceToJSApiCall(JsBaseParameterUtils.SUCESSS, rtsRoomId, null);
                    handler.complete(ret5);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "RTSRoom.joinRoom":
                // The room must already have been created by RTSEngine.createRoom under this id;
                // joinRoom's int result becomes the reply value.
                RTSRoom rtsRoom = rtsManager.getRoom(jsCall._instanceId);
                int retValue = rtsRoom.joinRoom();
                JSONObject ret6 = JsBaseParameterUtils.getNativeInstanceToJSApiCall(JsBaseParameterUtils.SUCESSS, null, retValue);
                handler.complete(ret6);
                break;

            case "RTSRoom.destroy":
                RTSRoom rtsRoom0 = rtsManager.getRoom(jsCall._instanceId);
                // Destroys the room without leaving it first, unlike RTSRoom.leaveRoom below.
                rtsRoom0.destroy();
                JSONObject ret7 = JsBaseParameterUtils.getNativeInstanceToJSApiCall(JsBaseParameterUtils.SUCESSS, null, null);
                handler.complete(ret7);
                break;

            case "RTSRoom.leaveRoom":
                RTSRoom rtsRoom1 = rtsManager.getRoom(jsCall._instanceId);
                // One call both leaves and destroys the room, in that order, before replying.
                rtsRoom1.leaveRoom();
                rtsRoom1.destroy();
                JSONObject ret8 = JsBaseParameterUtils.getNativeInstanceToJSApiCall(JsBaseParameterUtils.SUCESSS, null, null);
                handler.complete(ret8);
                break;


            case "WhiteBoard.onRecordUpdated": {
                // WhiteBoard events carry the board's instance id. The room comes from
                // getFirstWhiteBoardRoom, not from a lookup by id, and the board is then found
                // inside that room.
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getFirstWhiteBoardRoom();
                whiteBoard = (WhiteBoardImpl) whiteBoardRoom.getWhiteBoardForInstanceId(jsCall._instanceId);
                try {
                    // Scans the args for the first object holding offset or stackLength. A key
                    // that is absent defaults to 0 through optInt, so {offset: 3} gives
                    // onRecordUpdated(3, 0). Later matching objects are ignored.
                    for (int i = 0; i < jsCall.args.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("offset") || jsonObject.has("stackLength")) {
                            int offset = jsonObject.optInt("offset");
                            int stackLength = jsonObject.optInt("stackLength");
                            whiteBoard.onRecordUpdated(offset, stackLength);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case "WhiteBoard.onError": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getFirstWhiteBoardRoom();
                whiteBoard = (WhiteBoardImpl) whiteBoardRoom.getWhiteBoardForInstanceId(jsCall._instanceId);
                // The board's event handler is read once before the scan; the same pattern follows
                // in most WhiteBoard cases.
                IWhiteBoardEventHandler whiteBoardEventHandler = whiteBoard.getWhiteBoardEventHandler();
                try {
                    for (int i = 0; i < jsCall.args.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("errorCode")) {
                            // optString turns a numeric code into text, so errorCode 1001 reaches
                            // the handler as "1001". A missing message becomes an empty string.
                            String errorCode = jsonObject.optString("errorCode");
                            String message = jsonObject.optString("message");
                            whiteBoardEventHandler.onError(errorCode, message);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case "WhiteBoard.onBoardLock": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getFirstWhiteBoardRoom();
                whiteBoard = (WhiteBoardImpl) whiteBoardRoom.getWhiteBoardForInstanceId(jsCall._instanceId);
                IWhiteBoardEventHandler whiteBoardEventHandler = whiteBoard.getWhiteBoardEventHandler();
                try {
                    for (int i = 0; i < jsCall.args.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("lock")) {
                            // The has check ensures lock is present; a missing reason is passed on
                            // as an empty string.
                            boolean lock = jsonObject.optBoolean("lock");
                            String reason = jsonObject.optString("reason");
                            whiteBoardEventHandler.onBoardLock(lock, reason);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case "WhiteBoard.onZoomInfoChanged": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getFirstWhiteBoardRoom();
                whiteBoard = (WhiteBoardImpl) whiteBoardRoom.getWhiteBoardForInstanceId(jsCall._instanceId);
                IWhiteBoardEventHandler whiteBoardEventHandler = whiteBoard.getWhiteBoardEventHandler();
                try {
                    // Unlike the cases before it, this case skips dispatch entirely when no event
                    // handler is registered.
                    if (null != whiteBoardEventHandler) {
                        for (int i = 0; i < jsCall.args.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                            if (jsonObject.has("zoom")) {
                                // Gson maps the matched object's fields onto ZoomInfo by name;
                                // fields the object lacks keep ZoomInfo's defaults.
                                ZoomInfo zoomInfo = new Gson().fromJson(jsonObject.toString(), ZoomInfo.class);
                                whiteBoardEventHandler.onZoomInfoChanged(zoomInfo.getZoom(), zoomInfo.getOffsetX(), zoomInfo.getOffsetY());
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case "WhiteBoard.onClearPage": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getFirstWhiteBoardRoom();
                whiteBoard = (WhiteBoardImpl) whiteBoardRoom.getWhiteBoardForInstanceId(jsCall._instanceId);
                IWhiteBoardEventHandler whiteBoardEventHandler = whiteBoard.getWhiteBoardEventHandler();
                // The message carries nothing used here; the handler check is the only condition.
                if (null != whiteBoardEventHandler) {
                    whiteBoardEventHandler.onClearPage();
                }
            }
            break;
            case "WhiteBoard.onPageBackgroundChanged": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getFirstWhiteBoardRoom();
                whiteBoard = (WhiteBoardImpl) whiteBoardRoom.getWhiteBoardForInstanceId(jsCall._instanceId);
                IWhiteBoardEventHandler whiteBoardEventHandler = whiteBoard.getWhiteBoardEventHandler();
                try {
                    for (int i = 0; i < jsCall.args.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("pageId")) {
                            String userId = jsonObject.optString("userId");
                            String pageId = jsonObject.optString("pageId");
                            // bkInfo is read as text and parsed again by Gson. Nested JSON text or
                            // a nested object both work, because optString gives an object's JSON
                            // text.
                            String bkInfo = jsonObject.optString("bkInfo");
                            String boardId = jsonObject.optString("boardId");

                            BackgroundInfo backgroundInfo = new Gson().fromJson(bkInfo, BackgroundInfo.class);
                            // The handler takes boardId before pageId, which is not the order in
                            // which they are read above.
                            whiteBoardEventHandler.onPageBackgroundChanged(userId, boardId, pageId, backgroundInfo);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case "WhiteBoard.onPageIndexChanged": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getFirstWhiteBoardRoom();
                whiteBoard = (WhiteBoardImpl) whiteBoardRoom.getWhiteBoardForInstanceId(jsCall._instanceId);
                IWhiteBoardEventHandler whiteBoardEventHandler = whiteBoard.getWhiteBoardEventHandler();
                try {
                    for (int i = 0; i < jsCall.args.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("currentIndex")) {
                            // currentIndex is passed as given, with no range check against the
                            // page count here.
                            int currentIndex = jsonObject.optInt("currentIndex");
                            whiteBoardEventHandler.onPageIndexChanged(currentIndex);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case "WhiteBoard.onCreatePagesProgress": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getFirstWhiteBoardRoom();
                whiteBoard = (WhiteBoardImpl) whiteBoardRoom.getWhiteBoardForInstanceId(jsCall._instanceId);
                // This case ignores args and has Gson parse the whole raw message into
                // PageInfoList, so the args are read by that bean's field names.
                PageInfoList createPages = new Gson().fromJson(msg.toString(), PageInfoList.class);
                IWhiteBoardEventHandler whiteBoardEventHandler = whiteBoard.getWhiteBoardEventHandler();
                // There is no break in this loop. Each args entry with a non-empty pages list
                // produces its own progress callback, all tagged with the current board's id;
                // entries whose pages are null or empty are skipped.
                if (null != whiteBoardEventHandler && !createPages.getArgs().isEmpty()) {
                    for (int i = 0; i < createPages.getArgs().size(); i++) {
                        PageInfoList.ArgsBean createPageArg = createPages.getArgs().get(i);
                        if (null != createPageArg.getPages() && createPageArg.getPages().size() > 0) {
                            whiteBoardEventHandler.onCreatePagesProgress(whiteBoard.getWhiteBoardId(), createPageArg.getPages(), createPageArg.getInsertPageId(), createPageArg.getProgress(), createPageArg.getTotalCount());
                        }
                    }
                }
            }
            break;
            case "WhiteBoard.onRemovePages": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getFirstWhiteBoardRoom();
                whiteBoard = (WhiteBoardImpl) whiteBoardRoom.getWhiteBoardForInstanceId(jsCall._instanceId);
                IWhiteBoardEventHandler whiteBoardEventHandler = whiteBoard.getWhiteBoardEventHandler();
                try {
                    for (int i = 0; i < jsCall.args.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("pageIds")) {
                            // boardId is read here as an int, whereas the page-background case
                            // reads it as a string.
                            int boardId = jsonObject.optInt("boardId");
                            String userId = jsonObject.optString("userId");
                            JSONArray pages = jsonObject.optJSONArray("pageIds");
                            // If pageIds is present but is not an array, the method returns at
                            // once, which also skips the native callback after the switch.
                            if (pages == null) return;
                            List<String> listPages = new ArrayList<>();
                            // Each id is stringified, so a numeric id 7 becomes "7".
                            for (int j = 0; j < pages.length(); j++) {
                                listPages.add(pages.get(j).toString());
                            }
                            // Handler order is userId, boardId, then the collected page ids.
                            whiteBoardEventHandler.onRemovePages(userId, boardId, listPages);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case "WhiteBoard.onBoardBackgroundChanged": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getFirstWhiteBoardRoom();
                whiteBoard = (WhiteBoardImpl) whiteBoardRoom.getWhiteBoardForInstanceId(jsCall._instanceId);
                IWhiteBoardEventHandler whiteBoardEventHandler = whiteBoard.getWhiteBoardEventHandler();
                try {
                    for (int i = 0; i < jsCall.args.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("boardId")) {
                            String userId = jsonObject.optString("userId");
                            int boardId = jsonObject.optInt("boardId");
                            String bkInfo = jsonObject.optString("bkInfo");
                            // As with page backgrounds, bkInfo is parsed from its JSON text into
                            // BackgroundInfo.
                            BackgroundInfo backgroundInfo = new Gson().fromJson(bkInfo, BackgroundInfo.class);
                            whiteBoardEventHandler.onBoardBackgroundChanged(userId, boardId, backgroundInfo);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case "WhiteBoard.onImageLoading": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getFirstWhiteBoardRoom();
                whiteBoard = (WhiteBoardImpl) whiteBoardRoom.getWhiteBoardForInstanceId(jsCall._instanceId);
                // With no argument array the method returns at once and the native callback after
                // the switch is not reached.
                if (null == jsCall.args) return;
                for (int i = 0; i < jsCall.args.length(); i++) {
                    // The try is inside the loop here, so an element missing a required field is
                    // skipped and the scan moves on to the next element.
                    try {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("pageId")) {
                            // getInt/getString make status, pageId, boardId and imageUrl all
                            // required; status is mapped through ImageLoadStatus.fromValue.
                            int status = jsonObject.getInt("status");
                            String pageId = jsonObject.getString("pageId");
                            int boardId = jsonObject.getInt("boardId");
                            String imageUrl = jsonObject.getString("imageUrl");
                            whiteBoard.getWhiteBoardEventHandler().onImageLoading(WhiteBoardDefine.ImageLoadStatus.fromValue(status), pageId, boardId, imageUrl);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case "WhiteBoard.onPptStepChanged": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getFirstWhiteBoardRoom();
                whiteBoard = (WhiteBoardImpl) whiteBoardRoom.getWhiteBoardForInstanceId(jsCall._instanceId);
                IWhiteBoardEventHandler whiteBoardEventHandler = whiteBoard.getWhiteBoardEventHandler();
                try {
                    for (int i = 0; i < jsCall.args.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("currentStep")) {
                            String userId = jsonObject.optString("userId");
                            // A missing totalStep or currentPageIndex defaults to 0; userId
                            // defaults to an empty string.
                            int currentStep = jsonObject.optInt("currentStep");
                            int totalStep = jsonObject.optInt("totalStep");
                            int currentPageIndex = jsonObject.optInt("currentPageIndex");
                            whiteBoardEventHandler.onPptStepChanged(userId, currentStep, totalStep, currentPageIndex);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case "WhiteBoard.onPageCountChanged": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getFirstWhiteBoardRoom();
                whiteBoard = (WhiteBoardImpl) whiteBoardRoom.getWhiteBoardForInstanceId(jsCall._instanceId);
                // Same early return as onImageLoading, which also skips the native report.
                if (null == jsCall.args) return;
                for (int i = 0; i < jsCall.args.length(); i++) {
                    try {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("totalCount")) {
                            // totalCount is required; a non-int value throws, and that element is
                            // skipped.
                            int totalCount = jsonObject.getInt("totalCount");
                            whiteBoard.getWhiteBoardEventHandler().onPageCountChanged(totalCount);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case "WhiteBoardRoom.onError": {
                // Room events look the room up directly by _instanceId instead of going through a
                // board. whiteBoard stays null, so native later receives board -1 for these cases.
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getWhiteBoardRoomForInstanceId(jsCall._instanceId);
                try {
                    for (int i = 0; i < jsCall.args.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("errorCode")) {
                            String errorCode = jsonObject.optString("errorCode");
                            String message = jsonObject.optString("message");
                            // Same field handling as WhiteBoard.onError, but delivered to the
                            // room's handler rather than a board's.
                            whiteBoardRoom.getWhiteBoardRoomEventHandler().onError(errorCode, message);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case "WhiteBoardRoom.onConnectionStateChanged": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getWhiteBoardRoomForInstanceId(jsCall._instanceId);
                try {
                    for (int i = 0; i < jsCall.args.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("state")) {
                            int state = jsonObject.optInt("state");
                            // The int state is converted to the ConnectionState enum; the playback
                            // state below is passed on as a raw int.
                            whiteBoardRoom.getWhiteBoardRoomEventHandler().onConnectionStateChanged(WhiteBoardDefine.ConnectionState.fromValue(state));
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case "WhiteBoardRoom.onPlaybackStateChanged": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getWhiteBoardRoomForInstanceId(jsCall._instanceId);
                try {
                    for (int i = 0; i < jsCall.args.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("state")) {
                            int state = jsonObject.optInt("state");
                            // A missing reason defaults to 0.
                            int reason = jsonObject.optInt("reason");
                            whiteBoardRoom.getWhiteBoardRoomEventHandler().onPlaybackStateChanged(state, reason);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case "WhiteBoardRoom.onCurrentWhiteBoardChanged": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getWhiteBoardRoomForInstanceId(jsCall._instanceId);
                try {
                    for (int i = 0; i < jsCall.args.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        // The key tested is whiteBoard, but the id is read from boardId and
                        // defaults to 0 when absent. That id is then used to fetch the board
                        // object from the room for the callback.
                        if (jsonObject.has("whiteBoard")) {
                            int activeBoardId = jsonObject.optInt("boardId");
                            String userId = jsonObject.optString("userId");
                            whiteBoardRoom.getWhiteBoardRoomEventHandler().onCurrentWhiteBoardChanged(userId, activeBoardId, whiteBoardRoom.getWhiteBoard(activeBoardId));
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case "WhiteBoardRoom.onPlaybackProgressUpdate": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getWhiteBoardRoomForInstanceId(jsCall._instanceId);
                try {
                    for (int i = 0; i < jsCall.args.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("progress")) {
                            // progress and duration are read as longs and passed on unchanged; a
                            // missing duration becomes 0.
                            long progress = jsonObject.optLong("progress");
                            long duration = jsonObject.optLong("duration");
                            whiteBoardRoom.getWhiteBoardRoomEventHandler().onPlaybackProgressUpdate(progress, duration);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case "WhiteBoardRoom.onRemoveWhiteBoard": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getWhiteBoardRoomForInstanceId(jsCall._instanceId);
                if (null == jsCall.args) return;
                for (int i = 0; i < jsCall.args.length(); i++) {
                    try {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("boardId")) {
                            String userId = jsonObject.getString("userId");
                            int boardId = jsonObject.getInt("boardId");
                            // userId and boardId are required, while pptInfo is optional.
                            // optString yields its JSON text, which Gson turns into PPTInfo.
                            String pptInfoString = jsonObject.optString("pptInfo");
                            PPTInfo pptInfo = new Gson().fromJson(pptInfoString, PPTInfo.class);
                            whiteBoardRoom.getWhiteBoardRoomEventHandler().onRemoveWhiteBoard(userId, boardId, pptInfo);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case "WhiteBoardRoom.onPlaybackDataLoaded": {
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getWhiteBoardRoomForInstanceId(jsCall._instanceId);
                if (null == jsCall.args) return;
                for (int i = 0; i < jsCall.args.length(); i++) {
                    try {
                        JSONObject jsonObject = (JSONObject) jsCall.args.get(i);
                        if (jsonObject.has("startTimestamp")) {
                            // Both timestamps are required longs and are passed through unchanged.
                            long startTimestamp = jsonObject.getLong("startTimestamp");
                            long endTimestamp = jsonObject.getLong("endTimestamp");
                            whiteBoardRoom.getWhiteBoardRoomEventHandler().onPlaybackDataLoaded(startTimestamp, endTimestamp);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case "WhiteBoardRoom.onCreateWhiteBoard":
                // Like onCreatePagesProgress, this case has Gson parse the whole raw message
                // instead of scanning args, here to reach each arg's nested white_board
                // instance id.
                WhiteBoards createWhiteBoardBean = new Gson().fromJson(String.valueOf(msg), WhiteBoards.class);
                whiteBoardRoom = (WhiteBoardRoomImpl) whiteBoardRoomManager.getWhiteBoardRoomForInstanceId(jsCall._instanceId);
                // The first arg carrying a white_board with an instance id is used and later args
                // are ignored. That arg yields a new WhiteBoardImpl bound to the room's id and web
                // view, which is handed to the room handler.
                for (int i = 0; i < createWhiteBoardBean.getArgs().size(); i++) {
                    WhiteBoards.ArgsBean argsBean = createWhiteBoardBean.getArgs().get(i);
                    if (null != argsBean && null != argsBean.getWhite_board() && null != argsBean.getWhite_board().get_instanceId()) {
                        // Assigning whiteBoard here means the native report below carries the new
                        // board's id.
                        whiteBoard = new WhiteBoardImpl(argsBean.getBoardId(), whiteBoardRoom.getRoomID(), argsBean.getWhite_board().get_instanceId(), whiteBoardRoom.getDWebView());
                        whiteBoardRoom.getWhiteBoardRoomEventHandler().onCreateWhiteBoard(argsBean.getUserId(), whiteBoard.getWhiteBoardId(), whiteBoard, argsBean.getPPTInfo());
                        break;
                    }
                }
                break;
            // Unrecognised services do nothing here but are still reported to native with a null
            // room and board -1.
            default:
                break;
        }

        // 通知native层本次JS回调已处理
        String roomId = whiteBoardRoom == null ? null : whiteBoardRoom.getRoomID();
        // -1 marks no board, the value used for the RTS cases, the room cases and unknown
        // services.
        int boardId = whiteBoard == null ? -1 : whiteBoard.getWhiteBoardId();
        // Runs after every case that ends with break; the cases that return early never reach it.
        NativeFunctions.nativeWhiteBoardAPICallback(jsCall.serviceName, roomId, boardId, null, null);
    }

    /**
     * web到Native错误消息回调事件
     *
     * @param msg     参数
     * @param handler 异步回调
     */
    @JavascriptInterface
    public void JS2Native_ERROR_REPORT(Object msg, CompletionHandler handler) {
        // Only logs the message; the handler is never completed.
        LogUtil.D("JS2Native_ERROR_REPORT: WEB 错误回调" + msg);
    }

    /**
     * web到Native日志回调事件
     *
     * @param msg     参数
     * @param handler 异步回调
     */
    @JavascriptInterface
    public void JS2Native_LOG_REPORT(Object msg, CompletionHandler handler) {
        // Logs at info level, while web errors above use debug level; again the handler is not
        // completed.
        LogUtil.I("JS2Native_REPORT: " + msg);
    }

    /**
     * Web-View初始化成功
     *
     * @param msg     参数
     * @param handler 异步回调
     */
    @JavascriptInterface
    public void JS2Native_INIT(Object msg, CompletionHandler handler) {
        // initWebViewFinished runs only when a manager exists, and the handler is completed in
        // both cases, with no data, so the page's init call always gets an answer.
        if (null != whiteBoardRoomManager) {
            whiteBoardRoomManager.initWebViewFinished();
        }
        handler.complete();
    }
}
