/*
 * Hosts one JavaScript-bridged WebView page inside the supplied ViewGroup and drives a whiteboard
 * through calls into that page, keeping each joined room under its room ID. The constructor builds
 * and loads the WebView, registers JsCallJavaApi as the bridge object and sets native logging
 * details. Setup of the page-side manager starts only when initWebViewFinished runs, and its
 * outcome goes to initResult. joinRoom sends device monitoring data and then a join call; a
 * successful reply creates a WhiteBoardRoomImpl that shares the same WebView. Teardown via
 * doDestroy or a renderer crash removes the WebView once, guarded by isDestroy, with RTS logout
 * first when an RTS manager exists.
 */
package com.ss.video.byteboard.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.ss.bytertc.rts.engine.RTS;
import com.ss.video.byteboard.IWhiteBoardRoomEventHandler;
import com.ss.video.byteboard.OnResult;
import com.ss.video.byteboard.WhiteBoardRoom;
import com.ss.video.byteboard.WhiteBoardRoomManager;
import com.ss.video.byteboard.constant.Config;
import com.ss.video.byteboard.constant.WhiteBoardDefine;
import com.ss.video.byteboard.jni.NativeFunctions;
import com.ss.video.byteboard.model.page.BoardInfo;
import com.ss.video.byteboard.util.AnalysisJsonUtils;
import com.ss.video.byteboard.util.JsBaseParameterUtils;
import com.ss.video.byteboard.util.LogUtil;

import dsbridge.DWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class WhiteBoardRoomManagerImpl extends WhiteBoardRoomManager {

    /**
     * Keyed by room ID, so a second successful join with the same ID replaces the earlier room.
     * Every value is put in as a WhiteBoardRoomImpl, which the casts elsewhere rely on.
     */
    private final ConcurrentHashMap<String, WhiteBoardRoom> whiteBoardRoomConcurrentHashMap = new ConcurrentHashMap<>();

    private final ViewGroup viewGroup;
    /**
     * Used as both error code and message when the renderer process dies.
     */
    private static final String WEBVIEW_CRASH_ERROR = "WEBVIEW_CRASH";

    private final String appId;

    /**
     * May be null; the init callback then returns without reporting anything.
     */
    private final OnResult<WhiteBoardRoomManager> initResult;


    /**
     * Assigned once in initWebViewStart and handed to every room created here, so all rooms drive
     * the same page.
     */
    private DWebView dWebView;

    private JsCallJavaApi jsCallJavaApi;

    /**
     * Bound to the main looper so WebView teardown and the delayed RTS teardown run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public WhiteBoardRoomManagerImpl(
            Context context,
            String appId,
            ViewGroup view,
            OnResult<WhiteBoardRoomManager> initResult) {
        this.appId = appId;
        this.initResult = initResult;
        this.viewGroup = view;
        // The WebView is built before native logging is configured; viewGroup must be non-null
        // because the WebView is added to it.
        initWebViewStart(context);

        // A null or empty logPath falls back to the app's private files directory.
        if (TextUtils.isEmpty(logPath)) {
            NativeFunctions.nativeSetLogLocation(context.getFilesDir().getPath());
        } else {
            NativeFunctions.nativeSetLogLocation(logPath);
        }

        NativeFunctions.nativeSetDeviceID(deviceID);

        NativeFunctions.nativeSetAid(aID);
    }

    private void initWebViewStart(Context context) {
        // Wipes web storage for all origins in this app, so the page never starts with stored
        // state from an earlier run.
        WebStorage.getInstance().deleteAllData();

        dWebView = new DWebView(context, null);
        dWebView.clearCache(true);
        dWebView.clearHistory();
        dWebView.clearFormData();
        WebSettings webSettings = dWebView.getSettings();
        // Together with the cache clearing above, the page is fetched from the network on every
        // load.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        // Lets media in the page start playing without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewGroup.addView(dWebView, layoutParams);
        dWebView.requestFocus(View.FOCUS_DOWN);
        dWebView.requestFocusFromTouch();
        dWebView.setEnabled(true);
        dWebView.loadUrl(Config.webUrl);

        jsCallJavaApi = new JsCallJavaApi(this);
        // Registered with no namespace, after the page load has already been requested.
        dWebView.addJavascriptObject(jsCallJavaApi, null);

        // 除去滚动条
        dWebView.setScrollContainer(false);
        dWebView.setVerticalScrollBarEnabled(false);
        dWebView.setHorizontalScrollBarEnabled(false);

        // if true, webview is show by chrome inspect; only debuggable builds of the app turn it on
        DWebView.setWebContentsDebuggingEnabled(
                (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        dWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        dWebView.setWebChromeClient(new WebChromeClient() {
            @Nullable
            @Override
            public Bitmap getDefaultVideoPoster() {
                try {
                    // Supplies a blank 100x50 poster in place of the default; if creating it
                    // throws, the default poster is used instead.
                    return Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
                } catch (Exception ignored) {

                }
                return super.getDefaultVideoPoster();
            }
        });

        dWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError webResourceError) {
                super.onReceivedError(view, request, webResourceError);
                // Load errors are only logged; no room or handler is told about them.
                LogUtil.E("Webview error, url:"
                        + request.getUrl().toString()
                        + ", getDescription:"
                        + webResourceError.getDescription().toString()
                        + ",error code:"
                        + String.valueOf(webResourceError.getErrorCode()));
            }

            // 实现页面跳转使用WebView打开。（默认打开新的浏览器）
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 只有与白板页面同源的url在WebView中加载，其他页面不加载，不能调用原生桥
                Uri target = Uri.parse(url);
                // A URL counts as same-origin only if both its scheme and its authority match the
                // configured page; a link that differs only in port fails, because the authority
                // includes the port.
                Uri page = Uri.parse(Config.webUrl);
                if (TextUtils.equals(target.getScheme(), page.getScheme())
                        && TextUtils.equals(target.getAuthority(), page.getAuthority())) {
                    // Returning true in both branches means the WebView never navigates by itself;
                    // links from other origins are dropped without notice.
                    view.loadUrl(url);
                }
                // 返回true
                return true;
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The identity check only adds an extra log line; teardown happens for any view.
                if (dWebView == view) {
                    LogUtil.E("webview crash!!");
                }
                LogUtil.E(
                        "webview crash,didCrash:"
                                + detail.didCrash()
                                + ","
                                + detail.rendererPriorityAtExit()
                                + ",toString:"
                                + detail.toString());
                // 渲染进程已退出，这个WebView不能再用，移除并销毁
                destroyWebView();
                // Teardown is posted before the error is reported, so a handler reacting to the
                // error must not rely on the WebView.
                notifyWebviewCrash();
                // Returning true tells the system the app handled the lost renderer, so the app
                // process is not killed.
                return true;
            }

            // Only the first room found in the map hears about the crash; the map's iteration
            // order is unspecified, so with several rooms which one is not defined.
            private void notifyWebviewCrash() {
                WhiteBoardRoomImpl whiteBoardRoom =
                        (WhiteBoardRoomImpl) getFirstWhiteBoardRoom();
                if (whiteBoardRoom == null) {
                    return;
                }

                IWhiteBoardRoomEventHandler eventHandler =
                        whiteBoardRoom.getWhiteBoardRoomEventHandler();
                if (eventHandler == null) {
                    return;
                }

                eventHandler.onError(WEBVIEW_CRASH_ERROR, WEBVIEW_CRASH_ERROR);
            }
        });
    }

    /**
     * init is private, and within this class it is reached only through here.
     */
    protected void initWebViewFinished() {
        init();
    }

    @Override
    public void setEnv(WhiteBoardDefine.Env env) {
        // Logged natively with the enum's text, while the page receives its int value.
        NativeFunctions.nativeWhiteBoardAPICall("setEnv", null, 0, null, env.toString());
        HashMap<String, Object> jsApiCall =
                JsBaseParameterUtils.getStaticJSApiCall(
                        "WhiteBoardRoomManager.setEnv", env.intValue());
        this.dWebView.callHandler(
                JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{jsApiCall},
                retValue -> AnalysisJsonUtils.doApiResult("WhiteBoard.setEnv", (JSONObject) retValue));
    }

    private void init() {
        HashMap<String, String> privateOptions = new HashMap<>();
        // domId is sent as an explicit null.
        privateOptions.put("domId", null);
        privateOptions.put("appId", appId);

        HashMap<String, Object> jsApiCall =
                JsBaseParameterUtils.getStaticJSApiCall(
                        "WhiteBoardRoomManager.init", privateOptions);
        this.dWebView.callHandler(
                JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{jsApiCall},
                retValue -> {
                    // doApiResult yields null on success and error text otherwise; success hands
                    // this manager to initResult.
                    String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.getRoomStatus", (JSONObject) retValue);

                    if (initResult == null) {
                        return;
                    }

                    if (ret == null) {
                        initResult.onSuccess(WhiteBoardRoomManagerImpl.this);
                    } else {
                        initResult.onError(ret);
                    }
                });
    }

    @Override
    public synchronized void joinRoom(
            String roomID,
            String userID,
            String token,
            BoardInfo boardInfo,
            IWhiteBoardRoomEventHandler whiteBoardRoomEventHandler,
            OnResult<WhiteBoardRoom> onResult) {
        // The native SDK is initialized again on every join.
        NativeFunctions.nativeInitSdk();

        HashMap<String, Object> action = new HashMap<>();
        // The current time in milliseconds gives each join its own session ID.
        action.put("sessionId", String.valueOf(System.currentTimeMillis()));
        action.put("device_brand", Build.BRAND);
        action.put("device_model", Build.MODEL);
        action.put("device_id", deviceID);
        action.put("os_version", Build.VERSION.SDK_INT);
        action.put("os", "android");
        action.put("rtm_version", RTS.getSdkVersion());
        // The result is only logged; the join call below is sent at once without waiting for it.
        this.dWebView.callHandler(
                JsBaseParameterUtils.Native2JS_INIT_MONITOR,
                new Object[]{action},
                retValue -> AnalysisJsonUtils.doApiResult("WhiteBoard.sessionId", (JSONObject) retValue));

        // Only the BoardInfo path URL-encodes the token and sends the message as a JSON string.
        if (boardInfo != null) {
            joinRoomBoardInfo(roomID, userID, token, boardInfo, whiteBoardRoomEventHandler, onResult);
        } else {
            joinRoomNoBoardInfo(roomID, userID, token, whiteBoardRoomEventHandler, onResult);
        }
    }

    private void joinRoomNoBoardInfo(
            String roomID,
            String userID,
            String token,
            IWhiteBoardRoomEventHandler whiteBoardRoomEventHandler,
            OnResult<WhiteBoardRoom> onResult) {

        HashMap<String, Object> privateOptions = new HashMap<>();
        privateOptions.put("roomId", roomID);
        privateOptions.put("userId", userID);
        privateOptions.put("token", token);
        // Sent as an empty options object.
        HashMap<String, Boolean> roomOptions = new HashMap<>();

        privateOptions.put("options", roomOptions);
        HashMap<String, Object> message =
                JsBaseParameterUtils.getStaticJSApiCall(
                        "WhiteBoardRoomManager.joinRoom", privateOptions);
        // The token is masked in the native log.
        NativeFunctions.nativeWhiteBoardAPICall(
                "joinRoom", roomID, 0, null, "userID:" + userID + "  token:***");
        // On success the reply must carry an instance ID; if it is missing, onError gets null, so
        // callers must accept a null error message.
        this.dWebView.callHandler(
                JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{message},
                retValue -> {
                    String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.joinRoom", (JSONObject) retValue);
                    if (ret == null) {
                        AnalysisJsonUtils.JSRoomManager jsRoomManager =
                                AnalysisJsonUtils.fromJsonJSRoomManager((JSONObject) retValue);
                        if (jsRoomManager == null || jsRoomManager._instanceId == null) {
                            onResult.onError(null);
                            return;
                        }

                        WhiteBoardRoom whiteBoardRoom =
                                new WhiteBoardRoomImpl(
                                        roomID, userID, jsRoomManager._instanceId, dWebView,
                                        whiteBoardRoomEventHandler);
                        // Stored only after success; the instance ID lets later page events find
                        // this room via getWhiteBoardRoomForInstanceId.
                        whiteBoardRoomConcurrentHashMap.put(roomID, whiteBoardRoom);
                        onResult.onSuccess(whiteBoardRoom);
                    } else {
                        onResult.onError(ret);
                    }
                });
    }

    private void joinRoomBoardInfo(
            String roomID,
            String userID,
            String token,
            BoardInfo boardInfo,
            IWhiteBoardRoomEventHandler whiteBoardRoomEventHandler,
            OnResult<WhiteBoardRoom> onResult) {
        HashMap<String, Object> privateOptions = new HashMap<>();
        privateOptions.put("roomId", roomID);
        // Encoded for this path only, e.g. "a b+c" becomes "a+b%2Bc"; if encoding threw, the raw
        // token would be sent.
        String encodeToken = token;
        privateOptions.put("userId", userID);
        if (token != null) {
            try {
                encodeToken = URLEncoder.encode(encodeToken, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        privateOptions.put("token", encodeToken);
        HashMap<String, Boolean> roomOptions = new HashMap<>();

        privateOptions.put("options", roomOptions);
        // The BoardInfo object is serialized along with the rest of the message by Gson below.
        privateOptions.put("defaultBoardInfo", boardInfo);
        HashMap<String, Object> message =
                JsBaseParameterUtils.getStaticJSApiCall(
                        "WhiteBoardRoomManager.joinRoom", privateOptions);

        // Unlike the other calls, the page receives this message as a JSON string, not a map.
        String json = new Gson().toJson(message);

        NativeFunctions.nativeWhiteBoardAPICall(
                "joinRoom", roomID, 0, null, "userID:" + userID + "  token:***");
        this.dWebView.callHandler(
                JsBaseParameterUtils.NATIVE2JS_API_CALL,
                new Object[]{json},
                true,
                true,
                true,
                retValue -> {
                    // Same reply handling as joinRoomNoBoardInfo: null error text with an instance
                    // ID stores and returns the room.
                    String ret = AnalysisJsonUtils.doApiResult("WhiteBoard.joinRoom", (JSONObject) retValue);
                    if (ret == null) {
                        AnalysisJsonUtils.JSRoomManager jsRoomManager =
                                AnalysisJsonUtils.fromJsonJSRoomManager((JSONObject) retValue);
                        if (jsRoomManager == null || jsRoomManager._instanceId == null) {
                            onResult.onError(null);
                            return;
                        }

                        WhiteBoardRoom whiteBoardRoom =
                                new WhiteBoardRoomImpl(
                                        roomID, userID, jsRoomManager._instanceId, dWebView,
                                        whiteBoardRoomEventHandler);
                        whiteBoardRoomConcurrentHashMap.put(roomID, whiteBoardRoom);
                        onResult.onSuccess(whiteBoardRoom);
                    } else {
                        onResult.onError(ret);
                    }
                });
    }

    @Override
    public synchronized int destroyWhiteBoardRoom(WhiteBoardRoom whiteBoardRoom) {
        // whiteBoardRoom must be non-null and a WhiteBoardRoomImpl, or the call throws.
        NativeFunctions.nativeWhiteBoardAPICall(
                "destroyWhiteBoardRoom", whiteBoardRoom.getRoomID(), 0, null, null);
        // TODO 这个什么时候调用合适呢
        ((WhiteBoardRoomImpl) whiteBoardRoom).destroy();
        // destroy() has already run, so this yields -1 only when the ID was not in the map, e.g. a
        // room already destroyed or never stored; otherwise 0.
        return whiteBoardRoomConcurrentHashMap.remove(whiteBoardRoom.getRoomID()) == null ? -1 : 0;
    }

    @Override
    public WhiteBoardRoom getWhiteBoardRoom(String roomID) {
        NativeFunctions.nativeWhiteBoardAPICall("getWhiteBoardRoom", roomID, 0, null, null);
        // Null for an unknown room ID.
        return whiteBoardRoomConcurrentHashMap.get(roomID);
    }

    @Override
    public WebView getView() {
        // The reference is not cleared after teardown, so this can return a destroyed WebView.
        return dWebView;
    }

    protected WhiteBoardRoom getWhiteBoardRoomForInstanceId(String _instanceId) {
        // Linear scan over all rooms; the null check covers a room removed between reading the key
        // set and the get. _instanceId must be non-null.
        for (String key : whiteBoardRoomConcurrentHashMap.keySet()) {
            WhiteBoardRoomImpl whiteBoardRoom =
                    (WhiteBoardRoomImpl) whiteBoardRoomConcurrentHashMap.get(key);
            if (whiteBoardRoom != null && _instanceId.equals(whiteBoardRoom.getInstanceId())) {
                return whiteBoardRoom;
            }
        }
        return null;
    }

    // 白板事件和webview crash 时使用
    protected WhiteBoardRoom getFirstWhiteBoardRoom() {
        // Null when no room is stored.
        Iterator<String> iterator = whiteBoardRoomConcurrentHashMap.keySet().iterator();
        if (iterator.hasNext()) {
            String key = iterator.next();

            return whiteBoardRoomConcurrentHashMap.get(key);
        }
        return null;
    }

    /**
     * Set only in destroyWebView, so a crash followed by doDestroy tears the WebView down once.
     */
    private boolean isDestroy;

    public void doDestroy() {
        NativeFunctions.nativeWhiteBoardAPICall("doDestroy", null, 0, null, null);
        // Rooms are dropped from the map without calling destroy on each.
        whiteBoardRoomConcurrentHashMap.clear();

        // Without an RTS manager the WebView is torn down now; with one, destroyRTS runs after 200
        // ms and tears the WebView down itself.
        if (jsCallJavaApi.rtsManager == null) {
            destroyWebView();
        }

        if (jsCallJavaApi.rtsManager != null) {
            handler.postDelayed(this::destroyRTS, 200);
        }

        // Runs immediately in both cases, before the delayed RTS teardown.
        NativeFunctions.nativeReleaseSdk();
    }

    protected void destroyWebView() {
        // The flag is set right after posting rather than inside the posted task, so repeat calls
        // post nothing even before teardown has run.
        if (isDestroy) {
            return;
        }
        handler.post(
                () -> {
                    // Removed from its parent before being cleared and destroyed.
                    viewGroup.removeView(dWebView);
                    dWebView.clearCache(true);
                    dWebView.clearView();
                    dWebView.clearHistory();
                    dWebView.destroy();
                });
        isDestroy = true;
    }

    protected void destroyRTS() {
        // RTS rooms, login and engine are torn down only when logged in; the WebView is destroyed
        // either way.
        if (jsCallJavaApi.rtsManager.isLogin()) {
            jsCallJavaApi.rtsManager.destroyAllRoom();
            jsCallJavaApi.rtsManager.logout();
            jsCallJavaApi.rtsManager.destroyRTS();
        }
        destroyWebView();
    }

    /**
     * Same object as getView, typed as DWebView for callers that need the bridge methods.
     */
    protected DWebView getDWebView() {
        return dWebView;
    }
}
