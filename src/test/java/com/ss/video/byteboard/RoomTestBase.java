/*
 * Shared Robolectric setup for whiteboard tests. Before each test it makes an activity with a
 * FrameLayout, creates manager app1 in it, joins room r1 as user u1, takes the room's current
 * board and then clears events, so a test sees only what it causes itself. Library calls finish as
 * main looper work, so create and join idle the looper before their Result is read, and tests call
 * idle after their own calls. RoomEvents and BoardEvents add one text line per event to events,
 * and every board created in the room gets BoardEvents. After each test the manager is destroyed
 * and the looper runs on for one more second.
 */
package com.ss.video.byteboard;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.ss.video.byteboard.constant.WhiteBoardDefine;
import com.ss.video.byteboard.model.page.BackgroundInfo;
import com.ss.video.byteboard.model.page.BoardInfo;
import com.ss.video.byteboard.model.page.PPTInfo;
import com.ss.video.byteboard.model.page.PageInfo;

import dsbridge.DWebView;
import dsbridge.WhiteBoardPage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

/**
 * Creates the manager in an activity's layout and joins room r1 as user u1 the way an app does,
 * and records every result and event as a line of text.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RoomTestBase {
    /**
     * Both handlers append to this list in the order events arrive. Tests compare it exactly, so
     * the line formats below are the expected format, for example "create u1 0" for board 0
     * created by u1.
     */
    protected final List<String> events = new ArrayList<>();
    protected Activity app;
    protected FrameLayout layout;
    protected WhiteBoardRoomManager manager;
    protected WhiteBoardRoom room;
    protected WhiteBoard board;

    @Before
    public void joinRoom() {
        // setup() takes the activity through create, start and resume, so it has a window the
        // layout can be shown in.
        app = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new FrameLayout(app);
        app.setContentView(layout);
        // value is set only by onSuccess, so a failed create leaves manager null.
        manager = create("app1").value;
        room = join("r1", null).value;
        // With null BoardInfo the join creates board 0, so this is board 0.
        board = room.getCurrentWhiteBoard();
        assertNotNull(board);
        // Removes the connection, create and current lines left by the join above.
        events.clear();
    }

    @After
    public void destroyManager() {
        // A no-op when a test has already destroyed the manager, because destroy checks for a null
        // instance.
        WhiteBoardRoomManager.destroy();
        // Advances the looper clock by one second so that tasks posted with a delay during destroy
        // run before the next test starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Returns only after idle, so the answer is already in the Result. On failure error is set
     * instead; for example create("") gives "appId is empty".
     */
    protected Result<WhiteBoardRoomManager> create(String appId) {
        Result<WhiteBoardRoomManager> result = new Result<>();
        WhiteBoardRoomManager.create(app, appId, layout, result);
        idle();
        return result;
    }

    /**
     * Joins as u1 with the token "token" and a new RoomEvents. Each join has its own handler, all
     * writing to the same events list.
     */
    protected Result<WhiteBoardRoom> join(String roomId, BoardInfo boardInfo) {
        Result<WhiteBoardRoom> result = new Result<>();
        manager.joinRoom(roomId, "u1", "token", boardInfo, new RoomEvents(), result);
        idle();
        return result;
    }

    protected DWebView view() {
        // In tests the manager's view is the bridge's DWebView, which gives access to the
        // simulated page.
        return (DWebView) manager.getView();
    }

    protected WhiteBoardPage page() {
        // The page object behind the DWebView. Tests read from it what the web side received, such
        // as the env and the events native code sent.
        return view().getPage();
    }

    protected static void idle() {
        // Runs every task already queued on the main looper, but not tasks delayed into the
        // future; those need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a page with no background. It overloads page() by its parameter.
     */
    protected static PageInfo page(String pageId) {
        return new PageInfo(pageId, null);
    }

    /** An OnResult that keeps what it was given. */
    protected static class Result<T> implements OnResult<T> {
        /**
         * value and error both stay null until an answer has arrived, so read them only after
         * idle.
         */
        T value;
        String error;

        @Override
        public void onSuccess(T result) {
            value = result;
        }

        @Override
        public void onError(String error) {
            this.error = error;
        }
    }

    /** Declares every room event, so all are registered, and records each; boards get BoardEvents. */
    protected class RoomEvents extends IWhiteBoardRoomEventHandler {
        @Override
        public void onError(String errorCode, String message) {
            // For example, a renderer crash is recorded as "room error WEBVIEW_CRASH
            // WEBVIEW_CRASH".
            events.add("room error " + errorCode + " " + message);
        }

        @Override
        public void onCreateWhiteBoard(String userID, int boardId, WhiteBoard whiteBoard, PPTInfo pptInfo) {
            // The PPT file id is appended only for a board made from a file; board 0 of a plain
            // join gives "create u1 0".
            events.add("create " + userID + " " + boardId + (pptInfo == null ? "" : " " + pptInfo.getFileId()));
            // Attaching BoardEvents here is what gets events of board 0 and of later boards
            // recorded at all.
            whiteBoard.setEventHandler(new BoardEvents());
        }

        @Override
        public void onRemoveWhiteBoard(String userID, int boardId, PPTInfo pptInfo) {
            events.add("remove " + boardId);
        }

        @Override
        public void onCurrentWhiteBoardChanged(String userID, int activeBoardId, WhiteBoard newBoard) {
            // newBoard may be null, which is recorded as the text "null".
            events.add("current " + activeBoardId + " " + (newBoard == null ? null : newBoard.getWhiteBoardId()));
        }

        @Override
        public void onPlaybackDataLoaded(long startTimestamp, long endTimestamp) {
            // Records only whether the end timestamp is not before the start, so the line does not
            // depend on the actual times.
            events.add("playback loaded " + (endTimestamp >= startTimestamp));
        }

        @Override
        public void onPlaybackStateChanged(int state, int reason) {
            events.add("playback state " + state + " " + reason);
        }

        @Override
        public void onPlaybackProgressUpdate(long progress, long total) {
            events.add("playback progress " + progress);
        }

        @Override
        public void onConnectionStateChanged(WhiteBoardDefine.ConnectionState state) {
            events.add("connection " + state);
        }
    }

    /** Declares every board event and records each. */
    protected class BoardEvents extends IWhiteBoardEventHandler {
        @Override
        public void onError(String errorCode, String message) {
            events.add("board error " + errorCode + " " + message);
        }

        @Override
        public void onBoardLock(boolean isLocked, String error) {
            events.add("lock " + isLocked + " " + error);
        }

        @Override
        public void onCanUndoStateChanged(boolean canUndo) {
            events.add("canUndo " + canUndo);
        }

        @Override
        public void onCanRedoStateChanged(boolean canRedo) {
            events.add("canRedo " + canRedo);
        }

        @Override
        public void onCreatePagesProgress(int boardId, List<PageInfo> pageInfos, String insertPageId, int progress, int totalCount) {
            // Only the first page id is recorded, so this expects pageInfos to be non-empty.
            events.add("pages created " + boardId + " " + pageInfos.get(0).getPageId() + " after " + insertPageId + " " + progress + "/" + totalCount);
        }

        @Override
        public void onRemovePages(String userId, int whiteBoardID, List<String> pageIDs) {
            events.add("pages removed " + pageIDs);
        }

        @Override
        public void onClearPage() {
            events.add("cleared");
        }

        @Override
        public void onPageIndexChanged(int currentIndex) {
            events.add("index " + currentIndex);
        }

        @Override
        public void onPageCountChanged(int totalCount) {
            events.add("count " + totalCount);
        }

        @Override
        public void onPageBackgroundChanged(String userID, String boardID, String pageID, BackgroundInfo bkInfo) {
            // getBkColor turns the page's rgba text back into an int; for example 0xFF112233 is
            // recorded as "ff112233".
            events.add("page background " + boardID + " " + Integer.toHexString(bkInfo.getBkColor()));
        }

        @Override
        public void onBoardBackgroundChanged(String userID, int boardId, BackgroundInfo bkInfo) {
            events.add("board background " + boardId + " " + bkInfo.getBkImage());
        }

        @Override
        public void onZoomInfoChanged(double zoomFactor, double zoomOffsetX, double zoomOffsetY) {
            // The doubles use Java's default formatting, so a factor of 1 is written "1.0".
            events.add("zoom " + zoomFactor + " " + zoomOffsetX + " " + zoomOffsetY);
        }

        @Override
        public void onExportSnapshot(int pageIndex, String absolutePath) {
            events.add("snapshot " + pageIndex + " " + absolutePath);
        }

        @Override
        public void onImageLoading(WhiteBoardDefine.ImageLoadStatus imageLoadStatus, String pageId, int boardId, String imageUrl) {
            events.add("image " + imageLoadStatus);
        }

        @Override
        public void onPptStepChanged(String userId, int currentStep, int totalStep, int currentPageIndex) {
            events.add("step " + currentStep + "/" + totalStep + " page " + currentPageIndex);
        }
    }
}
