/*
 * Exercises the room-level calls: creating, switching and removing boards, reading board info,
 * file boards with slide steps, playback, and leaving or destroying the room. Each test drives the
 * inherited room and board, calls idle() before it asserts, and checks the events list against the
 * expected callback strings in order. Getters answer through Result holders, and a test reads
 * either the holder's value or its error text.
 */
package com.ss.video.byteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ss.video.byteboard.constant.WhiteBoardDefine;
import com.ss.video.byteboard.model.page.BoardInfo;
import com.ss.video.byteboard.model.page.PPTInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WhiteBoardRoomTest extends RoomTestBase {

    @Test
    public void boardsAreCreatedSwitchedAndRemoved() {
        // Creating board 1 emits only a create event. The board becomes current only after
        // switchWhiteBoard, which adds "current 1 1".
        room.createWhiteBoard(1, Arrays.asList(page("x")), null, "second");
        idle();
        assertEquals(Arrays.asList("create u1 1"), events);
        room.switchWhiteBoard(1);
        idle();
        assertEquals(1, room.getCurrentWhiteBoardID());
        assertEquals(1, room.getCurrentWhiteBoard().getWhiteBoardId());
        room.removeWhiteBoard(1);
        idle();
        // Removing the current board is followed by "current 0 0", after the remove event.
        assertEquals(Arrays.asList("create u1 1", "current 1 1", "remove 1", "current 0 0"), events);
        assertNull(room.getWhiteBoard(1));
        // An id that was never created also answers null, not an error.
        assertNull(room.getWhiteBoard(7));
    }

    @Test
    public void boardInfoAnswersFromWhatWasCreated() {
        room.createWhiteBoard(2, Arrays.asList(page("p1"), page("p2")), null, "plan");
        Result<List<BoardInfo>> all = new Result<>();
        room.getAllWhiteBoardInfo(all);
        Result<BoardInfo> one = new Result<>();
        // Both queries run before a single idle(). The list has two entries, and the new board
        // "plan" is at index 1 after the board that already existed.
        room.getWhiteBoardInfo(9, one);
        idle();
        assertEquals(2, all.value.size());
        assertEquals("plan", all.value.get(1).getBoardName());
        assertEquals("p2", all.value.get(1).getPages().get(1).getPageId());
        assertEquals("unknown board 9", one.error);
        // Creating an id that already exists adds no event, so only the first create is listed.
        room.createWhiteBoard(2, null, null, "again");
        idle();
        assertEquals(Arrays.asList("create u1 2"), events);
    }

    @Test
    public void fileBoardCarriesItsPptInfoAndSteps() {
        room.createFileWhiteBoard(3, "deck.pptx", PPTInfo.create("f1", "Deck", "{}"));
        idle();
        WhiteBoard file = room.getWhiteBoard(3);
        Result<PPTInfo> info = new Result<>();
        file.getPptInfo(info);
        // Trace from step 0: two next calls reach steps 1 and 2. The third next call emits no
        // event, and the prev call returns to step 1, which is the current step read below.
        file.pptNextStep();
        file.pptNextStep();
        file.pptNextStep();
        file.pptPrevStep();
        Result<Integer> step = new Result<>();
        file.getPptCurrentStep(step);
        Result<Integer> count = new Result<>();
        file.getPptStepCount(count);
        idle();
        assertEquals("Deck", info.value.getTitle());
        assertEquals(1, (int) step.value);
        assertEquals(3, (int) count.value);
        assertEquals(Arrays.asList("create u1 3 f1", "step 1/3 page 0", "step 2/3 page 0", "step 1/3 page 0"), events);
        Result<PPTInfo> none = new Result<>();
        // This is the plain board, not a file board. Its PPT info answers null without an error,
        // but its step count answers an error text.
        board.getPptInfo(none);
        Result<Integer> noSteps = new Result<>();
        board.getPptStepCount(noSteps);
        idle();
        assertNull(none.value);
        assertEquals("not a file board", noSteps.error);
    }

    @Test
    public void playbackRunsOverTheRecordedData() {
        // With nothing recorded, starting playback yields a single state event.
        room.startPlayback();
        idle();
        assertEquals(Arrays.asList("playback state 0 602"), events);
        // This draw records data, so the second playback has something to load.
        page().draw("r1", 0);
        idle();
        events.clear();
        room.startPlayback();
        room.pausePlayback();
        Result<Boolean> seek = new Result<>();
        room.setPlaybackProgress(0, seek);
        Result<Boolean> beyond = new Result<>();
        // Long.MAX_VALUE lies past any recorded length, so this seek fails with an error text
        // while the seek to 0 succeeds.
        room.setPlaybackProgress(Long.MAX_VALUE, beyond);
        room.stopPlayback();
        idle();
        assertTrue(seek.value);
        assertEquals("progress out of range", beyond.error);
        assertEquals(Arrays.asList("playback loaded true", "playback state 2 101", "playback progress 0",
                "playback state 1 0", "playback state 1 102", "playback progress 0", "playback state 3 601"), events);
    }

    @Test
    public void leaveRoomDisconnectsAndMakesItInactive() {
        Result<WhiteBoardDefine.StatusType> before = new Result<>();
        // Status is queried before and after leaveRoom within one idle(). The two answers differ,
        // so each answer reflects the point at which its query was made.
        room.getRoomStatus(before);
        room.leaveRoom();
        Result<WhiteBoardDefine.StatusType> after = new Result<>();
        room.getRoomStatus(after);
        idle();
        assertEquals(WhiteBoardDefine.StatusType.Active, before.value);
        assertEquals(WhiteBoardDefine.StatusType.Inactive, after.value);
        assertEquals(Arrays.asList("connection kConnectionStateDisconnected"), events);
    }

    @Test
    public void destroyRoomEndsTheRoomOnThePage() {
        room.destroyRoom();
        room.switchWhiteBoard(0);
        idle();
        Result<List<BoardInfo>> all = new Result<>();
        room.getAllWhiteBoardInfo(all);
        idle();
        // After destroyRoom, a board-info query fails with an error that begins with "unknown
        // room". Only that prefix is checked.
        assertTrue(all.error.startsWith("unknown room"));
    }
}
