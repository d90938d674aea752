/*
 * Checks single-board behaviour: tool and style settings, write protection, selection box and
 * cursor styles, adding images, undo and redo, page creation, flipping and removal, backgrounds,
 * view mode and zoom, and snapshot export. Tests make settings on board, then read the page's JSON
 * state for room "r1" at index 0, using its top-level fields and the elements of its first page.
 * As in the room tests, each test calls idle() before asserting and matches the events list in
 * order.
 */
package com.ss.video.byteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import com.ss.video.byteboard.constant.WhiteBoardDefine;
import com.ss.video.byteboard.model.page.BackgroundInfo;
import com.ss.video.byteboard.model.page.CursorInfo;
import com.ss.video.byteboard.model.page.PageInfo;
import com.ss.video.byteboard.model.page.ShapeStyle;
import com.ss.video.byteboard.model.page.UserCursorInfo;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class WhiteBoardTest extends RoomTestBase {

    /**
     * Fetches the state afresh on each call, so it reflects every change made up to that point.
     */
    private JSONObject state() {
        return page().getBoardState("r1", 0);
    }

    /**
     * Tests use this right after one draw or addImage, when the first element of the first page is
     * the one just made.
     */
    private JSONObject lastElement() throws Exception {
        return state().getJSONArray("pages").getJSONObject(0).getJSONArray("elements").getJSONObject(0);
    }

    @Test
    public void editTypeAndStylesShapeWhatIsDrawn() throws Exception {
        // Only the drawn rect takes the shape colour and size. Pen and text settings appear as
        // fields of the board state instead.
        board.setEditType(WhiteBoardDefine.EditType.SHAPE_RECT);
        board.setShapeColor(0xFF0000FF);
        board.setShapeSize(4f);
        board.setPenColor(0x80FF0000);
        board.setPenSize(3f);
        board.setTextColor(0xFF00FF00);
        board.setTextFontSize(30f);
        idle();
        page().draw("r1", 0);
        idle();
        JSONObject rect = lastElement();
        assertEquals("rect", rect.getString("type"));
        // ARGB ints are written as rgba(r,g,b,a) with 0–255 channels: 0xFF0000FF has alpha 255,
        // red 0, green 0 and blue 255.
        assertEquals("rgba(0,0,255,255)", rect.getString("color"));
        assertEquals(4, rect.getDouble("size"), 0);
        JSONObject state = state();
        // 0x80FF0000 has alpha 0x80 = 128 and red 255, which gives rgba(255,0,0,128).
        assertEquals("rgba(255,0,0,128)", state.getString("penColor"));
        assertEquals(3, state.getDouble("penSize"), 0);
        assertEquals("rgba(0,255,0,255)", state.getString("textColor"));
        assertEquals(30, state.getDouble("textFontSize"), 0);
    }

    @Test
    public void aBoardThatIsNotWritableRefusesEdits() {
        board.setWritable(false);
        Result<String> image = new Result<>();
        board.addImage("/sdcard/a.png", null, image);
        idle();
        // On a board that is not writable, draw returns null and addImage reports an error text
        // instead of an id.
        assertNull(page().draw("r1", 0));
        assertEquals("board is not writable", image.error);
    }

    @Test
    public void selectionBoxStyleReachesThePageInPixels() throws Exception {
        board.setSelectionBoxStyle(new ShapeStyle(0xFFFF0000, 2f, 0));
        idle();
        JSONObject style = state().getJSONObject("selectionBoxStyle");
        assertEquals("rgba(255,0,0,255)", style.getString("borderColor"));
        // The border width arrives multiplied by display density: 2 at density 1.5 becomes 3.0. A
        // fill colour of 0 gives rgba(0,0,0,0).
        assertEquals(2 * app.getResources().getDisplayMetrics().density, style.getDouble("borderWidth"), 0.001);
        assertEquals("rgba(0,0,0,0)", style.getString("fillColor"));
    }

    @Test
    public void cursorSyncAndStylesReachThePage() throws Exception {
        HashMap<UserCursorInfo.CursorType, CursorInfo> styles = new HashMap<>();
        styles.put(UserCursorInfo.CursorType.kPen, new CursorInfo("https://cdn.example/pen.png", 16, 16));
        // The pen cursor is a URL and the eraser cursor is a drawable resource. In the state, the
        // URL passes through unchanged under key "0", while the resource becomes a base64 PNG data
        // URI under key "1".
        styles.put(UserCursorInfo.CursorType.kEraser, new CursorInfo(android.R.drawable.ic_delete, 8, 8));
        board.enableCursorSync(true);
        board.setCursorStyle(styles);
        idle();
        JSONObject state = state();
        assertTrue(state.getBoolean("cursorSync"));
        assertEquals("https://cdn.example/pen.png", state.getJSONObject("cursorStyle").getJSONObject("0").getString("image"));
        assertTrue(state.getJSONObject("cursorStyle").getJSONObject("1").getString("image").startsWith("data:image/png;base64,"));
    }

    @Test
    public void addedImagesLoadFromFilesOnly() throws Exception {
        File file = File.createTempFile("image", ".png");
        Result<String> added = new Result<>();
        // The rect runs from 10,20 to 110,70, so its width is 110 − 10 = 100. The element's id
        // equals the id returned through added.
        board.addImage(file.getPath(), new Rect(10, 20, 110, 70), added);
        idle();
        assertEquals(added.value, lastElement().getString("id"));
        assertEquals(100, lastElement().getJSONObject("rect").getInt("width"));
        assertEquals(file.getPath(), lastElement().getString("url"));
        assertEquals(Arrays.asList("canRedo false", "canUndo true", "image LOADING", "image END"), events);
        events.clear();
        // A path with no file still adds an element and an undo entry. It then reports image
        // ERROR, followed by board error 1009 naming the path.
        board.addImage("/missing/b c.png", null, new Result<>());
        idle();
        assertEquals(Arrays.asList("canRedo false", "canUndo true", "image LOADING", "image ERROR",
                "board error 1009 cannot load image /missing/b c.png"), events);
    }

    @Test
    public void undoAndRedoFollowTheRecords() throws Exception {
        page().draw("r1", 0);
        page().draw("r1", 0);
        idle();
        events.clear();
        // Trace with two records: the first undo leaves one record (canUndo true) and the second
        // leaves none (canUndo false). The redo restores one, and each step emits canUndo then
        // canRedo. One element remains afterwards.
        board.undo();
        board.undo();
        board.redo();
        idle();
        assertEquals(Arrays.asList("canUndo true", "canRedo true", "canUndo false", "canRedo true",
                "canUndo true", "canRedo true"), events);
        assertEquals(1, state().getJSONArray("pages").getJSONObject(0).getJSONArray("elements").length());
        // clearPage ends with a "cleared" event and empties the elements of page 0.
        board.clearPage();
        idle();
        assertEquals("cleared", events.get(events.size() - 1));
        assertEquals(0, state().getJSONArray("pages").getJSONObject(0).getJSONArray("elements").length());
    }

    @Test
    public void pagesAreCreatedFlippedAndRemoved() {
        // The existing page's id is read first because the creation event names the page that the
        // new pages follow.
        String first = page().getBoardState("r1", 0).optJSONArray("pages").optJSONObject(0).optString("pageId");
        // Pages a and b follow the existing page, giving the order first, a, b. With the last
        // argument true, current moves to a (index 1). The first next flip reaches b (index 2),
        // the second emits nothing at the last page, and prev returns to a.
        board.createPages(Arrays.asList(page("a"), page("b")), 0, true);
        board.flipNextPage();
        board.flipNextPage();
        board.flipPrevPage();
        Result<Integer> count = new Result<>();
        board.getPageCount(count);
        Result<Integer> index = new Result<>();
        board.getCurrentPageIndex(index);
        Result<String> id = new Result<>();
        board.getCurrentPageId(id);
        Result<PageInfo> current = new Result<>();
        board.getCurrentPageInfo(current);
        Result<List<PageInfo>> all = new Result<>();
        board.getAllPageInfo(all);
        idle();
        assertEquals(Arrays.asList("pages created 0 a after " + first + " 2/2", "count 3", "index 1", "index 2",
                "index 1"), events);
        assertEquals(3, (int) count.value);
        assertEquals(1, (int) index.value);
        assertEquals("a", id.value);
        assertEquals("a", current.value.getPageId());
        assertEquals("b", all.value.get(2).getPageId());
        events.clear();
        // Removing a, the current page, leaves count 2 and current index 1 (now b). flipPage(0)
        // then moves to the first page.
        board.removePages(Arrays.asList("a"), -1);
        board.flipPage(0);
        idle();
        assertEquals(Arrays.asList("pages removed [a]", "count 2", "index 1", "index 0"), events);
    }

    @Test
    public void aPageIndexOutOfRangeIsAnError() {
        Result<PageInfo> beyond = new Result<>();
        board.getPageInfoByIndex(5, beyond);
        Result<PageInfo> first = new Result<>();
        board.getPageInfoByIndex(0, first);
        // A negative flip index and a creation index past the page count both emit nothing, while
        // a query past the end answers an error. Index 0 is the existing page, whose id starts
        // with "page_".
        board.flipPage(-1);
        board.createPages(Arrays.asList(page("z")), 4, false);
        idle();
        assertEquals("page index out of range", beyond.error);
        assertTrue(first.value.getPageId().startsWith("page_"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void backgroundsChangeThePageAndTheBoard() {
        // The page background event shows the colour as hex ("ff00ff00"), and page info returns
        // it. The board background event carries its URL.
        board.setPageBackground(new BackgroundInfo(0xFF00FF00, null));
        board.setBoardBackground(new BackgroundInfo(0xFFFFFFFF, "https://cdn.example/bg.png"));
        Result<PageInfo> current = new Result<>();
        board.getCurrentPageInfo(current);
        idle();
        assertEquals(0xFF00FF00, current.value.getBkInfo().getBkColor());
        assertEquals(Arrays.asList("page background 0 ff00ff00", "board background 0 https://cdn.example/bg.png"), events);
    }

    @Test
    public void viewModeAndZoomAnswerFromWhatWasSet() {
        board.setViewMode(WhiteBoardDefine.ViewMode.kFollow);
        Result<Integer> mode = new Result<>();
        board.getViewMode(mode);
        // Trace: zoomIn(1) gives 2.0 and zoomOut(0.5) gives 1.5. zoomTo(2, 10, 20) gives 2.0,
        // reported with offsets 5.0 and 10.0. setMaxZoom(1.5) caps the factor while keeping the
        // offsets, and resetZoom returns to 1.0 at 0,0.
        board.zoomIn(1);
        board.zoomOut(0.5);
        board.zoomTo(2, 10, 20);
        board.setMaxZoom(1.5);
        Result<Double> limited = new Result<>();
        board.getZoomFactor(limited);
        board.resetZoom();
        idle();
        assertEquals(WhiteBoardDefine.ViewMode.kFollow, WhiteBoardDefine.ViewMode.fromValue(mode.value));
        assertEquals(1.5, limited.value, 0);
        assertEquals(Arrays.asList("zoom 2.0 0.0 0.0", "zoom 1.5 0.0 0.0", "zoom 2.0 5.0 10.0", "zoom 1.5 5.0 10.0",
                "zoom 1.0 0.0 0.0"), events);
    }

    @Test
    public void snapshotIsSavedToTheGallery() throws Exception {
        board.setPageBackground(new BackgroundInfo(0xFF336699, null));
        idle();
        events.clear();
        // The three exports yield only two events, each carrying a path under
        // /external/images/media/. The page-0 event is the first one.
        board.exportSnapshot(0, true, true);
        board.exportSnapshot(3, true, true);
        board.exportSnapshot(null, false, false);
        idle();
        assertEquals(2, events.size());
        assertTrue(events.get(1).startsWith("snapshot -1 /external/images/media/"));
        String path = events.get(0).substring("snapshot 0 ".length());
        assertTrue(path.startsWith("/external/images/media/"));
        // The saved image, read back through the content resolver, is 160 pixels wide and carries
        // the page background colour 0xFF336699.
        try (InputStream saved = app.getContentResolver().openInputStream(Uri.parse("content://media" + path))) {
            Bitmap bitmap = BitmapFactory.decodeStream(saved);
            assertEquals(160, bitmap.getWidth());
            assertEquals(0xFF336699, bitmap.getPixel(5, 5));
        }
    }
}
