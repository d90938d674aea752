/*
 * An Android activity that drives the whiteboard API from start to finish, with each step started
 * from the previous step's callback. onCreate creates the manager in a new FrameLayout, the
 * manager's onSuccess joins a room, and the join's onSuccess keeps the room. The room's
 * onCreateWhiteBoard event gives every new board a BoardEvents printer and runs draw on board 0.
 * manager and room are filled in by those callbacks and read again by onDestroy, which leaves the
 * room, removes it from the manager and destroys the manager. Every answer and event is printed.
 */
package com.ss.video.byteboard.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.ss.video.byteboard.IWhiteBoardEventHandler;
import com.ss.video.byteboard.IWhiteBoardRoomEventHandler;
import com.ss.video.byteboard.OnResult;
import com.ss.video.byteboard.WhiteBoard;
import com.ss.video.byteboard.WhiteBoardRoom;
import com.ss.video.byteboard.WhiteBoardRoomManager;
import com.ss.video.byteboard.constant.WhiteBoardDefine;
import com.ss.video.byteboard.model.page.PPTInfo;
import com.ss.video.byteboard.model.page.PageInfo;

import java.util.Arrays;

/**
 * An app's screen with a whiteboard: it joins a room, draws on the first board once it arrives,
 * and leaves when the screen closes. Every result and event is printed.
 */
public class WhiteBoardExample extends Activity {
    /**
     * Set only in create's onSuccess. onDestroy uses it without a null check, so the screen
     * expects creation to have succeeded before it closes.
     */
    private WhiteBoardRoomManager manager;
    /**
     * Set only in joinRoom's onSuccess, and read by draw and onDestroy.
     */
    private WhiteBoardRoom room;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        setContentView(layout);
        // The manager exists only once this callback runs, so the room is joined inside onSuccess
        // and not after create returns. Calling super.onSuccess first prints the result.
        WhiteBoardRoomManager.create(this, "example-app", layout, new Printed<WhiteBoardRoomManager>("create") {
            @Override
            public void onSuccess(WhiteBoardRoomManager result) {
                super.onSuccess(result);
                manager = result;
                // With no BoardInfo the room starts with board 0. That board arrives through
                // RoomEvents.onCreateWhiteBoard, and that is where drawing starts.
                manager.joinRoom("room-1", "alice", "token", null, new RoomEvents(), new Printed<WhiteBoardRoom>("joinRoom") {
                    @Override
                    public void onSuccess(WhiteBoardRoom result) {
                        super.onSuccess(result);
                        room = result;
                    }
                });
            }
        });
    }

    /**
     * Runs a fixed sequence of operations on board 0. The index, count, zoom and image calls
     * answer through Printed, and the page, zoom, undo and snapshot changes also come back as
     * BoardEvents lines.
     */
    private void draw(WhiteBoard board) {
        // Creating board 1 triggers onCreateWhiteBoard again. That board gets its own BoardEvents
        // but is not drawn on, because its id is not 0.
        room.createWhiteBoard(1, null, null, "second board");
        board.setPenColor(Color.RED);
        board.setEditType(WhiteBoardDefine.EditType.PEN);
        board.createPages(Arrays.asList(new PageInfo("page-2", null)), 0, false);
        board.flipPage(1);
        board.getCurrentPageIndex(new Printed<>("getCurrentPageIndex"));
        board.getPageCount(new Printed<>("getPageCount"));
        board.zoomIn(0.5);
        board.getZoomFactor(new Printed<>("getZoomFactor"));
        // getFilesDir() is the app's private files directory, and nothing in this code writes
        // missing.png there. Whatever addImage answers goes to Printed, and load status goes to
        // onImageLoading.
        board.addImage(getFilesDir() + "/missing.png", null, new Printed<>("addImage"));
        board.undo();
        // Takes no callback; the snapshot's page index and file path come back through
        // BoardEvents.onExportSnapshot.
        board.exportSnapshot(0, true, true);
    }

    @Override
    protected void onDestroy() {
        // The steps run in this order: leave the room, drop it from the manager, then release the
        // manager, all before super.onDestroy.
        room.leaveRoom();
        // Prints 0 when the manager still knew the room and -1 when it did not.
        System.out.println("destroyWhiteBoardRoom -> " + manager.destroyWhiteBoardRoom(room));
        // Releases the single instance that create made and clears it; a second call does nothing.
        WhiteBoardRoomManager.destroy();
        super.onDestroy();
    }

    /**
     * An inner class, not a static one, because onCreateWhiteBoard calls the activity's draw.
     */
    private class RoomEvents extends IWhiteBoardRoomEventHandler {
        @Override
        public void onError(String errorCode, String message) {
            System.out.println("room onError " + errorCode + " " + message);
        }

        @Override
        public void onCreateWhiteBoard(String userID, int boardId, WhiteBoard whiteBoard, PPTInfo pptInfo) {
            System.out.println("room onCreateWhiteBoard " + boardId + " by " + userID);
            // The handler is attached before anything else touches the board, so none of its
            // events go unprinted.
            whiteBoard.setEventHandler(new BoardEvents());
            // Board 1, which draw creates, also arrives here; this check keeps draw from running
            // again on it.
            if (boardId == 0) {
                draw(whiteBoard);
            }
        }

        @Override
        public void onCurrentWhiteBoardChanged(String userID, int activeBoardId, WhiteBoard newBoard) {
            System.out.println("room onCurrentWhiteBoardChanged " + activeBoardId);
        }

        @Override
        public void onConnectionStateChanged(WhiteBoardDefine.ConnectionState state) {
            System.out.println("room onConnectionStateChanged " + state);
        }
    }

    /**
     * Static because it prints only its arguments and never touches the activity.
     */
    private static class BoardEvents extends IWhiteBoardEventHandler {
        @Override
        public void onError(String errorCode, String message) {
            System.out.println("board onError " + errorCode + " " + message);
        }

        @Override
        public void onCanUndoStateChanged(boolean canUndo) {
            System.out.println("board onCanUndoStateChanged " + canUndo);
        }

        @Override
        public void onCanRedoStateChanged(boolean canRedo) {
            System.out.println("board onCanRedoStateChanged " + canRedo);
        }

        @Override
        public void onPageIndexChanged(int currentIndex) {
            System.out.println("board onPageIndexChanged " + currentIndex);
        }

        @Override
        public void onPageCountChanged(int totalCount) {
            System.out.println("board onPageCountChanged " + totalCount);
        }

        @Override
        public void onZoomInfoChanged(double zoomFactor, double zoomOffsetX, double zoomOffsetY) {
            System.out.println("board onZoomInfoChanged " + zoomFactor);
        }

        @Override
        public void onExportSnapshot(int pageIndex, String absolutePath) {
            System.out.println("board onExportSnapshot " + pageIndex + " " + absolutePath);
        }

        @Override
        public void onImageLoading(WhiteBoardDefine.ImageLoadStatus imageLoadStatus, String pageId, int boardId, String imageUrl) {
            System.out.println("board onImageLoading " + imageLoadStatus);
        }
    }

    /** Prints what a call answers. */
    private static class Printed<T> implements OnResult<T> {
        /**
         * The label that starts every printed line, for example "joinRoom -> ...".
         */
        private final String call;

        Printed(String call) {
            this.call = call;
        }

        @Override
        public void onSuccess(T result) {
            // Prints the result's toString after the label. The anonymous subclasses in onCreate
            // call this through super before they keep the result.
            System.out.println(call + " -> " + result);
        }

        @Override
        public void onError(String error) {
            // A failed call prints "<label> failed: <error text>" and keeps nothing.
            System.out.println(call + " failed: " + error);
        }
    }
}
