/*
 * Tests of the manager's lifecycle and of the bridge, all starting from RoomTestBase's joined room
 * r1. They cover creating the manager, setEnv, the rules of joinRoom, room lookup and destruction,
 * destroying the manager, link filtering, renderer crashes, page error logging and the messaging
 * engine calls the page makes. pageCalls plays the page calling into native code and then idles
 * the looper. nativeEvents lists, as "service args" lines, what native code sent to the page.
 * Expected lists are compared exactly, so the order of events matters.
 */
package com.ss.video.byteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.RenderProcessGoneDetail;

import com.ss.video.byteboard.constant.Config;
import com.ss.video.byteboard.constant.WhiteBoardDefine;
import com.ss.video.byteboard.jni.NativeFunctions;
import com.ss.video.byteboard.model.page.BackgroundInfo;
import com.ss.video.byteboard.model.page.BoardInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class WhiteBoardRoomManagerTest extends RoomTestBase {

    @Test
    public void createLoadsThePageIntoTheLayoutAndInits() {
        // The manager's web view is the first child of the layout passed to create.
        assertSame(manager.getView(), layout.getChildAt(0));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("JS2Native_REPORT") && l.msg.contains("loaded")));
        WhiteBoardRoomManager.destroy();
        // The manager is destroyed first because create replaces the single static instance; an
        // empty appId then comes back as an error.
        assertEquals("appId is empty", create("").error);
    }

    @Test
    public void setEnvReachesThePage() {
        // setEnv gives no answer here; its effect is checked on the page's side after idle.
        manager.setEnv(WhiteBoardDefine.Env.TEST);
        idle();
        assertEquals(2, page().getEnv());
    }

    @Test
    public void joinWithoutBoardInfoConnectsAndCreatesBoardZero() throws Exception {
        // Leaves r1 and clears its events so that the list below holds only the events of joining
        // r2.
        room.leaveRoom();
        idle();
        events.clear();
        Result<WhiteBoardRoom> joined = join("r2", null);
        assertEquals("r2", joined.value.getRoomID());
        // A join reports, in order, the connection, the creation of board 0 by u1, and board 0
        // becoming current.
        assertEquals(Arrays.asList("connection kConnectionStateConnected", "create u1 0", "current 0 0"), events);
        assertSame(joined.value, manager.getWhiteBoardRoom("r2"));
        // The call log is written to the app's files directory; the check also shows that the
        // token appears only as ***.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), NativeFunctions.LOG_FILE).toPath()));
        assertTrue(log.contains("call joinRoom room:r2 board:0 result:null args:userID:u1  token:***"));
    }

    @Test
    public void joinWithBoardInfoMakesItTheFirstBoard() {
        room.leaveRoom();
        idle();
        // Board 5 has two pages, a and b, and a background colour that the board keeps in the web
        // page's rgba form.
        BoardInfo info = new BoardInfo(5, "first", Arrays.asList(page("a"), page("b")), new BackgroundInfo(0xFF112233, null));
        WhiteBoardRoom second = join("r2", info).value;
        assertEquals(5, second.getCurrentWhiteBoardID());
        Result<BoardInfo> read = new Result<>();
        second.getWhiteBoardInfo(5, read);
        idle();
        assertEquals("first", read.value.getBoardName());
        assertEquals("b", read.value.getPages().get(1).getPageId());
        // The colour survives the trip from int to web text and back to int unchanged.
        assertEquals(0xFF112233, read.value.getBkInfo().getBkColor());
    }

    @Test
    public void joinFailsForAnEmptyRoomIdOrARoomAlreadyJoined() {
        // An empty room id is refused, and so is joining r1 a second time while still in it.
        assertEquals("roomId and userId are required", join("", null).error);
        assertEquals("already in room r1", join("r1", null).error);
    }

    @Test
    public void destroyWhiteBoardRoomForgetsTheRoom() {
        // Returns 0 the first time and -1 once the room is gone. The room object still answers,
        // but with an "unknown room" error.
        assertEquals(0, manager.destroyWhiteBoardRoom(room));
        idle();
        assertNull(manager.getWhiteBoardRoom("r1"));
        assertEquals(-1, manager.destroyWhiteBoardRoom(room));
        Result<WhiteBoardDefine.StatusType> status = new Result<>();
        room.getRoomStatus(status);
        idle();
        assertTrue(status.error.startsWith("unknown room"));
    }

    @Test
    public void destroyRemovesTheWebViewAndLogsOut() {
        // Destroys the manager inside the test; the @After call that follows then finds no
        // instance and does nothing.
        destroyManager();
        assertEquals(0, layout.getChildCount());
        manager = create("app1").value;
        // A fresh manager can join r1 again and again starts with board 0.
        assertEquals(0, join("r1", null).value.getCurrentWhiteBoard().getWhiteBoardId());
    }

    @Test
    public void destroyAfterThePageLoggedOutStillRemovesTheWebView() throws Exception {
        // The page logs the messaging engine out before destroy, and destroy still removes and
        // destroys the web view.
        pageCalls("RTSEngine.logout", null);
        destroyManager();
        assertEquals(0, layout.getChildCount());
        assertTrue(shadowOf(view()).wasDestroyCalled());
    }

    @Test
    public void onlyLinksOfThePagesOwnOriginAreLoaded() {
        // A second page of the same origin, derived from Config.webUrl.
        String other = Config.webUrl.replace("index.html", "other.html");
        // A link to another origin is not loaded, so the last loaded url stays the whiteboard
        // page; a same-origin link is loaded.
        shadowOf(view()).getWebViewClient().shouldOverrideUrlLoading(view(), "https://elsewhere.example/");
        assertEquals(Config.webUrl, shadowOf(view()).getLastLoadedUrl());
        shadowOf(view()).getWebViewClient().shouldOverrideUrlLoading(view(), other);
        assertEquals(other, shadowOf(view()).getLastLoadedUrl());
    }

    @Test
    public void webViewCrashReachesTheRoomsOnError() {
        // Simulates a renderer crash. The rooms get exactly one error, the view is removed and
        // destroyed, and a new manager can still be created and joined.
        shadowOf(view()).getWebViewClient().onRenderProcessGone(view(), new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        idle();
        assertEquals(Arrays.asList("room error WEBVIEW_CRASH WEBVIEW_CRASH"), events);
        assertEquals(0, layout.getChildCount());
        assertTrue(shadowOf(view()).wasDestroyCalled());
        destroyManager();
        manager = create("app1").value;
        assertEquals(0, join("r1", null).value.getCurrentWhiteBoard().getWhiteBoardId());
    }

    @Test
    public void pageErrorsAreReportedToTheLog() {
        // Board 0 has no page with index 7. The page's error is logged with the
        // JS2Native_ERROR_REPORT prefix.
        board.flipPage(7);
        idle();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("JS2Native_ERROR_REPORT")
                && l.msg.contains("page index out of range")));
    }

    @Test
    public void messagingEngineCallsOfThePageComeBackAsEvents() throws Exception {
        // These three lines come from the join in setup: the login result and two room state
        // changes.
        assertEquals(Arrays.asList("RTSEngine.onLoginResult [\"u1\",0,0]", "RTSRoom.onRoomStateChanged [\"r1\",\"u1\",1,\"{}\"]",
                "RTSRoom.onRoomStateChanged [\"r1\",\"u1\",0,\"{}\"]"), nativeEvents());
        // Message ids count up from 1 across both kinds of send. The first server message goes out
        // before setServerParams and the second after it, and their results differ.
        pageCalls("RTSEngine.sendMessage", null, "u1", "hello", 0);
        pageCalls("RTSEngine.sendMessage", null, "nobody", "hello", 0);
        pageCalls("RTSEngine.sendServerMessage", null, "to server");
        pageCalls("RTSEngine.setServerParams", null, "signature", "https://server.example");
        pageCalls("RTSEngine.sendServerMessage", null, "to server");
        pageCalls("RTSRoom.destroy", "r1");
        // subList(3, 10) skips the three setup lines checked above.
        assertEquals(Arrays.asList("RTSEngine.onMessageReceived [\"u1\",\"hello\"]", "RTSEngine.onMessageSendResult [1,0]",
                "RTSEngine.onMessageSendResult [2,-4]", "RTSEngine.onServerMessageSendResult [3,-5]",
                "RTSEngine.onServerParamsSetResult [0]", "RTSEngine.onServerMessageSendResult [4,0]",
                "RTSRoom.onRoomStateChanged [\"r1\",\"u1\",2,\"{}\"]"), nativeEvents().subList(3, 10));
        pageCalls("RTSEngine.logout", null);
        // An engine logout made by the page is seen by the app as a board lock and a lost
        // connection.
        assertEquals(Arrays.asList("lock true 2", "connection kConnectionStateDisconnected"), events);
        pageCalls("RTS.destroyRTS", null);
        // The page's destroyRTS call alone takes the web view out of the layout.
        assertEquals(0, layout.getChildCount());
    }

    private void pageCalls(String service, String instanceId, Object... args) throws Exception {
        // Builds the envelope the page would send. _instanceId is added only when given, and
        // AnalysisJsonUtils.fromJsonJSCall reads a missing one as null.
        JSONObject call = new JSONObject().put("serviceName", service).put("args", new JSONArray(Arrays.asList(args)));
        if (instanceId != null) {
            call.put("_instanceId", instanceId);
        }
        // Passes a null callback, so any reply to this call is ignored.
        view().callNative("JS2Native_API_CALL", call, null);
        idle();
    }

    private List<String> nativeEvents() throws Exception {
        List<String> lines = new ArrayList<>();
        for (JSONObject event : page().getNativeEvents()) {
            JSONArray args = event.getJSONArray("args");
            if (event.getString("serviceName").equals("RTSEngine.onLoginResult")) {
                // The third argument of a login result is the elapsed time; it is set to 0 so the
                // line does not depend on timing.
                args.put(2, 0);
            }
            lines.add(event.getString("serviceName") + " " + args);
        }
        return lines;
    }
}
