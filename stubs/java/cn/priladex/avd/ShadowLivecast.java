// Stand-in for the AVD native library's live part (the natives of Livecast): a Robolectric shadow
// keeping a live handle per room id per app process, with its status, dialogue, camera, microphone
// and options, and reporting through the listener objects the Java side registered. Broadcasters
// and viewers of one room id in the process share one stand-in MCU room, so a viewer's dialogue
// reaches the broadcaster. ShadowMainBroadcaster and ShadowLivecastViewer add each side's natives.
package cn.priladex.avd;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Implements(Livecast.class)
public class ShadowLivecast {
    private static final String TAG = "ShadowLivecast";

    static class Live {
        final String roomId;
        final boolean publish;
        Livecast.LivecastStatus status = Livecast.LivecastStatus.lc_init;
        Livecast.Listener listener = null;
        Livecast.Listener listener2 = null;
        boolean dialogue = false;
        String url = "";
        long render = 0;
        boolean frontCamera = true;
        long videoSource = 0;
        final Map<Integer, String> options = new HashMap<Integer, String>();
        final Map<String, float[]> subVideos = new LinkedHashMap<String, float[]>();

        Live(String roomId, boolean publish) {
            this.roomId = roomId;
            this.publish = publish;
        }
    }

    private static long lastHandle = 0;
    static final Map<Long, Live> lives = new LinkedHashMap<Long, Live>();
    private static final Map<Long, Livecast.Listener> listeners = new HashMap<Long, Livecast.Listener>();

    @RealObject
    protected Livecast realLivecast;

    /**
     * A new app process (ShadowAVDEngine.checkApp) starts with no live handles and an empty SDK
     * live room list. Handles keep counting, so a room left from an earlier process never matches
     * a new handle.
     */
    @Resetter
    public static synchronized void reset() {
        lives.clear();
        listeners.clear();
        Livecast.rooms = new LinkedList<Livecast>();
    }

    protected Live live() {
        ShadowAVDEngine.checkApp();
        return lives.get(realLivecast.nativeobj);
    }

    static void status(Live l, Livecast.LivecastStatus status) {
        l.status = status;
        Log.i(TAG, "status, room:" + l.roomId + ",status=" + status);
        StandInMcu.capturersChanged();
        if (null != l.listener) {
            l.listener.onLivecastStatus(status);
        }
    }

    static LivecastViewer.Listener viewerListener(Live l) {
        return l.listener2 instanceof LivecastViewer.Listener ? (LivecastViewer.Listener) l.listener2 : null;
    }

    static MainBroadcaster.Listener broadcasterListener(Live l) {
        return l.listener2 instanceof MainBroadcaster.Listener ? (MainBroadcaster.Listener) l.listener2 : null;
    }

    static List<Live> peers(Live l, boolean publish) {
        List<Live> found = new ArrayList<Live>();
        for (Live other : lives.values()) {
            if (other != l && other.publish == publish && other.roomId.equals(l.roomId)) {
                found.add(other);
            }
        }
        return found;
    }

    /**
     * The viewer leaves RTMP play for the MCU room; a broadcaster of the room sees the dialogue.
     */
    static void startDialogue(Live viewer) {
        viewer.dialogue = true;
        LivecastViewer.Listener cb = viewerListener(viewer);
        if (null != cb) {
            cb.onRtmpStop();
            cb.onDialogueResult(0);
        }
        status(viewer, Livecast.LivecastStatus.lc_dialogue);
        for (Live b : peers(viewer, true)) {
            if (b.status == Livecast.LivecastStatus.lc_livecast) {
                b.dialogue = true;
                status(b, Livecast.LivecastStatus.lc_dialogue);
            }
        }
    }

    /**
     * Ends l's dialogue: a viewer goes back to RTMP play; the broadcaster goes back to live once no
     * viewer is in dialogue. A broadcaster ending it sends every co-host back.
     */
    static void endDialogue(Live l) {
        if (l.publish) {
            l.dialogue = false;
            if (l.status == Livecast.LivecastStatus.lc_dialogue) {
                status(l, Livecast.LivecastStatus.lc_livecast);
            }
            for (Live v : peers(l, false)) {
                if (v.dialogue) {
                    backToRtmp(v);
                }
            }
        } else {
            backToRtmp(l);
            for (Live b : peers(l, true)) {
                boolean others = false;
                for (Live v : peers(b, false)) {
                    others |= v != l && v.dialogue;
                }
                if (b.dialogue && !others) {
                    b.dialogue = false;
                    status(b, Livecast.LivecastStatus.lc_livecast);
                }
            }
        }
    }

    private static void backToRtmp(Live v) {
        v.dialogue = false;
        status(v, Livecast.LivecastStatus.lc_livecast);
        LivecastViewer.Listener cb = viewerListener(v);
        if (null != cb) {
            cb.onRtmpPlay(v.url);
        }
    }

    static boolean cameraInUse(Live l) {
        return l.publish ? l.status != Livecast.LivecastStatus.lc_init : l.dialogue;
    }

    @Implementation
    protected static synchronized long nativeobtain(String roomId, boolean publish) {
        ShadowAVDEngine.checkApp();
        if (ShadowAVDEngine.isEmpty(roomId)) {
            return 0;
        }
        lives.put(++lastHandle, new Live(roomId, publish));
        return lastHandle;
    }

    @Implementation
    protected static void nativerelease(long nativeobj) {
        ShadowAVDEngine.checkApp();
        synchronized (ShadowLivecast.class) {
            Live l = lives.get(nativeobj);
            if (null != l && l.dialogue) {
                endDialogue(l);
            }
            lives.remove(nativeobj);
            StandInMcu.capturersChanged();
        }
    }

    @Implementation
    protected static synchronized long nativeCreateListener(Livecast.Listener listener) {
        ShadowAVDEngine.checkApp();
        listeners.put(++lastHandle, listener);
        return lastHandle;
    }

    @Implementation
    protected static synchronized void nativeFreeListener(long listener) {
        ShadowAVDEngine.checkApp();
        listeners.remove(listener);
    }

    @Implementation
    protected int nativesetListener(long listener) {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l) {
                return ErrorCode.Err_Invalid_Arg;
            }
            l.listener = listeners.get(listener);
            return 0;
        }
    }

    protected int setListener2(long listener) {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l) {
                return ErrorCode.Err_Invalid_Arg;
            }
            l.listener2 = listeners.get(listener);
            return 0;
        }
    }

    @Implementation
    protected int nativeviewersetListener2(long listener) {
        return setListener2(listener);
    }

    @Implementation
    protected int nativemainbdsetListener2(long listener) {
        return setListener2(listener);
    }

    @Implementation
    protected String nativegetRoomId() {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            return null == l ? "" : l.roomId;
        }
    }

    @Implementation
    protected boolean nativeisDialogue() {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            return null != l && l.dialogue;
        }
    }

    @Implementation
    protected Livecast.LivecastStatus nativegetLiveStatus() {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            return null == l ? Livecast.LivecastStatus.lc_init : l.status;
        }
    }

    @Implementation
    protected int nativersetOption(int type, String svalue) {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l || type < 0 || type >= Room.Option.values().length) {
                return ErrorCode.Err_Invalid_Arg;
            }
            l.options.put(type, null == svalue ? "" : svalue);
            return 0;
        }
    }

    @Implementation
    protected String nativergetOption(int type) {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            String value = null == l ? null : l.options.get(type);
            return null == value ? "" : value;
        }
    }

    @Implementation
    protected int nativerswitchCamera() {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l) {
                return ErrorCode.Err_Invalid_Arg;
            }
            if (!cameraInUse(l)) {
                return ErrorCode.Err_Wrong_Status;
            }
            l.frontCamera = !l.frontCamera;
            Log.i(TAG, "switchCamera, room:" + l.roomId + ",front=" + l.frontCamera);
            return 0;
        }
    }

    @Implementation
    protected int nativesetVideoSource(long vcapturer) {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l) {
                return ErrorCode.Err_Invalid_Arg;
            }
            l.videoSource = vcapturer;
            StandInMcu.capturersChanged();
            return 0;
        }
    }

    @Implementation
    protected int nativemuteMicrophone(boolean isMute) {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l) {
                return ErrorCode.Err_Invalid_Arg;
            }
            return 0;
        }
    }

    @Implementation
    protected int nativehangup() {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l) {
                return ErrorCode.Err_Invalid_Arg;
            }
            if (!l.dialogue) {
                return ErrorCode.Err_Wrong_Status;
            }
            endDialogue(l);
            return 0;
        }
    }

    /**
     * A live or dialogue connection goes through lc_reconnecting back to where it was.
     */
    @Implementation
    protected int nativereConnect() {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l) {
                return ErrorCode.Err_Invalid_Arg;
            }
            Livecast.LivecastStatus was = l.status;
            if (was != Livecast.LivecastStatus.lc_livecast && was != Livecast.LivecastStatus.lc_dialogue) {
                return ErrorCode.Err_Wrong_Status;
            }
            status(l, Livecast.LivecastStatus.lc_reconnecting);
            status(l, was);
            return 0;
        }
    }

    /**
     * Saves the last frame the live's render got as a JPEG.
     */
    @Implementation
    protected int nativecaptureImage(String fileName, int quality) {
        long render;
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l) {
                return ErrorCode.Err_Invalid_Arg;
            }
            if (l.status == Livecast.LivecastStatus.lc_init) {
                return ErrorCode.Err_Wrong_Status;
            }
            render = l.render;
        }
        return ShadowVideoRenderer.writeImage(render, fileName, false, quality);
    }

    // The natives below belong to one side; ShadowMainBroadcaster and ShadowLivecastViewer give
    // that side's bodies, the other side gets Err_Wrong_Status.

    @Implementation
    protected int nativepublish(String publish_url, long renderder) {
        return ErrorCode.Err_Wrong_Status;
    }

    @Implementation
    protected int nativeunpublish() {
        return ErrorCode.Err_Wrong_Status;
    }

    @Implementation
    protected int nativekickoutUser(int reason, String userId) {
        return ErrorCode.Err_Wrong_Status;
    }

    @Implementation
    protected List<VideoDevice> nativegetPublishedVideos() {
        return new ArrayList<VideoDevice>();
    }

    @Implementation
    protected int nativesetBroadcasterId(String broadcasterId) {
        return ErrorCode.Err_Wrong_Status;
    }

    @Implementation
    protected int nativewatchRoom(String playUrl, long render) {
        return ErrorCode.Err_Wrong_Status;
    }

    @Implementation
    protected int nativedialogue() {
        return ErrorCode.Err_Wrong_Status;
    }

    @Implementation
    protected int nativesetLiveMainVideo(String userId) {
        return ErrorCode.Err_Wrong_Status;
    }

    @Implementation
    protected int nativeaddLiveSubVideo(String userId, int indexId, float top_percent, float left_percent,
                                        float width_percent, float height_percent) {
        return ErrorCode.Err_Wrong_Status;
    }

    @Implementation
    protected int nativeupdateLiveSubVideo(String userId, int indexId, float top_percent, float left_percent,
                                           float width_percent, float height_percent) {
        return ErrorCode.Err_Wrong_Status;
    }

    @Implementation
    protected void nativeremoveLiveSubVideo(String userId) {
    }

    @Implementation
    protected void nativeclearLiveSubVideos() {
    }

    @Implementation
    protected int nativeautoLayoutParams(boolean autoLayout, float width, float height,
                                         float x_begin, float y_begin) {
        return ErrorCode.Err_Wrong_Status;
    }

    @Implementation
    protected int nativesetLiveVideoScaleType(int scaleType) {
        return ErrorCode.Err_Wrong_Status;
    }

    @Implementation
    protected int nativesetLiveVideoTypeaSize(int layoutType, int width, int height) {
        return ErrorCode.Err_Wrong_Status;
    }

    @Implementation
    protected int nativesetLiveVideoBackgroud(String filePath) {
        return ErrorCode.Err_Wrong_Status;
    }
}
