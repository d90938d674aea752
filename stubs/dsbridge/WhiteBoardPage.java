/*
 * Stand-in for the whiteboard web page that the library drives through the bridge; the page and
 * its JavaScript are not part of this project, and Robolectric's WebView runs no JavaScript. This
 * plain Java object keeps the page's state in memory (rooms, boards, pages, styles, zoom, undo and
 * redo records, playback, PPT steps), answers every service the library calls in the reply shape
 * the library parses, and sends only the events that the library registered, when the change
 * happens. On joinRoom it drives the messaging engine as the page does: RTS.createRTS, login,
 * createRoom and joinRoom; the room connects, and gets its first board, once the engine reports
 * the room joined. It draws and renders nothing: an exported snapshot is a plain image filled with
 * the background colour, and a file board cannot be read, so each of its pages has
 * PPT_STEPS_PER_PAGE steps. draw stands for a stroke the user draws on the page.
 */
package dsbridge;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.ss.bytertc.rts.engine.RTSRoom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhiteBoardPage {
    public static final int OK = 0;
    public static final int ERROR_UNKNOWN_SERVICE = 1001;
    public static final int ERROR_BAD_ARGUMENT = 1002;
    public static final int ERROR_NOT_READY = 1003;
    public static final int ERROR_UNKNOWN_ROOM = 1004;
    public static final int ERROR_UNKNOWN_BOARD = 1005;
    public static final int ERROR_PAGE_INDEX = 1006;
    public static final int ERROR_NOT_WRITABLE = 1007;
    public static final int ERROR_STATE = 1008;
    public static final int ERROR_IMAGE_LOAD = 1009;

    public static final double MIN_ZOOM = 1.0;
    public static final double DEFAULT_MAX_ZOOM = 3.0;
    public static final int PPT_STEPS_PER_PAGE = 3;
    public static final int SNAPSHOT_WIDTH = 160;
    public static final int SNAPSHOT_HEIGHT = 90;

    // Codes of the library's StatusType, ConnectionState, PlaybackState, PlaybackReason,
    // ImageLoadStatus and LockBoardReason.
    private static final int STATUS_ACTIVE = 0;
    private static final int STATUS_INACTIVE = 1;
    private static final int CONNECTION_DISCONNECTED = 1;
    private static final int CONNECTION_CONNECTED = 3;
    private static final int CONNECTION_FAILED = 7;
    private static final int PLAYBACK_INIT = 0;
    private static final int PLAYBACK_PAUSE = 1;
    private static final int PLAYBACK_START = 2;
    private static final int PLAYBACK_END = 3;
    private static final int REASON_DEFAULT = 0;
    private static final int REASON_PREPARE_FOR_START = 101;
    private static final int REASON_PREPARE_FOR_SEEK = 102;
    private static final int REASON_FINISH = 601;
    private static final int REASON_DATA_EMPTY = 602;
    private static final int IMAGE_LOADING = 0;
    private static final int IMAGE_END = 1;
    private static final int IMAGE_ERROR = 2;
    private static final int LOCK_NETWORK_DISCONNECT = 2;

    private static final Set<String> EDIT_TYPES = new HashSet<>(Arrays.asList("pencilBrush", "line", "arrow",
            "rect", "circle", "textbox", "eraser", "laser", "pointer", "zoom", "fileArrow"));
    private static final Set<String> SHAPE_TYPES = new HashSet<>(Arrays.asList("line", "arrow", "rect", "circle"));

    private final DWebView webView;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Board> boards = new HashMap<>();
    private final Map<String, Set<String>> registeredEvents = new HashMap<>();
    private final List<JSONObject> nativeEvents = new ArrayList<>();
    private String appId;
    private int env;
    private JSONObject monitor;
    private String rtsInstanceId;
    private boolean rtsStarting;
    private String loggedInUser;
    private int nextId = 1;

    WhiteBoardPage(DWebView webView) {
        this.webView = webView;
    }

    /** The page has loaded: it tells native code so. */
    void onLoad() {
        webView.callNative("JS2Native_INIT", new JSONObject(), null);
        log("whiteboard page loaded");
    }

    public int getEnv() {
        return env;
    }

    /** The messaging engine's events that native code forwarded to the page, in order. */
    public List<JSONObject> getNativeEvents() {
        return new ArrayList<>(nativeEvents);
    }

    /**
     * The user draws one stroke on a board with its current tool and style. Returns the new
     * element's id, or null when the board is unknown or not writable.
     */
    public String draw(String roomId, int boardId) {
        Board board = findBoard(roomId, boardId);
        if (board == null || !board.writable) {
            return null;
        }
        boolean text = "textbox".equals(board.editType);
        boolean shape = SHAPE_TYPES.contains(board.editType);
        try {
            JSONObject element = new JSONObject()
                    .put("id", newId("element"))
                    .put("type", board.editType)
                    .put("color", text ? board.textColor : shape ? board.shapeColor : board.penColor)
                    .put("size", text ? board.textFontSize : shape ? board.shapeSize : board.penSize);
            addRecord(board, new Record(board.currentPage(), element, null));
            return element.getString("id");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Everything the page keeps for one board, or null when there is no such board. */
    public JSONObject getBoardState(String roomId, int boardId) {
        Board board = findBoard(roomId, boardId);
        if (board == null) {
            return null;
        }
        try {
            JSONArray pages = new JSONArray();
            for (Page page : board.pages) {
                pages.put(pageInfo(page).put("elements", new JSONArray(page.elements)));
            }
            return boardInfo(board).put("pages", pages)
                    .put("editType", board.editType)
                    .put("penSize", board.penSize).put("penColor", board.penColor)
                    .put("shapeSize", board.shapeSize).put("shapeColor", board.shapeColor)
                    .put("textFontSize", board.textFontSize).put("textColor", board.textColor)
                    .put("selectionBoxStyle", board.selectionBoxStyle)
                    .put("writable", board.writable).put("cursorSync", board.cursorSync)
                    .put("cursorStyle", board.cursorStyle).put("viewMode", board.viewMode)
                    .put("zoom", board.zoom).put("maxZoom", board.maxZoom)
                    .put("pageIndex", board.pageIndex).put("pptStep", board.pptStep);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A call from native code through one of the page's bridge handlers. */
    Object handle(String method, JSONArray args) {
        try {
            switch (method) {
                case "Native2JS_INIT_MONITOR":
                    monitor = args.getJSONObject(0);
                    return reply(OK, null, null);
                case "Native2JS_API_CALL":
                    return apiCall(args.getJSONObject(0));
                default:
                    return error(method, ERROR_UNKNOWN_SERVICE, "unknown handler " + method);
            }
        } catch (JSONException | RuntimeException e) {
            return error(method, ERROR_BAD_ARGUMENT, e.toString());
        }
    }

    private JSONObject apiCall(JSONObject call) throws JSONException {
        String service = call.getString("serviceName");
        String instanceId = str(call, "_instanceId");
        JSONArray args = call.optJSONArray("args");
        if (args == null) {
            args = new JSONArray();
        }
        try {
            if ("register".equals(call.optString("callType"))) {
                if (!rooms.containsKey(instanceId) && !boards.containsKey(instanceId)) {
                    throw new PageError(ERROR_UNKNOWN_ROOM, "unknown instance " + instanceId);
                }
                registeredEvents.computeIfAbsent(instanceId, k -> new HashSet<>()).add(service);
                return reply(OK, null, null);
            }
            if (service.startsWith("RTSEngine.") || service.startsWith("RTSRoom.")) {
                nativeEvents.add(call);
                rtsEvent(service, instanceId, args);
                return reply(OK, null, null);
            }
            if (service.startsWith("WhiteBoardRoomManager.")) {
                return managerCall(service, args);
            }
            if (service.startsWith("WhiteBoardRoom.")) {
                Room room = rooms.get(instanceId);
                if (room == null) {
                    throw new PageError(ERROR_UNKNOWN_ROOM, "unknown room " + instanceId);
                }
                return roomCall(room, service, args);
            }
            if (service.startsWith("WhiteBoard.")) {
                Board board = boards.get(instanceId);
                if (board == null) {
                    throw new PageError(ERROR_UNKNOWN_BOARD, "unknown board " + instanceId);
                }
                return boardCall(board, service, args);
            }
            throw new PageError(ERROR_UNKNOWN_SERVICE, "unknown service " + service);
        } catch (PageError e) {
            return error(service, e.code, e.getMessage());
        }
    }

    private JSONObject managerCall(String service, JSONArray args) throws JSONException {
        switch (service) {
            case "WhiteBoardRoomManager.init": {
                String id = str(args.getJSONObject(0), "appId");
                if (id == null || id.isEmpty()) {
                    throw new PageError(ERROR_BAD_ARGUMENT, "appId is empty");
                }
                appId = id;
                return reply(OK, null, null);
            }
            case "WhiteBoardRoomManager.setEnv": {
                int value = args.getInt(0);
                if (value < 0 || value > 2) {
                    throw new PageError(ERROR_BAD_ARGUMENT, "unknown env " + value);
                }
                env = value;
                return reply(OK, null, null);
            }
            case "WhiteBoardRoomManager.joinRoom": {
                if (appId == null) {
                    throw new PageError(ERROR_NOT_READY, "init has not succeeded");
                }
                JSONObject options = args.getJSONObject(0);
                String roomId = str(options, "roomId");
                String userId = str(options, "userId");
                if (roomId == null || roomId.isEmpty() || userId == null || userId.isEmpty()) {
                    throw new PageError(ERROR_BAD_ARGUMENT, "roomId and userId are required");
                }
                for (Room room : rooms.values()) {
                    if (room.roomId.equals(roomId) && room.status == STATUS_ACTIVE) {
                        throw new PageError(ERROR_STATE, "already in room " + roomId);
                    }
                }
                if (loggedInUser != null && !loggedInUser.equals(userId)) {
                    throw new PageError(ERROR_STATE, "the page is logged in as another user");
                }
                Room room = new Room(newId("room"), roomId, userId, str(options, "token"),
                        options.optJSONObject("defaultBoardInfo"));
                rooms.put(room.instanceId, room);
                log("joinRoom " + roomId + " as " + userId);
                connect(room);
                return reply(OK, room.instanceId, null);
            }
            default:
                throw new PageError(ERROR_UNKNOWN_SERVICE, "unknown service " + service);
        }
    }

    private JSONObject roomCall(Room room, String service, JSONArray args) throws JSONException {
        switch (service) {
            case "WhiteBoardRoom.leaveRoom":
                room.status = STATUS_INACTIVE;
                leaveRts(room);
                return reply(OK, null, null);
            case "WhiteBoardRoom.destroy":
            case "WhiteBoardRoom.destroyRoom":
                rooms.remove(room.instanceId);
                registeredEvents.remove(room.instanceId);
                for (Board board : room.boards.values()) {
                    boards.remove(board.instanceId);
                    registeredEvents.remove(board.instanceId);
                }
                leaveRts(room);
                return reply(OK, null, null);
            case "WhiteBoardRoom.startPlayback": {
                if (room.recordTimes.isEmpty()) {
                    emitPlaybackState(room, REASON_DATA_EMPTY);
                    throw new PageError(ERROR_STATE, "no playback data");
                }
                if (room.playbackState == PLAYBACK_START) {
                    throw new PageError(ERROR_STATE, "playback is already running");
                }
                int reason = REASON_DEFAULT;
                if (room.playbackState != PLAYBACK_PAUSE) {
                    room.playbackStart = room.recordTimes.get(0);
                    room.playbackEnd = room.recordTimes.get(room.recordTimes.size() - 1);
                    room.playbackProgress = 0;
                    emit(room.instanceId, "WhiteBoardRoom.onPlaybackDataLoaded", new JSONObject()
                            .put("startTimestamp", room.playbackStart).put("endTimestamp", room.playbackEnd));
                    reason = REASON_PREPARE_FOR_START;
                }
                room.playbackState = PLAYBACK_START;
                emitPlaybackState(room, reason);
                emitPlaybackProgress(room);
                return reply(OK, null, null);
            }
            case "WhiteBoardRoom.pausePlayback":
                if (room.playbackState != PLAYBACK_START) {
                    throw new PageError(ERROR_STATE, "playback is not running");
                }
                room.playbackState = PLAYBACK_PAUSE;
                emitPlaybackState(room, REASON_DEFAULT);
                return reply(OK, null, null);
            case "WhiteBoardRoom.stopPlayback":
                if (room.playbackState != PLAYBACK_START && room.playbackState != PLAYBACK_PAUSE) {
                    throw new PageError(ERROR_STATE, "playback is not running");
                }
                room.playbackState = PLAYBACK_END;
                room.playbackProgress = 0;
                emitPlaybackState(room, REASON_FINISH);
                return reply(OK, null, null);
            case "WhiteBoardRoom.setPlaybackProgress": {
                long progress = args.getLong(0);
                if (room.playbackState != PLAYBACK_START && room.playbackState != PLAYBACK_PAUSE) {
                    throw new PageError(ERROR_STATE, "playback is not running");
                }
                if (progress < 0 || progress > room.playbackEnd - room.playbackStart) {
                    throw new PageError(ERROR_BAD_ARGUMENT, "progress out of range");
                }
                room.playbackProgress = progress;
                emitPlaybackState(room, REASON_PREPARE_FOR_SEEK);
                emitPlaybackProgress(room);
                return reply(OK, null, null);
            }
            case "WhiteBoardRoom.removeWhiteBoard": {
                Board board = roomBoard(room, args.getInt(0));
                room.boards.remove(board.boardId);
                boards.remove(board.instanceId);
                registeredEvents.remove(board.instanceId);
                JSONObject removed = new JSONObject().put("userId", room.userId).put("boardId", board.boardId);
                if (board.pptInfo != null) {
                    removed.put("pptInfo", board.pptInfo);
                }
                emit(room.instanceId, "WhiteBoardRoom.onRemoveWhiteBoard", removed);
                if (room.currentBoardId == board.boardId && !room.boards.isEmpty()) {
                    switchBoard(room, room.boards.values().iterator().next());
                }
                return reply(OK, null, null);
            }
            case "WhiteBoardRoom.switchWhiteBoard":
                switchBoard(room, roomBoard(room, args.getInt(0)));
                return reply(OK, null, null);
            case "WhiteBoardRoom.getAllWhiteBoardInfo": {
                JSONArray infos = new JSONArray();
                for (Board board : room.boards.values()) {
                    infos.put(boardInfo(board));
                }
                return reply(OK, null, infos);
            }
            case "WhiteBoardRoom.getWhiteBoardInfo":
                return reply(OK, null, boardInfo(roomBoard(room, args.getInt(0))));
            case "WhiteBoardRoom.createWhiteBoard": {
                JSONObject options = args.getJSONObject(0);
                addBoard(room, options.getInt("boardId"), str(options, "boardName"),
                        options.optJSONArray("pages"), options.optJSONObject("bkInfo"), null);
                return reply(OK, null, null);
            }
            case "WhiteBoardRoom.createFileWhiteBoard": {
                JSONObject options = args.getJSONObject(0);
                JSONObject pptInfo = options.optJSONObject("pptInfo");
                if (pptInfo == null || str(pptInfo, "fileId") == null) {
                    throw new PageError(ERROR_BAD_ARGUMENT, "a file board needs pptInfo with a fileId");
                }
                addBoard(room, options.getInt("boardId"), str(options, "boardName"), null, null, pptInfo);
                return reply(OK, null, null);
            }
            case "WhiteBoardRoom.getRoomStatus":
                return reply(OK, null, room.status);
            default:
                throw new PageError(ERROR_UNKNOWN_SERVICE, "unknown service " + service);
        }
    }

    private JSONObject boardCall(Board board, String service, JSONArray args) throws JSONException {
        Room room = board.room;
        switch (service) {
            case "WhiteBoard.setEditType": {
                String type = args.getString(0);
                if (!EDIT_TYPES.contains(type)) {
                    throw new PageError(ERROR_BAD_ARGUMENT, "unknown edit type " + type);
                }
                board.editType = type;
                break;
            }
            case "WhiteBoard.setPenSize":
                board.penSize = size(args);
                break;
            case "WhiteBoard.setShapeSize":
                board.shapeSize = size(args);
                break;
            case "WhiteBoard.setTextFontSize":
                board.textFontSize = size(args);
                break;
            case "WhiteBoard.setPenColor":
                board.penColor = color(args);
                break;
            case "WhiteBoard.setShapeColor":
                board.shapeColor = color(args);
                break;
            case "WhiteBoard.setTextColor":
                board.textColor = color(args);
                break;
            case "WhiteBoard.setSelectionBoxStyle":
                board.selectionBoxStyle = args.getJSONObject(0);
                break;
            case "WhiteBoard.setWritable":
                board.writable = args.getBoolean(0);
                break;
            case "WhiteBoard.enableCursorSync":
                board.cursorSync = args.getBoolean(0);
                break;
            case "WhiteBoard.setCursorStyle": {
                JSONObject styles = args.getJSONObject(0);
                for (String key : names(styles)) {
                    board.cursorStyle.put(key, styles.get(key));
                }
                break;
            }
            case "WhiteBoard.setViewMode": {
                int mode = args.getInt(0);
                if (mode < 0 || mode > 2) {
                    throw new PageError(ERROR_BAD_ARGUMENT, "unknown view mode " + mode);
                }
                board.viewMode = mode;
                break;
            }
            case "WhiteBoard.getViewMode":
                return reply(OK, null, board.viewMode);
            case "WhiteBoard.undo":
                requireWritable(board);
                if (board.recordOffset < 0) {
                    throw new PageError(ERROR_STATE, "nothing to undo");
                }
                board.records.get(board.recordOffset--).revert();
                recordUpdated(board);
                break;
            case "WhiteBoard.redo":
                requireWritable(board);
                if (board.recordOffset + 1 >= board.records.size()) {
                    throw new PageError(ERROR_STATE, "nothing to redo");
                }
                board.records.get(++board.recordOffset).apply();
                recordUpdated(board);
                break;
            case "WhiteBoard.clearPage": {
                requireWritable(board);
                Page page = board.currentPage();
                addRecord(board, new Record(page, null, new ArrayList<>(page.elements)));
                emit(board.instanceId, "WhiteBoard.onClearPage", new JSONObject().put("pageId", page.pageId));
                break;
            }
            case "WhiteBoard.addImage":
                return addImage(board, args);
            case "WhiteBoard.flipPage": {
                int index = args.getInt(0);
                flip(board, pageIndex(board, index));
                break;
            }
            case "WhiteBoard.flipNextPage":
                if (board.pageIndex + 1 >= board.pages.size()) {
                    throw new PageError(ERROR_PAGE_INDEX, "no next page");
                }
                flip(board, board.pageIndex + 1);
                break;
            case "WhiteBoard.flipPrevPage":
                if (board.pageIndex == 0) {
                    throw new PageError(ERROR_PAGE_INDEX, "no previous page");
                }
                flip(board, board.pageIndex - 1);
                break;
            case "WhiteBoard.createPages":
                createPages(board, args);
                break;
            case "WhiteBoard.removePages":
                removePages(board, args);
                break;
            case "WhiteBoard.setPageBackground": {
                Page page = board.currentPage();
                page.bkInfo = args.getJSONObject(0);
                emit(board.instanceId, "WhiteBoard.onPageBackgroundChanged", new JSONObject()
                        .put("userId", room.userId).put("boardId", String.valueOf(board.boardId))
                        .put("pageId", page.pageId).put("bkInfo", page.bkInfo));
                break;
            }
            case "WhiteBoard.setBoardBackground":
                board.bkInfo = args.getJSONObject(0);
                emit(board.instanceId, "WhiteBoard.onBoardBackgroundChanged", new JSONObject()
                        .put("userId", room.userId).put("boardId", board.boardId).put("bkInfo", board.bkInfo));
                break;
            case "WhiteBoard.getPageCount":
                return reply(OK, null, board.pages.size());
            case "WhiteBoard.getCurrentPageIndex":
                return reply(OK, null, board.pageIndex);
            case "WhiteBoard.getCurrentPageId":
                return reply(OK, null, board.currentPage().pageId);
            case "WhiteBoard.getCurrentPageInfo":
                return reply(OK, null, pageInfo(board.currentPage()));
            case "WhiteBoard.getPageInfoByIndex":
                return reply(OK, null, pageInfo(board.pages.get(pageIndex(board, args.getInt(0)))));
            case "WhiteBoard.getAllPageInfo": {
                JSONArray infos = new JSONArray();
                for (Page page : board.pages) {
                    infos.put(pageInfo(page));
                }
                return reply(OK, null, infos);
            }
            case "WhiteBoard.zoomIn":
                setZoom(board, board.zoom + step(args), board.offsetX, board.offsetY);
                break;
            case "WhiteBoard.zoomOut":
                setZoom(board, board.zoom - step(args), board.offsetX, board.offsetY);
                break;
            case "WhiteBoard.zoomTo": {
                double zoom = Math.max(MIN_ZOOM, Math.min(board.maxZoom, step(args)));
                // The point under the centre stays where it is.
                setZoom(board, zoom, args.getInt(1) * (1 - 1 / zoom), args.getInt(2) * (1 - 1 / zoom));
                break;
            }
            case "WhiteBoard.resetZoom":
                setZoom(board, MIN_ZOOM, 0, 0);
                break;
            case "WhiteBoard.setMaxZoom": {
                double max = args.getDouble(0);
                if (max < MIN_ZOOM) {
                    throw new PageError(ERROR_BAD_ARGUMENT, "the zoom limit is below " + MIN_ZOOM);
                }
                board.maxZoom = max;
                setZoom(board, board.zoom, board.offsetX, board.offsetY);
                break;
            }
            case "WhiteBoard.getZoomFactor":
                return reply(OK, null, board.zoom);
            case "WhiteBoard.exportSnapshot":
                return exportSnapshot(board, args.getJSONObject(0));
            case "WhiteBoard.getPptInfo":
                return reply(OK, null, board.pptInfo == null ? "" : board.pptInfo);
            case "WhiteBoard.pptNextStep":
                requirePpt(board);
                if (board.pptStep + 1 < PPT_STEPS_PER_PAGE) {
                    board.pptStep++;
                } else if (board.pageIndex + 1 < board.pages.size()) {
                    flip(board, board.pageIndex + 1);
                } else {
                    throw new PageError(ERROR_STATE, "already at the last step");
                }
                pptStepChanged(board);
                break;
            case "WhiteBoard.pptPrevStep":
                requirePpt(board);
                if (board.pptStep > 0) {
                    board.pptStep--;
                } else if (board.pageIndex > 0) {
                    flip(board, board.pageIndex - 1);
                    board.pptStep = PPT_STEPS_PER_PAGE - 1;
                } else {
                    throw new PageError(ERROR_STATE, "already at the first step");
                }
                pptStepChanged(board);
                break;
            case "WhiteBoard.getPptCurrentStep":
                requirePpt(board);
                return reply(OK, null, board.pptStep);
            case "WhiteBoard.getPptStepCount":
                requirePpt(board);
                return reply(OK, null, PPT_STEPS_PER_PAGE);
            default:
                throw new PageError(ERROR_UNKNOWN_SERVICE, "unknown service " + service);
        }
        return reply(OK, null, null);
    }

    private JSONObject addImage(Board board, JSONArray args) throws JSONException {
        requireWritable(board);
        String url;
        try {
            url = URLDecoder.decode(args.getString(0), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        Page page = board.currentPage();
        JSONObject element = new JSONObject().put("id", newId("image")).put("type", "image").put("url", url);
        if (args.length() > 1) {
            element.put("rect", args.getJSONObject(1));
        }
        addRecord(board, new Record(page, element, null));
        emitImageLoading(board, page, url, IMAGE_LOADING);
        // Nothing is fetched: only a file on this device can be read.
        boolean loaded = new File(url.startsWith("file://") ? url.substring(7) : url).isFile();
        emitImageLoading(board, page, url, loaded ? IMAGE_END : IMAGE_ERROR);
        if (!loaded) {
            emit(board.instanceId, "WhiteBoard.onError", new JSONObject()
                    .put("errorCode", ERROR_IMAGE_LOAD).put("message", "cannot load image " + url));
        }
        return reply(OK, null, element.getString("id"));
    }

    private void createPages(Board board, JSONArray args) throws JSONException {
        JSONArray given = args.getJSONArray(0);
        JSONObject options = args.length() > 1 ? args.getJSONObject(1) : new JSONObject();
        int after = options.optInt("insertPageIndex", board.pages.size() - 1);
        if (given.length() == 0) {
            throw new PageError(ERROR_BAD_ARGUMENT, "no pages given");
        }
        if (after < -1 || after >= board.pages.size()) {
            throw new PageError(ERROR_PAGE_INDEX, "page index out of range");
        }
        Page current = board.currentPage();
        List<Page> created = pagesFrom(given);
        board.pages.addAll(after + 1, created);
        JSONArray infos = new JSONArray();
        for (Page page : created) {
            infos.put(pageInfo(page));
        }
        emit(board.instanceId, "WhiteBoard.onCreatePagesProgress", new JSONObject()
                .put("boardId", board.boardId).put("currentPageId", current.pageId)
                .put("insertPageId", after < 0 ? "" : board.pages.get(after).pageId)
                .put("pages", infos).put("progress", created.size()).put("totalCount", created.size()));
        emit(board.instanceId, "WhiteBoard.onPageCountChanged", new JSONObject().put("totalCount", board.pages.size()));
        int oldIndex = board.pageIndex;
        board.pageIndex = options.optBoolean("autoFlip") ? after + 1 : board.pages.indexOf(current);
        if (board.pageIndex != oldIndex) {
            board.pptStep = 0;
            emitPageIndex(board);
        }
    }

    private void removePages(Board board, JSONArray args) throws JSONException {
        JSONArray ids = args.getJSONArray(0);
        List<Page> removed = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            Page page = board.page(ids.getString(i));
            if (page == null) {
                throw new PageError(ERROR_BAD_ARGUMENT, "unknown page " + ids.getString(i));
            }
            if (!removed.contains(page)) {
                removed.add(page);
            }
        }
        int remaining = board.pages.size() - removed.size();
        if (remaining == 0) {
            throw new PageError(ERROR_STATE, "a board keeps at least one page");
        }
        boolean flipGiven = args.length() > 1;
        if (flipGiven && (args.getInt(1) < 0 || args.getInt(1) >= remaining)) {
            throw new PageError(ERROR_PAGE_INDEX, "page index out of range");
        }
        Page current = board.currentPage();
        int oldIndex = board.pageIndex;
        board.pages.removeAll(removed);
        int index = flipGiven ? args.getInt(1)
                : board.pages.contains(current) ? board.pages.indexOf(current) : Math.min(oldIndex, remaining - 1);
        JSONArray removedIds = new JSONArray();
        for (Page page : removed) {
            removedIds.put(page.pageId);
        }
        emit(board.instanceId, "WhiteBoard.onRemovePages", new JSONObject()
                .put("userId", board.room.userId).put("boardId", board.boardId).put("pageIds", removedIds));
        emit(board.instanceId, "WhiteBoard.onPageCountChanged", new JSONObject().put("totalCount", remaining));
        board.pageIndex = index;
        if (index != oldIndex || board.pages.get(index) != current) {
            board.pptStep = 0;
            emitPageIndex(board);
        }
    }

    private JSONObject exportSnapshot(Board board, JSONObject options) throws JSONException {
        int index = options.isNull("pageIndex") ? board.pageIndex : pageIndex(board, options.getInt("pageIndex"));
        Page page = board.pages.get(index);
        int color = Color.TRANSPARENT;
        if (options.optBoolean("withBackGround")) {
            JSONObject bkInfo = page.bkInfo != null ? page.bkInfo : board.bkInfo;
            color = bkInfo == null || bkInfo.isNull("bkColor") ? Color.WHITE : parseColor(bkInfo.getString("bkColor"));
        }
        Bitmap bitmap = Bitmap.createBitmap(SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        bitmap.recycle();
        return reply(OK, null, "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
    }

    /** Events of the messaging engine that native code forwards. */
    private void rtsEvent(String service, String instanceId, JSONArray args) throws JSONException {
        switch (service) {
            case "RTSEngine.onLoginResult": {
                rtsStarting = false;
                int code = args.getInt(1);
                if (code == 0) {
                    loggedInUser = args.getString(0);
                }
                for (Room room : new ArrayList<>(rooms.values())) {
                    if (room.status == STATUS_ACTIVE && !room.rtsJoined) {
                        if (code == 0) {
                            connect(room);
                        } else {
                            connectionFailed(room, code, "messaging login failed");
                        }
                    }
                }
                break;
            }
            case "RTSEngine.onLogout":
                loggedInUser = null;
                for (Room room : rooms.values()) {
                    if (room.connected) {
                        room.connected = false;
                        for (Board board : room.boards.values()) {
                            emit(board.instanceId, "WhiteBoard.onBoardLock", new JSONObject()
                                    .put("lock", true).put("reason", LOCK_NETWORK_DISCONNECT));
                        }
                        emitConnection(room, CONNECTION_DISCONNECTED);
                    }
                }
                break;
            case "RTSRoom.onRoomStateChanged": {
                Room room = rtsRoom(args.getString(0));
                if (room != null && room.status == STATUS_ACTIVE && args.getInt(2) == RTSRoom.STATE_JOINED) {
                    room.connected = true;
                    emitConnection(room, CONNECTION_CONNECTED);
                    if (room.boards.isEmpty()) {
                        JSONObject first = room.defaultBoardInfo == null ? new JSONObject() : room.defaultBoardInfo;
                        addBoard(room, first.optInt("boardId"), str(first, "boardName"), first.optJSONArray("pages"),
                                first.optJSONObject("bkInfo"), null);
                    }
                }
                break;
            }
            case "RTSRoom.onLeaveRoom":
                for (Room room : rooms.values()) {
                    if (room.roomId.equals(instanceId) && room.rtsLeft && room.connected) {
                        room.connected = false;
                        emitConnection(room, CONNECTION_DISCONNECTED);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Brings a room onto the messaging engine: creates the engine and logs in first if needed. */
    private void connect(Room room) throws JSONException {
        if (loggedInUser != null) {
            if (!loggedInUser.equals(room.userId)) {
                connectionFailed(room, ERROR_STATE, "the page is logged in as another user");
            } else if (!room.rtsJoined) {
                room.rtsJoined = true;
                nativeCall("RTSEngine.createRoom", rtsInstanceId, new JSONArray().put(room.roomId),
                        created -> nativeCall("RTSRoom.joinRoom", room.roomId, new JSONArray(), null));
            }
            return;
        }
        if (rtsStarting) {
            return;
        }
        rtsStarting = true;
        JSONArray login = new JSONArray().put(room.token == null ? "" : room.token).put(room.userId);
        if (rtsInstanceId == null) {
            nativeCall("RTS.createRTS", null, new JSONArray().put(appId).put(new JSONObject().put("env", env)),
                    created -> {
                        rtsInstanceId = str(created, "_instanceId");
                        nativeCall("RTSEngine.login", rtsInstanceId, login, null);
                    });
        } else {
            nativeCall("RTSEngine.login", rtsInstanceId, login, null);
        }
    }

    private void leaveRts(Room room) {
        if (room.rtsJoined && !room.rtsLeft) {
            room.rtsLeft = true;
            nativeCall("RTSRoom.leaveRoom", room.roomId, new JSONArray(), null);
        }
    }

    private void connectionFailed(Room room, int code, String message) throws JSONException {
        emit(room.instanceId, "WhiteBoardRoom.onError", new JSONObject().put("errorCode", code).put("message", message));
        emitConnection(room, CONNECTION_FAILED);
    }

    private void addBoard(Room room, int boardId, String name, JSONArray pages, JSONObject bkInfo, JSONObject pptInfo)
            throws JSONException {
        if (room.boards.containsKey(boardId)) {
            throw new PageError(ERROR_STATE, "board " + boardId + " exists");
        }
        Board board = new Board(newId("board"), room, boardId, name);
        board.pages.addAll(pagesFrom(pages == null ? new JSONArray() : pages));
        if (board.pages.isEmpty()) {
            board.pages.add(new Page(newId("page"), null));
        }
        board.bkInfo = bkInfo;
        board.pptInfo = pptInfo;
        room.boards.put(boardId, board);
        boards.put(board.instanceId, board);
        JSONObject created = new JSONObject().put("boardId", boardId).put("userId", room.userId)
                .put("whiteBoard", boardRef(board));
        if (pptInfo != null) {
            created.put("pptInfo", pptInfo);
        }
        emit(room.instanceId, "WhiteBoardRoom.onCreateWhiteBoard", created);
        if (room.boards.size() == 1) {
            switchBoard(room, board);
        }
    }

    private void switchBoard(Room room, Board board) throws JSONException {
        room.currentBoardId = board.boardId;
        emit(room.instanceId, "WhiteBoardRoom.onCurrentWhiteBoardChanged", new JSONObject()
                .put("whiteBoard", boardRef(board)).put("boardId", board.boardId).put("userId", room.userId));
    }

    private void addRecord(Board board, Record record) throws JSONException {
        while (board.records.size() > board.recordOffset + 1) {
            board.records.remove(board.records.size() - 1);
        }
        board.records.add(record);
        board.recordOffset = board.records.size() - 1;
        record.apply();
        board.room.recordTimes.add(System.currentTimeMillis());
        recordUpdated(board);
    }

    private void recordUpdated(Board board) throws JSONException {
        emit(board.instanceId, "WhiteBoard.onRecordUpdated", new JSONObject()
                .put("offset", board.recordOffset).put("stackLength", board.records.size()));
    }

    private void flip(Board board, int index) throws JSONException {
        if (index != board.pageIndex) {
            board.pageIndex = index;
            board.pptStep = 0;
            emitPageIndex(board);
        }
    }

    private void emitPageIndex(Board board) throws JSONException {
        emit(board.instanceId, "WhiteBoard.onPageIndexChanged", new JSONObject().put("currentIndex", board.pageIndex));
    }

    private void setZoom(Board board, double zoom, double offsetX, double offsetY) throws JSONException {
        zoom = Math.max(MIN_ZOOM, Math.min(board.maxZoom, zoom));
        if (zoom != board.zoom || offsetX != board.offsetX || offsetY != board.offsetY) {
            board.zoom = zoom;
            board.offsetX = offsetX;
            board.offsetY = offsetY;
            emit(board.instanceId, "WhiteBoard.onZoomInfoChanged", new JSONObject()
                    .put("zoom", zoom).put("offsetX", offsetX).put("offsetY", offsetY));
        }
    }

    private void pptStepChanged(Board board) throws JSONException {
        emit(board.instanceId, "WhiteBoard.onPptStepChanged", new JSONObject().put("userId", board.room.userId)
                .put("currentStep", board.pptStep).put("totalStep", PPT_STEPS_PER_PAGE)
                .put("currentPageIndex", board.pageIndex));
    }

    private void emitImageLoading(Board board, Page page, String url, int status) throws JSONException {
        emit(board.instanceId, "WhiteBoard.onImageLoading", new JSONObject().put("status", status)
                .put("pageId", page.pageId).put("boardId", board.boardId).put("imageUrl", url));
    }

    private void emitPlaybackState(Room room, int reason) throws JSONException {
        emit(room.instanceId, "WhiteBoardRoom.onPlaybackStateChanged", new JSONObject()
                .put("state", room.playbackState).put("reason", reason));
    }

    private void emitPlaybackProgress(Room room) throws JSONException {
        emit(room.instanceId, "WhiteBoardRoom.onPlaybackProgressUpdate", new JSONObject()
                .put("progress", room.playbackProgress).put("duration", room.playbackEnd - room.playbackStart));
    }

    private void emitConnection(Room room, int state) throws JSONException {
        emit(room.instanceId, "WhiteBoardRoom.onConnectionStateChanged", new JSONObject().put("state", state));
    }

    /** Sends an event to native code, only when the library registered it for that instance. */
    private void emit(String instanceId, String event, JSONObject arg) throws JSONException {
        Set<String> registered = registeredEvents.get(instanceId);
        if (registered != null && registered.contains(event)) {
            webView.callNative("JS2Native_API_CALL", new JSONObject().put("callType", "event")
                    .put("serviceName", event).put("_instanceId", instanceId)
                    .put("args", new JSONArray().put(arg)), null);
        }
    }

    private void nativeCall(String service, String instanceId, JSONArray args, Consumer<JSONObject> onReply) {
        try {
            JSONObject call = new JSONObject().put("callType", instanceId == null ? "static" : "instance")
                    .put("serviceName", service).put("args", args);
            if (instanceId != null) {
                call.put("_instanceId", instanceId);
            }
            webView.callNative("JS2Native_API_CALL", call, retValue -> {
                if (onReply != null && retValue instanceof JSONObject) {
                    onReply.accept((JSONObject) retValue);
                }
            });
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void log(String message) {
        try {
            webView.callNative("JS2Native_LOG_REPORT", new JSONObject().put("message", message), null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject error(String service, int code, String message) {
        try {
            webView.callNative("JS2Native_ERROR_REPORT", new JSONObject()
                    .put("service", service).put("code", code).put("message", message), null);
            return reply(code, null, message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject reply(int code, String instanceId, Object msg) throws JSONException {
        JSONObject reply = new JSONObject().put("code", code);
        if (instanceId != null) {
            reply.put("_instanceId", instanceId);
        }
        if (msg != null) {
            reply.put("msg", msg);
        }
        return reply;
    }

    private Board findBoard(String roomId, int boardId) {
        for (Room room : rooms.values()) {
            if (room.roomId.equals(roomId) && room.boards.containsKey(boardId)) {
                return room.boards.get(boardId);
            }
        }
        return null;
    }

    private Room rtsRoom(String roomId) {
        for (Room room : rooms.values()) {
            if (room.roomId.equals(roomId) && room.rtsJoined && !room.rtsLeft) {
                return room;
            }
        }
        return null;
    }

    private static Board roomBoard(Room room, int boardId) {
        Board board = room.boards.get(boardId);
        if (board == null) {
            throw new PageError(ERROR_UNKNOWN_BOARD, "unknown board " + boardId);
        }
        return board;
    }

    private static int pageIndex(Board board, int index) {
        if (index < 0 || index >= board.pages.size()) {
            throw new PageError(ERROR_PAGE_INDEX, "page index out of range");
        }
        return index;
    }

    private static void requireWritable(Board board) {
        if (!board.writable) {
            throw new PageError(ERROR_NOT_WRITABLE, "board is not writable");
        }
    }

    private static void requirePpt(Board board) {
        if (board.pptInfo == null) {
            throw new PageError(ERROR_STATE, "not a file board");
        }
    }

    private static double size(JSONArray args) throws JSONException {
        double size = args.getDouble(0);
        if (size <= 0) {
            throw new PageError(ERROR_BAD_ARGUMENT, "size must be positive");
        }
        return size;
    }

    private static double step(JSONArray args) throws JSONException {
        double step = args.getDouble(0);
        if (step <= 0) {
            throw new PageError(ERROR_BAD_ARGUMENT, "zoom must be positive");
        }
        return step;
    }

    private static String color(JSONArray args) throws JSONException {
        String color = args.getString(0);
        if (!color.startsWith("rgba(")) {
            throw new PageError(ERROR_BAD_ARGUMENT, "not an rgba colour: " + color);
        }
        return color;
    }

    private static int parseColor(String rgba) {
        String[] parts = rgba.substring(5, rgba.length() - 1).split(",");
        return Color.argb(Integer.parseInt(parts[3].trim()), Integer.parseInt(parts[0].trim()),
                Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
    }

    private List<Page> pagesFrom(JSONArray given) throws JSONException {
        List<Page> pages = new ArrayList<>();
        for (int i = 0; i < given.length(); i++) {
            JSONObject info = given.getJSONObject(i);
            String pageId = str(info, "pageId");
            pages.add(new Page(pageId == null ? newId("page") : pageId, info.optJSONObject("bkInfo")));
        }
        return pages;
    }

    private static JSONObject boardRef(Board board) throws JSONException {
        return new JSONObject().put("_type", "WhiteBoard").put("_instanceId", board.instanceId);
    }

    private static JSONObject boardInfo(Board board) throws JSONException {
        JSONArray pages = new JSONArray();
        for (Page page : board.pages) {
            pages.put(pageInfo(page));
        }
        return new JSONObject().put("boardId", board.boardId).put("boardName", board.name)
                .put("pages", pages).put("bkInfo", board.bkInfo).put("pptInfo", board.pptInfo);
    }

    private static JSONObject pageInfo(Page page) throws JSONException {
        return new JSONObject().put("pageId", page.pageId).put("bkInfo", page.bkInfo);
    }

    private static String str(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            names.add(keys.next());
        }
        return names;
    }

    private String newId(String kind) {
        return kind + "_" + nextId++;
    }

    /** A failed call: its code and text go back in the error reply. */
    private static class PageError extends RuntimeException {
        final int code;

        PageError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Room {
        final String instanceId;
        final String roomId;
        final String userId;
        final String token;
        final JSONObject defaultBoardInfo;
        final Map<Integer, Board> boards = new LinkedHashMap<>();
        final List<Long> recordTimes = new ArrayList<>();
        int status = STATUS_ACTIVE;
        int currentBoardId = -1;
        boolean rtsJoined;
        boolean rtsLeft;
        boolean connected;
        int playbackState = PLAYBACK_INIT;
        long playbackStart;
        long playbackEnd;
        long playbackProgress;

        Room(String instanceId, String roomId, String userId, String token, JSONObject defaultBoardInfo) {
            this.instanceId = instanceId;
            this.roomId = roomId;
            this.userId = userId;
            this.token = token;
            this.defaultBoardInfo = defaultBoardInfo;
        }
    }

    private static class Board {
        final String instanceId;
        final Room room;
        final int boardId;
        final String name;
        final List<Page> pages = new ArrayList<>();
        final List<Record> records = new ArrayList<>();
        final JSONObject cursorStyle = new JSONObject();
        int recordOffset = -1;
        int pageIndex;
        JSONObject bkInfo;
        JSONObject pptInfo;
        int pptStep;
        String editType = "pencilBrush";
        double penSize = 2;
        String penColor = "rgba(0,0,0,255)";
        double shapeSize = 2;
        String shapeColor = "rgba(0,0,0,255)";
        double textFontSize = 24;
        String textColor = "rgba(0,0,0,255)";
        JSONObject selectionBoxStyle;
        boolean writable = true;
        boolean cursorSync;
        int viewMode;
        double zoom = MIN_ZOOM;
        double maxZoom = DEFAULT_MAX_ZOOM;
        double offsetX;
        double offsetY;

        Board(String instanceId, Room room, int boardId, String name) {
            this.instanceId = instanceId;
            this.room = room;
            this.boardId = boardId;
            this.name = name;
        }

        Page currentPage() {
            return pages.get(pageIndex);
        }

        Page page(String pageId) {
            for (Page page : pages) {
                if (page.pageId.equals(pageId)) {
                    return page;
                }
            }
            return null;
        }
    }

    private static class Page {
        final String pageId;
        JSONObject bkInfo;
        final List<JSONObject> elements = new ArrayList<>();

        Page(String pageId, JSONObject bkInfo) {
            this.pageId = pageId;
            this.bkInfo = bkInfo;
        }
    }

    /** One undoable change: an element added to a page, or a page cleared of its elements. */
    private static class Record {
        final Page page;
        final JSONObject element;
        final List<JSONObject> cleared;

        Record(Page page, JSONObject element, List<JSONObject> cleared) {
            this.page = page;
            this.element = element;
            this.cleared = cleared;
        }

        void apply() {
            if (element != null) {
                page.elements.add(element);
            } else {
                page.elements.removeAll(cleared);
            }
        }

        void revert() {
            if (element != null) {
                page.elements.remove(element);
            } else {
                page.elements.addAll(cleared);
            }
        }
    }
}
