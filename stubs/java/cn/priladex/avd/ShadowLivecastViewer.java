// Stand-in for the AVD native library's viewing side (the Livecast natives a LivecastViewer
// reaches): watching by RTMP play URL and the dialogue (co-host) with the room's broadcaster, on
// the live handles ShadowLivecast keeps.
package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LivecastViewer.class)
public class ShadowLivecastViewer extends ShadowLivecast {

    @Override
    @Implementation
    protected int nativesetBroadcasterId(String broadcasterId) {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l || ShadowAVDEngine.isEmpty(broadcasterId)) {
                return ErrorCode.Err_Invalid_Arg;
            }
            return 0;
        }
    }

    /**
     * LivecastViewer passes the RTMP play URL; watching reports lc_livecast and onRtmpPlay.
     */
    @Override
    @Implementation
    protected int nativewatchRoom(String playUrl, long render) {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l) {
                return ErrorCode.Err_Invalid_Arg;
            }
            if (!ShadowAVDEngine.isEngineWorking()) {
                return ErrorCode.Err_Not_Initialized;
            }
            if (ShadowAVDEngine.isEmpty(playUrl)) {
                return ErrorCode.Err_Invalid_Arg;
            }
            if (l.status != Livecast.LivecastStatus.lc_init) {
                return ErrorCode.Err_Wrong_Status;
            }
            l.url = playUrl;
            l.render = render;
            status(l, Livecast.LivecastStatus.lc_livecast);
            LivecastViewer.Listener cb = viewerListener(l);
            if (null != cb) {
                cb.onRtmpPlay(l.url);
            }
            return 0;
        }
    }

    @Override
    @Implementation
    protected int nativedialogue() {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l) {
                return ErrorCode.Err_Invalid_Arg;
            }
            if (!ShadowAVDEngine.isEngineWorking()) {
                return ErrorCode.Err_Not_Initialized;
            }
            if (l.status != Livecast.LivecastStatus.lc_livecast || l.dialogue) {
                return ErrorCode.Err_Wrong_Status;
            }
            startDialogue(l);
            return 0;
        }
    }
}
