/*
 * Bridges one whiteboard instance between Android callers and a JavaScript board running in a
 * DWebView. The web page knows the instance by instanceId, and the native layer knows it by room
 * ID and board ID. Nearly every public method takes the same path: it reports the call name and a
 * text form of its arguments to NativeFunctions, builds a request with JsBaseParameterUtils naming
 * the JS function "WhiteBoard.<name>", sends it through dWebView.callHandler, and passes the
 * asynchronous JSONObject reply to AnalysisJsonUtils.doApiResult. Getters treat a null from
 * doApiResult as success and read the value stored under AnalysisJsonUtils.MSG; any non-null
 * string goes to OnResult.onError. Events travel the other way through
 * iWhiteBoardEventHandlerInternal, which reposts each one to the main thread before calling the
 * handler given to setEventHandler, so setEventHandler must run before events or snapshot replies
 * arrive.
 */
package com.ss.video.byteboard.internal;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.ss.video.byteboard.IWhiteBoardEventHandler;
import com.ss.video.byteboard.OnResult;
import com.ss.video.byteboard.WhiteBoard;
import com.ss.video.byteboard.constant.WhiteBoardDefine;
import com.ss.video.byteboard.jni.NativeFunctions;
import com.ss.video.byteboard.model.page.BackgroundInfo;
import com.ss.video.byteboard.model.page.CursorInfo;
import com.ss.video.byteboard.model.page.PPTInfo;
import com.ss.video.byteboard.model.page.PageInfo;
import com.ss.video.byteboard.model.page.ShapeStyle;
import com.ss.video.byteboard.model.page.UserCursorInfo;
import com.ss.video.byteboard.util.AnalysisJsonUtils;
import com.ss.video.byteboard.util.JsBaseParameterUtils;
import com.ss.video.byteboard.util.Utils;

import dsbridge.DWebView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no board content itself: page, zoom and edit state live in the web board and are only read
 * back through the asynchronous getters. Each getter's answer therefore reflects the board at the
 * moment the JS side handles the request, not the moment the getter was called.
 */
public class WhiteBoardImpl extends WhiteBoard implements BaseJsInterface {
    /**
     * Room ID passed to every NativeFunctions call; it is never included in a request to the web
     * board.
     */
    private final String        mRoomID;
    /**
     * Board ID passed to every native call, also sent as an extra argument in the two
     * background-setting JS requests, and returned by getWhiteBoardId.
     */
    private final int           mBoardID;
    /**
     * Key taken from the constructor that identifies this instance in every JS request and event
     * registration built in this class.
     */
    private final String        instanceId;
    private final DWebView      dWebView;
    /**
     * User handler, null until setEventHandler stores it. It is read at delivery time by the
     * main-thread wrappers, and its runtime class is what registerJsCallMethod scans.
     */
    private       IWhiteBoardEventHandler      iWhiteBoardEventHandler;
    /**
     * Bound to the main looper, so every event passed through iWhiteBoardEventHandlerInternal
     * reaches the user handler on the UI thread, in the order the events were posted.
     */
    private       Handler                      handler = new Handler(Looper.getMainLooper());

    /**
     * Only stores identities. Nothing is sent to native or JS until a method is called, and no
     * event is registered until setEventHandler runs.
     */
    public  WhiteBoardImpl(int boardId, String roomId, String key, DWebView dWebView) {
        this.instanceId = key;
        this.dWebView = dWebView;
        this.mBoardID = boardId;
        this.mRoomID = roomId;
    }

    /**
     * The native report gets the enum name and the web string from Utils.getEditType, joined by
     * one space. The JS call gets only the web string.
     */
    @Override
    public void setEditType(final WhiteBoardDefine.EditType type) {
        String strType = Utils.getEditType(type);
        NativeFunctions.nativeWhiteBoardAPICall("setEditType", mRoomID, mBoardID, null, type.name() + " " + strType);

        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.setEditType", instanceId, strType);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.setEditType", (JSONObject) retValue);
        });
    }

    /**
     * The size goes to JS as a float and to native as its decimal text, for example 2.5f is
     * reported as "2.5". No range check is made here, so the board's reply decides what
     * doApiResult sees for zero or negative sizes.
     */
    @Override
    public void setPenSize(float size) {
        NativeFunctions.nativeWhiteBoardAPICall("setPenSize", mRoomID, mBoardID, null, String.valueOf(size));

        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.setPenSize", instanceId, size);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.setPenSize", (JSONObject) retValue);
        });
    }

    /**
     * Native receives the raw int in decimal. An ARGB int with the top bit set is negative, so
     * opaque red 0xFFFF0000 is reported as "-65536". JS receives the color converted by
     * Utils.getWebColor instead.
     */
    @Override
    public void setPenColor(int color) {
        NativeFunctions.nativeWhiteBoardAPICall("setPenColor", mRoomID, mBoardID, null, String.valueOf(color));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.setPenColor", instanceId, Utils.getWebColor(color));
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.setPenColor", (JSONObject) retValue);
        });
    }

    /**
     * Mirrors setPenSize with the JS function WhiteBoard.setShapeSize: float to JS, decimal text
     * to native.
     */
    @Override
    public void setShapeSize(float width) {
        NativeFunctions.nativeWhiteBoardAPICall("setShapeSize", mRoomID, mBoardID, null, String.valueOf(width));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.setShapeSize", instanceId, width);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.setShapeSize", (JSONObject) retValue);
        });
    }

    /**
     * Uses the same split as setPenColor: the decimal int goes to native and the Utils.getWebColor
     * form goes to JS.
     */
    @Override
    public void setShapeColor(int color) {
        NativeFunctions.nativeWhiteBoardAPICall("setShapeColor", mRoomID, mBoardID, null, String.valueOf(color));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.setShapeColor", instanceId, Utils.getWebColor(color));
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.setShapeColor", (JSONObject) retValue);
        });
    }

    /**
     * The style is serialized in two different forms: Gson JSON of the object for the native
     * report, and style.getMapParams with the WebView's Context for JS. This call uses the
     * callHandler overload that takes two extra flags, here true and false.
     */
    @Override
    public void setSelectionBoxStyle(ShapeStyle style) {
        NativeFunctions.nativeWhiteBoardAPICall("setSelectionBoxStyle", mRoomID, mBoardID, null, new Gson().toJson(style));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.setSelectionBoxStyle", instanceId, style.getMapParams(dWebView.getContext()));
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, true,false,retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.setSelectionBoxStyle", (JSONObject) retValue);
        });
    }

    /**
     * Same pattern as setPenSize: the float goes unchanged to JS and as decimal text to native.
     */
    @Override
    public void setTextFontSize(float fSize) {
        NativeFunctions.nativeWhiteBoardAPICall("setTextFontSize", mRoomID, mBoardID, null, String.valueOf(fSize));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.setTextFontSize", instanceId, fSize);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.setTextFontSize", (JSONObject) retValue);
        });
    }

    /**
     * Uses the same color split as setPenColor, with the JS function WhiteBoard.setTextColor.
     */
    @Override
    public void setTextColor(int color) {
        NativeFunctions.nativeWhiteBoardAPICall("setTextColor", mRoomID, mBoardID, null, String.valueOf(color));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.setTextColor", instanceId, Utils.getWebColor(color));
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.setTextColor", (JSONObject) retValue);
        });
    }

    /**
     * Sends no argument to either side and returns before the board has changed. Whether more undo
     * or redo is possible is not returned here; onRecordUpdated is where those states are derived.
     */
    @Override
    public void undo() {
        NativeFunctions.nativeWhiteBoardAPICall("undo", mRoomID, mBoardID, null,  null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.undo", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.undo", (JSONObject) retValue);
        });
    }

    /**
     *  redo a last undo operation
     */
    @Override
    public void redo() {
        // Reported to native before the JS request goes out. The request is asynchronous, so redo
        // returns before the web board has applied it.
        NativeFunctions.nativeWhiteBoardAPICall("redo", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.redo", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.redo", (JSONObject) retValue);
        });
        apiTest();
    }

    /**
     * The page reached is not returned by this call; read it afterwards with getCurrentPageIndex
     * once the reply has been handled.
     */
    @Override
    public void flipNextPage() {
        NativeFunctions.nativeWhiteBoardAPICall("flipNextPage", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.flipNextPage", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.flipNextPage", (JSONObject) retValue);
        });
    }

    /**
     * Mirrors flipNextPage: no argument, and the resulting page is not returned.
     */
    @Override
    public void flipPrevPage() {
        NativeFunctions.nativeWhiteBoardAPICall("flipPrevPage", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.flipPrevPage", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.flipPrevPage", (JSONObject) retValue);
        });
    }

    /**
     * Sends no page index, so it applies to whichever page the web board treats as current when it
     * handles the request.
     */
    @Override
    public void clearPage() {
        NativeFunctions.nativeWhiteBoardAPICall("clearPage", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.clearPage", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.clearPage", (JSONObject) retValue);
        });
    }

    /**
     * The index goes to JS as an int and to native as text. No bounds check is made here, so an
     * out-of-range index is left to the JS reply, which doApiResult receives.
     */
    @Override
    public void flipPage(int index) {
        NativeFunctions.nativeWhiteBoardAPICall("flipPage", mRoomID, mBoardID, null, String.valueOf(index));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.flipPage", instanceId, index);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.flipPage", (JSONObject) retValue);
        });
    }

    /**
     * Enable edit action.
     * Through this, you can turn on and off the ability to edit actions.
     * @param edit true|false
     */
    @Override
    public void setWritable(boolean edit) {
        // The flag is reported to native as the text "true" or "false" and sent to JS as a
        // Boolean.
        NativeFunctions.nativeWhiteBoardAPICall("setWritable", mRoomID, mBoardID, null, String.valueOf(edit));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.setWritable", instanceId, edit);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.setWritable", (JSONObject) retValue);
        });
    }

    /**
     * Native gets mode.name() while JS gets mode.intValue(), so the two sides see different
     * encodings of the same mode. getViewMode reads back the integer form.
     */
    @Override
    public void setViewMode(WhiteBoardDefine.ViewMode mode) {
        NativeFunctions.nativeWhiteBoardAPICall("setViewMode", mRoomID, mBoardID, null, mode.name());
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.setViewMode", instanceId, mode.intValue());
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.setViewMode", (JSONObject) retValue);
        });

    }

    /**
     * The scaler is passed unchanged to JS as a double and as decimal text to native, for example
     * 1.25 is reported as "1.25".
     */
    @Override
    public void zoomIn(double scaler) {
        NativeFunctions.nativeWhiteBoardAPICall("zoomIn", mRoomID, mBoardID, null, String.valueOf(scaler));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.zoomIn", instanceId, scaler);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.zoomIn", (JSONObject) retValue);
        });
    }

    /**
     * Same argument handling as zoomIn, with the JS function WhiteBoard.zoomOut.
     */
    @Override
    public void zoomOut(double scaler) {
        NativeFunctions.nativeWhiteBoardAPICall("zoomOut", mRoomID, mBoardID, null, String.valueOf(scaler));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.zoomOut", instanceId, scaler);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.zoomOut", (JSONObject) retValue);
        });
    }

    /**
     * Native receives one labelled string built from the three values. For example, scaler 1.5
     * with offsets 10 and 20 gives "scale:1.5 offsetX:10 offsetY:20". JS receives the three values
     * as separate arguments in the same order.
     */
    @Override
    public void zoomTo(double scaler, int offsetX, int offsetY) {
        NativeFunctions.nativeWhiteBoardAPICall("zoomTo", mRoomID, mBoardID, null, "scale:" + scaler + " offsetX:" + offsetX + " offsetY:" + offsetY);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.zoomTo", instanceId, scaler, offsetX, offsetY);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.zoomTo", (JSONObject) retValue);
        });
    }

    /**
     * Takes no arguments on either side. The result can be read back with getZoomFactor after the
     * reply arrives.
     */
    @Override
    public void resetZoom() {
        NativeFunctions.nativeWhiteBoardAPICall("resetZoom", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.resetZoom", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.resetZoom", (JSONObject) retValue);
        });
    }

    /**
     * The limit goes to JS unchanged and to native as text. Nothing here compares it with the
     * current zoom.
     */
    @Override
    public void setMaxZoom(double maxScaler) {
        NativeFunctions.nativeWhiteBoardAPICall("setMaxZoom", mRoomID, mBoardID, null, String.valueOf(maxScaler));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.setMaxZoom", instanceId, maxScaler);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.setMaxZoom", (JSONObject) retValue);
        });
    }

    /**
     * Unlike the simple setters, the request map is serialized once with Gson. The same JSON
     * string goes to native and, as the only element of the argument array, to JS. bkInfo and
     * mBoardID become its two arguments, so bkInfo must be serializable by Gson. Uses the
     * callHandler overload with both flags set to true.
     */
    @Override
    public void setPageBackground(BackgroundInfo bkInfo) {
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.setPageBackground", instanceId, bkInfo, mBoardID);
        String op = new Gson().toJson(apiCallMap);
        NativeFunctions.nativeWhiteBoardAPICall("setPageBackground", mRoomID, mBoardID, null, op);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{op}, true, true, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.setPageBackground", (JSONObject) retValue);
        });
    }

    /**
     * Built exactly like setPageBackground, with the JS function WhiteBoard.setBoardBackground:
     * one Gson string for both sides, and both flags set to true.
     */
    @Override
    public void setBoardBackground(BackgroundInfo bkInfo) {
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.setBoardBackground", instanceId, bkInfo, mBoardID);
        String op = new Gson().toJson(apiCallMap);
        NativeFunctions.nativeWhiteBoardAPICall("setBoardBackground", mRoomID, mBoardID, null, op);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{op}, true, true, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.setBoardBackground", (JSONObject) retValue);
        });
    }

    /**
     * Whether to enable the sync cursor function
     * @param syncCursor true|false
     */
    @Override
    public void enableCursorSync(boolean syncCursor) {
        // The flag goes to native as "true" or "false" and to JS as a Boolean.
        NativeFunctions.nativeWhiteBoardAPICall("enableCursorSync", mRoomID, mBoardID, null, String.valueOf(syncCursor));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.enableCursorSync", instanceId, syncCursor);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.enableCursorSync", (JSONObject) retValue);
        });
    }

    /**
     *  Cursor style configuration, support type:
     * 		  {@link UserCursorInfo.CursorType}.
     * @param configs Cursor configuration object map,
     *                keyed by {@link UserCursorInfo.CursorType},
     *                values are {@link CursorInfo} objects.
     */
    @Override
    public void setCursorStyle(HashMap<UserCursorInfo.CursorType, CursorInfo> configs) {
        // Re-keys the map by each CursorType's intValue written as a decimal string, because JSON
        // object keys must be strings. For example, a type whose intValue is 2 becomes key "2",
        // holding that CursorInfo's optionMap built with the WebView's Context. If two types share
        // an intValue, the later entry in iteration order replaces the earlier one.
        HashMap<String, Object> params = new HashMap<>();
        for (Map.Entry<UserCursorInfo.CursorType, CursorInfo> entry : configs.entrySet()) {
            CursorInfo value = entry.getValue();
            int key = entry.getKey().intValue();
            params.put(String.valueOf(key), value.optionMap(dWebView.getContext()));
        }
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.setCursorStyle", instanceId, params);
        // Only the entry count reaches native. An empty map is reported as "0" and still sends an
        // empty parameter object to JS. The JS call uses the overload with both flags set to
        // false.
        NativeFunctions.nativeWhiteBoardAPICall("setCursorStyle", mRoomID, mBoardID, null, String.valueOf(configs.size()));
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, false, false, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.setCursorStyle", (JSONObject) retValue);
        });

    }

    @Override
    public void removePages(List<String> pageIds, int flipPageIndex) {
        // Native receives the id list as a Gson JSON array. A negative flipPageIndex leaves out
        // the second JS argument entirely. For example, removePages(ids, -1) sends only ids, while
        // removePages(ids, 0) sends ids and 0.
        NativeFunctions.nativeWhiteBoardAPICall("removePages", mRoomID, mBoardID, null, new Gson().toJson(pageIds));
        HashMap<String, Object> apiCallMap = null;
        if(flipPageIndex < 0){
            apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.removePages", instanceId, pageIds);
        }else{
            apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.removePages", instanceId, pageIds,flipPageIndex);
        }
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.removePages", (JSONObject) retValue);
        });
    }

    @Override
    public void createPages(List<PageInfo> pageConfigs, int prePageIndex, boolean autoFlip) {
        // options carries autoFlip and insertPageIndex, the latter taken from prePageIndex. The
        // native report labels that same value prePageId: prePageIndex 3 with autoFlip true is
        // reported as "prePageId:3 autoFlip:true". As with setPageBackground, the map is sent to
        // JS as one Gson string, so each PageInfo goes as JSON.
        HashMap<String, Object> options = new HashMap<>(1);
        options.put("autoFlip", autoFlip);
        options.put("insertPageIndex", prePageIndex);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.createPages", instanceId, pageConfigs, options);
        String op = new Gson().toJson(apiCallMap);
        NativeFunctions.nativeWhiteBoardAPICall("createPages", mRoomID, mBoardID, null, "prePageId:"+ prePageIndex + " autoFlip:" + autoFlip);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{op}, true, true, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.createPages", (JSONObject) retValue);
        });
    }

    /**
     * optInt returns 0 when MSG is missing or not numeric. A success reply without a count
     * therefore reaches onSuccess as 0 rather than reaching onError.
     */
    @Override
    public void getPageCount(OnResult<Integer> onResult) {
        NativeFunctions.nativeWhiteBoardAPICall("getPageCount", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.getPageCount", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.getPageCount", (JSONObject) retValue);
            if (ret == null){
                int count = ((JSONObject) retValue).optInt(AnalysisJsonUtils.MSG);
                onResult.onSuccess(count);
            }else{
                onResult.onError(ret);
            }
        });
    }

    @Override
    public void exportSnapshot(final Integer pageIndex, boolean withElements, boolean withBackground) {
        // pageIndex is an Integer and may be null; it is put into options as it is. The background
        // flag is stored under the key withBackGround.
        HashMap<String, Object> options = new HashMap<>(2);
        options.put("pageIndex", pageIndex);
        options.put("withElements", withElements);
        options.put("withBackGround", withBackground);
        NativeFunctions.nativeWhiteBoardAPICall("exportSnapshot", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.exportSnapshot", instanceId,options);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.exportSnapshot", (JSONObject) retValue);
            // On success the MSG string is passed to Utils.stringToBitmapSave, and the String it
            // returns is forwarded as the path through the main-thread wrapper; a null pageIndex
            // (the current page) is reported as -1. A reply that doApiResult rejects produces no
            // callback at all.
            if (ret == null){
                String img = ((JSONObject) retValue).optString(AnalysisJsonUtils.MSG);
                String path = Utils.stringToBitmapSave(img, dWebView.getContext());
                iWhiteBoardEventHandlerInternal.onExportSnapshot(pageIndex == null ? -1 : pageIndex, path);
            }
        });
    }

    /**
     * optString yields an empty string when MSG is absent, so a success reply with no id reaches
     * onSuccess as "".
     */
    @Override
    public void getCurrentPageId(OnResult<String> onResult) {
        NativeFunctions.nativeWhiteBoardAPICall("getCurrentPageId", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.getCurrentPageId", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.getCurrentPageId", (JSONObject) retValue);
            if (ret == null){
                String pageId = ((JSONObject) retValue).optString(AnalysisJsonUtils.MSG);
                onResult.onSuccess(pageId);
            }else{
                onResult.onError(ret);
            }
        });
    }

    /**
     * optDouble returns NaN when MSG is missing or not numeric, so callers comparing zoom values
     * should expect NaN on such a success reply.
     */
    @Override
    public void getZoomFactor(OnResult<Double> onResult) {
        NativeFunctions.nativeWhiteBoardAPICall("getZoomFactor", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.getZoomFactor", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.getZoomFactor", (JSONObject) retValue);
            if (ret == null){
                onResult.onSuccess(((JSONObject) retValue).optDouble(AnalysisJsonUtils.MSG));
            }else{
                onResult.onError(ret);
            }
        });
    }

    /**
     * getString throws JSONException when MSG is missing, and that exception's message is reported
     * through onError. A present MSG string is parsed by Gson into PageInfo.
     */
    @Override
    public void getPageInfoByIndex(int pageIndex, OnResult<PageInfo> onResult) {
        NativeFunctions.nativeWhiteBoardAPICall("getPageInfoByIndex", mRoomID, mBoardID, null, String.valueOf(pageIndex));
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.getPageInfoByIndex", instanceId, pageIndex);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.getPageInfoByIndex", (JSONObject) retValue);
            if (ret == null){
                try {
                    JSONObject jsonObject = (JSONObject) retValue;
                    String jsonObjectString = jsonObject.getString(AnalysisJsonUtils.MSG);
                    PageInfo pageInfo = new Gson().fromJson(jsonObjectString, PageInfo.class);
                    onResult.onSuccess(pageInfo);
                }catch (JSONException e){
                    onResult.onError(e.getMessage());
                    e.printStackTrace();
                }
            }else{
                onResult.onError(ret);
            }
        });
    }

    /**
     * getInt, unlike optInt, fails on a missing or non-numeric MSG, so that case reaches onError
     * instead of yielding 0. The returned int is the same encoding that setViewMode sends through
     * intValue.
     */
    @Override
    public void getViewMode(OnResult<Integer> onResult) {
        NativeFunctions.nativeWhiteBoardAPICall("getViewMode", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.getViewMode", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.getViewMode", (JSONObject) retValue);
            if (ret == null){
                try {
                    JSONObject jsonObject = (JSONObject) retValue;
                    int viewMode = jsonObject.getInt(AnalysisJsonUtils.MSG);
                    onResult.onSuccess(viewMode);
                }catch (JSONException e){
                    onResult.onError(e.getMessage());
                    e.printStackTrace();
                }
            }else{
                onResult.onError(ret);
            }
        });
    }

    /**
     * Plain holder that Gson serializes with the field names left, top, width and height. It gives
     * JS a rectangle described by size rather than by Android's right and bottom edges.
     */
    public static class RectOption {
        public int left;
        public int top;
        public int width;
        public int height;
    }
    /**
     * Converts the optional Rect into RectOption. For example, Rect(10, 20, 110, 70) becomes left
     * 10, top 20, width 100 and height 50, since width() and height() subtract the left and top
     * edges.
     */
    @Override
    public void addImage(String url, Rect rect, OnResult<String> onResult) {
        RectOption option = null;
        if (rect != null) {
            option = new RectOption();
            option.left = rect.left;
            option.top = rect.top;
            option.width = rect.width();
            option.height = rect.height();
        }
        // URLEncoder form-encodes the URL, so "a b/c" becomes "a+b%2Fc". UTF-8 is a charset every
        // Java platform must support, so the catch branch is not reached in practice, and imageurl
        // stays null only if it were.
        String imageurl = null;
        try {
            imageurl = URLEncoder.encode(url,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HashMap<String, Object> apiCallMap;
        // A null rect leaves out the second argument, so JS receives only the encoded URL.
        if(rect != null){
            apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.addImage", instanceId, imageurl, option);
        }else {
            apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.addImage", instanceId, imageurl);
        }
        // Serialized once, with the same JSON string reported to native and sent to JS with both
        // flags set to true.
        String op = new Gson().toJson(apiCallMap);
        NativeFunctions.nativeWhiteBoardAPICall("addImage", mRoomID, mBoardID, null, op);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{op}, true, true, retValue -> {
            String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.addImage", (JSONObject) retValue);
            if (ret == null){
                // The MSG string is returned on success, or "" when it is absent, because
                // optString is used.
                onResult.onSuccess(((JSONObject) retValue).optString(AnalysisJsonUtils.MSG));
            }else{
                onResult.onError(ret);
            }
        });
    }

    /**
     * optInt yields 0 for a missing or non-numeric MSG, and 0 is also a valid first-page index, so
     * the two cases reach onSuccess identically.
     */
    @Override
    public void getCurrentPageIndex(OnResult<Integer> onResult) {
        NativeFunctions.nativeWhiteBoardAPICall("getCurrentPageIndex", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.getCurrentPageIndex", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.getCurrentPageIndex", (JSONObject) retValue);
            if (ret == null){
                onResult.onSuccess(((JSONObject) retValue).optInt(AnalysisJsonUtils.MSG));
            }else{
                onResult.onError(ret);
            }
        });
    }

    /**
     * Each array element is turned back into text and parsed by Gson on its own. An empty array
     * yields an empty list. A missing or non-array MSG throws JSONException, which is reported to
     * onError with the exception message.
     */
    @Override
    public void getAllPageInfo(OnResult<List<PageInfo>> onResult) {
        NativeFunctions.nativeWhiteBoardAPICall("getAllPageInfo", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.getAllPageInfo", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.getAllPageInfo", (JSONObject) retValue);
            if (ret == null){
                try {
                    JSONObject jsonObject = (JSONObject) retValue;
                    JSONArray jsonArray = jsonObject.getJSONArray(AnalysisJsonUtils.MSG);
                    List<PageInfo> pageInfoList = new ArrayList<>(jsonArray.length());
                    for(int i = 0; i < jsonArray.length(); i++){
                        PageInfo pageInfo = new Gson().fromJson(jsonArray.get(i).toString(),PageInfo.class);
                        pageInfoList.add(pageInfo);
                    }
                    onResult.onSuccess(pageInfoList);
                }catch (JSONException e){
                    onResult.onError(e.getMessage());
                    e.printStackTrace();
                }
            }else{
                onResult.onError(ret);
            }
        });
    }

    /**
     * Same parsing as getPageInfoByIndex, without an index: getString on MSG and then Gson into
     * PageInfo, with JSONException going to onError.
     */
    @Override
    public void getCurrentPageInfo(OnResult<PageInfo> onResult) {
        NativeFunctions.nativeWhiteBoardAPICall("getCurrentPageInfo", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.getCurrentPageInfo", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.getCurrentPageInfo", (JSONObject) retValue);
            if (ret == null){
                try {
                    JSONObject jsonObject = (JSONObject) retValue;
                    String jsonObjectString = jsonObject.getString(AnalysisJsonUtils.MSG);
                    PageInfo pageInfo = new Gson().fromJson(jsonObjectString, PageInfo.class);
                    onResult.onSuccess(pageInfo);
                }catch (JSONException e){
                    onResult.onError(e.getMessage());
                    e.printStackTrace();
                }
            }else{
                onResult.onError(ret);
            }
        });
    }

    /**
     * An empty MSG string counts as success with no PPT data and reaches onSuccess as null. Any
     * other string is parsed by Gson into PPTInfo, and a missing MSG goes to onError.
     */
    @Override
    public void getPptInfo(OnResult<PPTInfo> onResult) {
        NativeFunctions.nativeWhiteBoardAPICall("getPptInfo", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.getPptInfo", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.getPptInfo", (JSONObject) retValue);
            if (ret == null){
                try {
                    JSONObject jsonObject = (JSONObject) retValue;
                    String jsonObjectString = jsonObject.getString(AnalysisJsonUtils.MSG);
                    if(jsonObjectString.isEmpty()){
                        onResult.onSuccess(null);
                    }else{
                        PPTInfo pptInfo = new Gson().fromJson(jsonObjectString, PPTInfo.class);
                        onResult.onSuccess(pptInfo);
                    }
                }catch (JSONException e){
                    onResult.onError(e.getMessage());
                    e.printStackTrace();
                }
            }else{
                onResult.onError(ret);
            }
        });
    }

    /**
     * Takes no arguments; the resulting step can be read back with getPptCurrentStep after the
     * reply.
     */
    @Override
    public void pptNextStep() {
        NativeFunctions.nativeWhiteBoardAPICall("pptNextStep", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.pptNextStep", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.pptNextStep", (JSONObject) retValue);
        });

    }

    /**
     * Mirrors pptNextStep, with the JS function WhiteBoard.pptPrevStep.
     */
    @Override
    public void pptPrevStep() {
        NativeFunctions.nativeWhiteBoardAPICall("pptPrevStep", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.pptPrevStep", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoard.pptPrevStep", (JSONObject) retValue);
        });
    }

    /**
     * optInt yields 0 when MSG is missing or non-numeric, so such a success reply reads as step 0.
     */
    @Override
    public void getPptCurrentStep(OnResult<Integer> onResult) {
        NativeFunctions.nativeWhiteBoardAPICall( "getPptCurrentStep", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.getPptCurrentStep", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.getPptCurrentStep", (JSONObject) retValue);
            if (ret == null){
                onResult.onSuccess(((JSONObject) retValue).optInt(AnalysisJsonUtils.MSG));
            }else{
                onResult.onError(ret);
            }
        });
    }

    /**
     * Same reading as getPptCurrentStep: optInt on MSG, with 0 as the fallback.
     */
    @Override
    public void getPptStepCount(OnResult<Integer> onResult) {
        NativeFunctions.nativeWhiteBoardAPICall( "getPptStepCount", mRoomID, mBoardID, null, null);
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceJSApiCall("WhiteBoard.getPptStepCount", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.getPptStepCount", (JSONObject) retValue);
            if (ret == null){
                onResult.onSuccess(((JSONObject) retValue).optInt(AnalysisJsonUtils.MSG));
            }else{
                onResult.onError(ret);
            }
        });
    }

    /**
     * Needs setEventHandler to have stored a handler first, since it reads
     * iWhiteBoardEventHandler's class. getDeclaredMethods lists only methods declared by that
     * runtime class itself, not inherited ones, and it includes any helper whose name starts with
     * "on". For example, a handler class declaring only onError and onClearPage registers
     * WhiteBoard.onError and WhiteBoard.onClearPage. The array order is unspecified, so
     * registrations may go out in any order.
     */
    @Override
    public void registerJsCallMethod() {
        // Registers every "on..." callback declared by the handler as a JS event
        Method[] jsMethod = iWhiteBoardEventHandler.getClass().getDeclaredMethods();
        for (Method method : jsMethod) {
            String name = method.getName();
            if (name.startsWith("on")){
                String apiName = "WhiteBoard." + method.getName();
                // Each match gets its own registration request and its own reply check, with
                // apiName captured so the log label names the event.
                HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceEventRegister(apiName, instanceId);
                dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
                    AnalysisJsonUtils.doApiResult("WhiteBoardRoom.registerJsCallMethod apiName:"+apiName, (JSONObject) retValue);
                });
            }
        }
        // Runs after the scan, so WhiteBoard.onRecordUpdated is registered whatever the handler
        // class declares.
        registerRecordUpdated();
    }

    /**
     * Registers WhiteBoard.onRecordUpdated unconditionally, independent of the method names found
     * on the handler.
     */
    private void registerRecordUpdated(){
        HashMap<String, Object> apiCallMap = JsBaseParameterUtils.getInstanceEventRegister("WhiteBoard.onRecordUpdated", instanceId);
        dWebView.callHandler(JsBaseParameterUtils.NATIVE2JS_API_CALL, new Object[]{apiCallMap}, retValue -> {
            AnalysisJsonUtils.doApiResult("WhiteBoardRoom.registerJsCallMethod WhiteBoard.onRecordUpdated", (JSONObject) retValue);
        });

    }
    /**
     * Returns the main-thread wrapper, not the user's handler. Events dispatched through it are
     * posted to the UI thread and delivered to whichever handler is stored when the post runs.
     */
    protected IWhiteBoardEventHandler getWhiteBoardEventHandler() {
        return iWhiteBoardEventHandlerInternal;
    }

    /**
     * Stores the handler before registering, because registerJsCallMethod scans it. Calling this
     * again replaces the handler for all later deliveries and sends every registration again.
     */
    @Override
    public void setEventHandler(IWhiteBoardEventHandler handler) {
        NativeFunctions.nativeWhiteBoardAPICall("setEventHandler", mRoomID, mBoardID, null, null);
        iWhiteBoardEventHandler = handler;
        registerJsCallMethod();
    }

    @Override
    public int getWhiteBoardId() {
        return mBoardID;
    }

    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String getWhiteBoardRoomId() {
        return mRoomID;
    }

    /**
     * Only reports destroy to native. It sends nothing to the WebView and clears no field. Since
     * no other method is synchronized, the lock only excludes concurrent destroy calls on this
     * instance.
     */
    public synchronized void destroy() {
        NativeFunctions.nativeWhiteBoardAPICall("destroy", mRoomID, mBoardID, null, null);
    }

    /**
     * Derives the undo and redo states from the record position and count, and the order of the
     * checks matters. With nindex -1 and count 0 both become false; that case also satisfies
     * nindex + 1 == count, so it must be tested first. With nindex 2 and count 3, redo is false
     * and undo true. With nindex -1 and count 3, undo is false and redo true. With nindex 1 and
     * count 3, both are true. Each state goes through the main-thread wrapper.
     */
    protected void onRecordUpdated(int nindex, int count) {
        if (nindex == -1 && count == 0) {
            iWhiteBoardEventHandlerInternal.onCanRedoStateChanged(false);
            iWhiteBoardEventHandlerInternal.onCanUndoStateChanged(false);
        } else if (nindex + 1 == count) {
            iWhiteBoardEventHandlerInternal.onCanRedoStateChanged(false);
            iWhiteBoardEventHandlerInternal.onCanUndoStateChanged(true);
        } else if (nindex < 0) {
            iWhiteBoardEventHandlerInternal.onCanUndoStateChanged(false);
            iWhiteBoardEventHandlerInternal.onCanRedoStateChanged(true);
        } else {
            iWhiteBoardEventHandlerInternal.onCanUndoStateChanged(true);
            iWhiteBoardEventHandlerInternal.onCanRedoStateChanged(true);
        }
    }

    // Forwards every event to the user's handler on the main thread
    private final IWhiteBoardEventHandler                    iWhiteBoardEventHandlerInternal = new IWhiteBoardEventHandler() {
        // Each override captures its arguments and posts a Runnable to the main looper.
        // iWhiteBoardEventHandler is read when the Runnable runs, so a handler replaced in between
        // receives the event, and setEventHandler must have run by then.
        @Override
        public void onError(String errCode, String message) {
            handler.post(()->{iWhiteBoardEventHandler.onError(errCode, message);});
        }

        @Override
        public void onBoardLock(boolean lock, String reason) {
            handler.post(()->{iWhiteBoardEventHandler.onBoardLock(lock, reason);});
        }

        @Override
        public void onCanUndoStateChanged(boolean isCanUndo) {
            handler.post(()->{iWhiteBoardEventHandler.onCanUndoStateChanged(isCanUndo);});
        }

        @Override
        public void onCanRedoStateChanged(boolean isCanRedo) {
            handler.post(()->{iWhiteBoardEventHandler.onCanRedoStateChanged(isCanRedo);});
        }

        // The pages list is passed to the handler as the same reference after the post, not copied
        // here.
        @Override
        public void onCreatePagesProgress(int boardId, List<PageInfo> pages, String insertPageId, int progress, int totalCount) {
            handler.post(()->{iWhiteBoardEventHandler.onCreatePagesProgress(boardId, pages, insertPageId, progress, totalCount);});
        }

        @Override
        public void onRemovePages(String userId, int boardId, List<String> pages) {
            handler.post(()->{iWhiteBoardEventHandler.onRemovePages(userId, boardId, pages);});
        }

        @Override
        public void onClearPage() {
            handler.post(()->{iWhiteBoardEventHandler.onClearPage();});
        }

        @Override
        public void onPageIndexChanged(int index) {
            handler.post(()->{iWhiteBoardEventHandler.onPageIndexChanged(index);});
        }

        @Override
        public void onPageCountChanged(int count) {
            handler.post(()->{iWhiteBoardEventHandler.onPageCountChanged(count);});
        }

        // Here boardId arrives as a String, while the other board events take an int; it is
        // forwarded as it is.
        @Override
        public void onPageBackgroundChanged(String userId, String boardId, String pageId, BackgroundInfo bk) {
            handler.post(()->{iWhiteBoardEventHandler.onPageBackgroundChanged(userId, boardId, pageId, bk);});
        }

        @Override
        public void onBoardBackgroundChanged(String userId, int boardId, BackgroundInfo backgroundInfo) {
            handler.post(()->{iWhiteBoardEventHandler.onBoardBackgroundChanged(userId, boardId, backgroundInfo);});
        }

        // Offsets are doubles here, although zoomTo sends int offsets; the values are forwarded
        // unchanged.
        @Override
        public void onZoomInfoChanged(double scaler, double offsetX, double offsetY) {
            handler.post(()->{iWhiteBoardEventHandler.onZoomInfoChanged(scaler, offsetX, offsetY);});
        }

        // exportSnapshot's reply is delivered through this wrapper, so it too reaches the handler
        // on the main thread.
        @Override
        public void onExportSnapshot(int pageIndex, String filePath) {
            handler.post(()->{iWhiteBoardEventHandler.onExportSnapshot(pageIndex, filePath);});
        }

        @Override
        public void onImageLoading(WhiteBoardDefine.ImageLoadStatus status, String pageId, int boardId, String imageUrl) {
            handler.post(()->{iWhiteBoardEventHandler.onImageLoading(status, pageId, boardId, imageUrl);});
        }

        // All four step values are forwarded unchanged in one post, so the handler sees them
        // together rather than as separate updates.
        @Override
        public void onPptStepChanged(String userId, int currentStep, int totalStep, int currentPageIndex) {
            handler.post(()->{iWhiteBoardEventHandler.onPptStepChanged(userId, currentStep, totalStep, currentPageIndex);});
        }
    };


    private void apiTest(){
    }

}
