// Stand-in for the AVD native library's engine (the natives of AVDEngine): a Robolectric shadow
// keeping, per app process, the working state, options, self user, log and dump files and the
// MCU's room directory, and reporting results through the listener the Java side registered.
package cn.priladex.avd;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(AVDEngine.class)
public class ShadowAVDEngine {
    private static final String TAG = "ShadowAVDEngine";
    private static final String VERSION = "3.0.0-standin";
    private static final int FIRST_ROOM_ID = 10000;

    private static Application app = null;
    private static boolean working = false;
    private static String serverUrl = "";
    private static long lastHandle = 0;
    private static final Map<Long, AVDEngine.Listener> listeners = new HashMap<Long, AVDEngine.Listener>();
    private static AVDEngine.Listener listener = null;
    private static final Map<Integer, String> options = new HashMap<Integer, String>();
    private static User selfUser = null;
    private static File logFile = null;
    private static String dumpFile = "";
    private static final Map<String, RoomInfo> rooms = new LinkedHashMap<String, RoomInfo>();
    private static int lastRoomId = FIRST_ROOM_ID;

    /**
     * Native state lives as long as the app process. Under Robolectric each test brings a new
     * application, so the first native call seeing another application starts the whole stand-in
     * afresh: the engine, lives, renderers and the MCU.
     */
    static synchronized void checkApp() {
        Application now = RuntimeEnvironment.getApplication();
        if (now != app) {
            app = now;
            reset();
            ShadowLivecast.reset();
            ShadowVideoRenderer.reset();
            StandInMcu.reset();
        }
    }

    @Resetter
    public static synchronized void reset() {
        working = false;
        serverUrl = "";
        listeners.clear();
        listener = null;
        options.clear();
        selfUser = null;
        logFile = null;
        dumpFile = "";
        rooms.clear();
        lastRoomId = FIRST_ROOM_ID;
        // the prober singleton keeps the application it was inited with; each test brings a new one
        NetworkProber.instance().unInit();
        NetworkProber.instance()._context = null;
    }

    /**
     * The room kept by scheduleRoom under roomId, or null.
     */
    public static synchronized RoomInfo getScheduledRoom(String roomId) {
        checkApp();
        return rooms.get(roomId);
    }

    /**
     * The user set by setUserInfo, or null.
     */
    public static synchronized User getSelfUser() {
        checkApp();
        return selfUser;
    }

    /**
     * The host of the server URL init was given; null after an OEM init.
     */
    static synchronized String serverHost() {
        checkApp();
        return URI.create(serverUrl).getHost();
    }

    static synchronized boolean isEngineWorking() {
        checkApp();
        return working;
    }

    @Implementation
    protected static long nativegetEngine() {
        return 1;
    }

    @Implementation
    protected static boolean nativeInitializeAndroidGlobals(
            Object context, boolean initializeAudio, boolean initializeVideo, boolean usedCanmera) {
        return context instanceof Context;
    }

    @Implementation
    protected int nativeinitConnectionFactory() {
        return 0;
    }

    @Implementation
    protected long nativeCreateListener(AVDEngine.Listener javaListenerObj) {
        checkApp();
        synchronized (ShadowAVDEngine.class) {
            listeners.put(++lastHandle, javaListenerObj);
            return lastHandle;
        }
    }

    @Implementation
    protected void nativeFreeListener(long ListenerObj) {
        checkApp();
        synchronized (ShadowAVDEngine.class) {
            if (listeners.remove(ListenerObj) == listener) {
                listener = null;
            }
        }
    }

    /**
     * The server URL needs a scheme and host; the keys are taken as given (a plain stand-in for
     * the MCU's sign-in).
     */
    @Implementation
    protected int nativeinit(long listenerkey, String url, String appId, String secretKey) {
        checkApp();
        int error = isEmpty(url) || isEmpty(appId) || isEmpty(secretKey) || !isServerUrl(url)
                ? ErrorCode.Err_Invalid_Arg : 0;
        return start(listenerkey, error, url);
    }

    private static boolean isServerUrl(String url) {
        try {
            URI uri = new URI(url);
            return null != uri.getScheme() && null != uri.getHost();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @Implementation
    protected int nativeinitWithToken(long listenerkey, String url, String token) {
        checkApp();
        // AVDEngine passes the server URL first, then the token.
        int error = isEmpty(url) || !isServerUrl(url) ? ErrorCode.Err_Invalid_Arg
                : isEmpty(token) ? ErrorCode.Err_No_Token : 0;
        return start(listenerkey, error, url);
    }

    /**
     * The configuration is base64; its MD5, as hex, must match the one given.
     */
    @Implementation
    protected int nativeinitWithOEM(long listenerkey, String config_base64, String config_md5_hex) {
        checkApp();
        int error = 0;
        if (isEmpty(config_base64) || isEmpty(config_md5_hex)) {
            error = ErrorCode.Err_Invalid_Arg;
        } else {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(java.util.Base64.getDecoder().decode(config_base64));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b));
                }
                if (!hex.toString().equalsIgnoreCase(config_md5_hex)) {
                    error = ErrorCode.Err_Auth_Failed;
                }
            } catch (IllegalArgumentException e) {
                error = ErrorCode.Err_Invalid_Arg;
            } catch (NoSuchAlgorithmException e) {
                error = ErrorCode.Err_Not_Available;
            }
        }
        return start(listenerkey, error, "");
    }

    private static int start(long listenerkey, int error, String url) {
        AVDEngine.Listener cb;
        synchronized (ShadowAVDEngine.class) {
            if (working) {
                return ErrorCode.Err_Already_Initialized;
            }
            cb = listeners.get(listenerkey);
            if (0 == error) {
                working = true;
                listener = cb;
                serverUrl = url;
            }
        }
        Log.i(TAG, "init, result:" + error);
        if (null != cb) {
            cb.onInitResult(error);
        }
        return error;
    }

    @Implementation
    protected int nativeuninit() {
        checkApp();
        AVDEngine.Listener cb;
        synchronized (ShadowAVDEngine.class) {
            if (!working) {
                return ErrorCode.Err_Not_Initialized;
            }
            working = false;
            cb = listener;
            listener = null;
        }
        if (null != cb) {
            cb.onUninitResult(0);
        }
        return 0;
    }

    @Implementation
    protected boolean nativeisWorking() {
        return isEngineWorking();
    }

    @Implementation
    protected int nativegetRoomByRoomId(String roomId) {
        checkApp();
        RoomInfo found;
        AVDEngine.Listener cb;
        synchronized (ShadowAVDEngine.class) {
            if (!working) {
                return ErrorCode.Err_Not_Initialized;
            }
            found = copy(rooms.get(roomId));
            cb = listener;
        }
        if (null != cb) {
            cb.onGetRoomResult(null == found ? ErrorCode.Err_Room_None : 0, found);
        }
        return 0;
    }

    @Implementation
    protected int nativegetRoomByAppRoomId(String appRoomId) {
        checkApp();
        RoomInfo found = null;
        AVDEngine.Listener cb;
        synchronized (ShadowAVDEngine.class) {
            if (!working) {
                return ErrorCode.Err_Not_Initialized;
            }
            for (RoomInfo ri : rooms.values()) {
                if (ri.getAppRoomId().equals(appRoomId)) {
                    found = copy(ri);
                    break;
                }
            }
            cb = listener;
        }
        if (null != cb) {
            cb.onGetRoomResult(null == found ? ErrorCode.Err_Room_None : 0, found);
        }
        return 0;
    }

    /**
     * An empty filter finds every room; otherwise rooms whose id, app room id, name or topic
     * contains it.
     */
    @Implementation
    protected int nativefindRooms(String filter) {
        checkApp();
        List<RoomInfo> found = new ArrayList<RoomInfo>();
        AVDEngine.Listener cb;
        synchronized (ShadowAVDEngine.class) {
            if (!working) {
                return ErrorCode.Err_Not_Initialized;
            }
            for (RoomInfo ri : rooms.values()) {
                if (isEmpty(filter) || ri.getRoomId().contains(filter) || ri.getAppRoomId().contains(filter)
                        || ri.getRoomName().contains(filter) || ri.getRoomTopic().contains(filter)) {
                    found.add(copy(ri));
                }
            }
            cb = listener;
        }
        if (null != cb) {
            cb.onFindRoomsResult(0, found);
        }
        return 0;
    }

    @Implementation
    protected int nativescheduleRoom(RoomInfo roominfo) {
        checkApp();
        String roomId;
        AVDEngine.Listener cb;
        synchronized (ShadowAVDEngine.class) {
            if (!working) {
                return ErrorCode.Err_Not_Initialized;
            }
            if (null == roominfo) {
                return ErrorCode.Err_Null_Pointer;
            }
            roomId = String.valueOf(++lastRoomId);
            RoomInfo kept = copy(roominfo);
            kept.roomId = roomId;
            if (kept.ownerId.isEmpty() && null != selfUser) {
                kept.ownerId = selfUser.getUserId();
            }
            rooms.put(roomId, kept);
            cb = listener;
        }
        Log.i(TAG, "scheduleRoom, roomId:" + roomId);
        if (null != cb) {
            cb.onScheduleRoomResult(0, roomId);
        }
        return 0;
    }

    @Implementation
    protected int nativecancelRoom(String roomId) {
        checkApp();
        boolean removed;
        AVDEngine.Listener cb;
        synchronized (ShadowAVDEngine.class) {
            if (!working) {
                return ErrorCode.Err_Not_Initialized;
            }
            removed = null != rooms.remove(roomId);
            cb = listener;
        }
        if (null != cb) {
            cb.onCancelRoomResult(removed ? 0 : ErrorCode.Err_Room_None, roomId);
        }
        return 0;
    }

    @Implementation
    protected String nativegetVersion() {
        return VERSION;
    }

    @Implementation
    protected static synchronized int nativesetUserInfo(User ui) {
        checkApp();
        if (null == ui || ui.getUserId().isEmpty()) {
            return ErrorCode.Err_Invalid_Arg;
        }
        selfUser = ui;
        return 0;
    }

    @Implementation
    protected static synchronized User nativegetUserInfo() {
        checkApp();
        return selfUser;
    }

    /**
     * filenameprefix names the log file (a relative name is taken inside path). A file whose
     * folder does not exist is refused, and the log stays where it was.
     */
    @Implementation
    protected int nativesetLogParams(String path, String filenameprefix) {
        checkApp();
        if (isEmpty(filenameprefix)) {
            return ErrorCode.Err_Invalid_Arg;
        }
        File file = new File(filenameprefix);
        if (!file.isAbsolute() && !isEmpty(path)) {
            file = new File(path, filenameprefix);
        }
        File folder = file.getAbsoluteFile().getParentFile();
        if (null == folder || !folder.isDirectory()) {
            Log.e(TAG, "setLogParams, no folder for " + file);
            return ErrorCode.Err_Not_Found;
        }
        synchronized (ShadowAVDEngine.class) {
            logFile = file;
        }
        writeLog("AVD " + VERSION + " log, params:" + path);
        return 0;
    }

    @Implementation
    protected static void nativelog2SDK(int severity, String msg) {
        checkApp();
        AVDEngine.LoggingSeverity[] all = AVDEngine.LoggingSeverity.values();
        String level = severity >= 0 && severity < all.length ? all[severity].name() : String.valueOf(severity);
        writeLog("[" + level + "] " + msg);
    }

    private static synchronized void writeLog(String line) {
        if (null == logFile || !logFile.getAbsoluteFile().getParentFile().isDirectory()) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        try (FileWriter out = new FileWriter(logFile, true)) {
            out.write(time + " " + line + "\n");
        } catch (IOException e) {
            Log.e(TAG, "log, write failed:" + e);
        }
    }

    @Implementation
    protected static String nativegetErrorMessage(int code) {
        switch (code) {
            case ErrorCode.AVD_OK: return "OK";
            case ErrorCode.Err_Failure: return "failure";
            case ErrorCode.Err_Not_Initialized: return "engine not initialized";
            case ErrorCode.Err_Already_Initialized: return "engine already initialized";
            case ErrorCode.Err_Not_Implemented: return "not implemented";
            case ErrorCode.Err_Null_Pointer: return "null pointer";
            case ErrorCode.Err_UnExpected: return "unexpected error";
            case ErrorCode.Err_Out_Of_Memory: return "out of memory";
            case ErrorCode.Err_Invalid_Arg: return "invalid argument";
            case ErrorCode.Err_Not_Available: return "not available";
            case ErrorCode.Err_Not_Found: return "not found";
            case ErrorCode.Err_Wrong_Status: return "wrong status";
            case ErrorCode.Err_TimeOut: return "timed out";
            case ErrorCode.Err_Network_Failure: return "network failure";
            case ErrorCode.Err_No_Token: return "no token";
            case ErrorCode.Err_ImageConvert_Failed: return "image conversion failed";
            case ErrorCode.Err_Morebuff_Needed: return "a larger buffer is needed";
            case ErrorCode.Err_DeviceOccupied: return "device occupied";
            case ErrorCode.Err_Operation_Completed: return "operation already completed";
            case ErrorCode.Err_Cluster_Invalid: return "invalid cluster";
            case ErrorCode.Err_Function_Unauthorized: return "function not authorized";
            case ErrorCode.Err_Video_NotSupportResolution: return "video resolution not supported";
            case ErrorCode.Err_McuConnection_Failure: return "MCU connection failure";
            case ErrorCode.Err_Room_OutofVideo: return "room is out of video streams";
            case ErrorCode.Err_Room_OutofAudio: return "room is out of audio streams";
            case ErrorCode.Err_Duplicate_Publish: return "duplicate publish";
            case ErrorCode.Err_Room_ErrToken: return "wrong room token";
            case ErrorCode.Err_User_DuplicateJoin: return "user joined twice";
            case ErrorCode.Err_RoomId_Invalid: return "invalid room id";
            case ErrorCode.Err_Auth_Failed: return "authentication failed";
            case ErrorCode.Err_Unauthorized: return "unauthorized";
            case ErrorCode.Err_Server_TimeOut: return "server timed out";
            case ErrorCode.Err_Service_Unavailable: return "service unavailable";
            case ErrorCode.Err_Version_Invalid: return "invalid version";
            case ErrorCode.Err_Database_Error: return "database error";
            case ErrorCode.Err_Room_None: return "room does not exist";
            case ErrorCode.Err_License_Expired: return "license expired";
            case ErrorCode.Err_License_OutofUser: return "license is out of users";
            case ErrorCode.Err_Server_OutofUser: return "server is out of users";
            case ErrorCode.Err_Room_OutofUser: return "room is out of users";
            default: return "unknown error " + code;
        }
    }

    @Implementation
    protected String nativesetDump(String fpath, String fname) {
        checkApp();
        synchronized (ShadowAVDEngine.class) {
            dumpFile = new File(fpath, fname).getPath();
            return dumpFile;
        }
    }

    @Implementation
    protected int nativesetOption(int otype, String svalue) {
        checkApp();
        if (otype < 0 || otype >= AVDEngine.Option.values().length) {
            return ErrorCode.Err_Invalid_Arg;
        }
        synchronized (ShadowAVDEngine.class) {
            options.put(otype, null == svalue ? "" : svalue);
        }
        return 0;
    }

    @Implementation
    protected String nativegetOption(int otype) {
        checkApp();
        synchronized (ShadowAVDEngine.class) {
            String value = options.get(otype);
            return null == value ? "" : value;
        }
    }

    private static RoomInfo copy(RoomInfo ri) {
        return null == ri ? null : new RoomInfo(ri.roomId, ri.appRoomId, ri.roomName, ri.roomTopic, ri.ownerId,
                ri.hostId, ri.hostPassword, ri.confPassword, ri.startTime, ri.duration, ri.roomMode,
                ri.bandwidth, ri.maxAttendee, ri.maxAudio, ri.maxVideo);
    }

    static boolean isEmpty(String s) {
        return null == s || s.isEmpty();
    }
}
