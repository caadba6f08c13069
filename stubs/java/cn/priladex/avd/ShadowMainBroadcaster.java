// Stand-in for the AVD native library's broadcasting side (the Livecast natives a MainBroadcaster
// reaches): publishing to the push URL, co-host kick-out, published videos and the mixed layout,
// on the live handles ShadowLivecast keeps.
package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(MainBroadcaster.class)
public class ShadowMainBroadcaster extends ShadowLivecast {

    /**
     * Connects and reports the publish result and lc_livecast; a URL that is not rtmp:// fails
     * after connecting and the live goes back to lc_init.
     */
    @Override
    @Implementation
    protected int nativepublish(String publish_url, long renderder) {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l) {
                return ErrorCode.Err_Invalid_Arg;
            }
            if (!ShadowAVDEngine.isEngineWorking()) {
                return ErrorCode.Err_Not_Initialized;
            }
            if (ShadowAVDEngine.isEmpty(publish_url)) {
                return ErrorCode.Err_Invalid_Arg;
            }
            if (l.status != Livecast.LivecastStatus.lc_init) {
                return ErrorCode.Err_Duplicate_Publish;
            }
            l.url = publish_url;
            l.render = renderder;
            status(l, Livecast.LivecastStatus.lc_connecting);
            boolean ok = publish_url.startsWith("rtmp://");
            MainBroadcaster.Listener cb = broadcasterListener(l);
            if (null != cb) {
                cb.onPublishResult(ok ? 0 : ErrorCode.Err_Invalid_Arg);
            }
            status(l, ok ? Livecast.LivecastStatus.lc_livecast : Livecast.LivecastStatus.lc_init);
            return 0;
        }
    }

    @Override
    @Implementation
    protected int nativeunpublish() {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l) {
                return ErrorCode.Err_Invalid_Arg;
            }
            if (l.status == Livecast.LivecastStatus.lc_init) {
                return ErrorCode.Err_Wrong_Status;
            }
            if (l.dialogue) {
                endDialogue(l);
            }
            l.url = "";
            status(l, Livecast.LivecastStatus.lc_init);
            return 0;
        }
    }

    /**
     * Sends the co-host with that user id back to RTMP play.
     */
    @Override
    @Implementation
    protected int nativekickoutUser(int reason, String userId) {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l) {
                return ErrorCode.Err_Invalid_Arg;
            }
            User self = ShadowAVDEngine.getSelfUser();
            for (Live v : peers(l, false)) {
                if (v.dialogue && null != self && self.getUserId().equals(userId)) {
                    endDialogue(v);
                    return 0;
                }
            }
            return ErrorCode.Err_Not_Found;
        }
    }

    /**
     * The broadcaster's camera while publishing, then each co-host's.
     */
    @Override
    @Implementation
    protected List<VideoDevice> nativegetPublishedVideos() {
        List<VideoDevice> videos = new ArrayList<VideoDevice>();
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l || l.status == Livecast.LivecastStatus.lc_init) {
                return videos;
            }
            videos.add(camera(l));
            for (Live v : peers(l, false)) {
                if (v.dialogue) {
                    videos.add(camera(v));
                }
            }
        }
        return videos;
    }

    private static VideoDevice camera(Live l) {
        User self = ShadowAVDEngine.getSelfUser();
        String side = l.frontCamera ? "front" : "back";
        return new VideoDevice((null == self ? "" : self.getUserId()) + "_" + side, side + " camera", 0, side,
                Device.DeviceStatus.published, 0, 0);
    }

    @Override
    @Implementation
    protected int nativesetLiveMainVideo(String userId) {
        return checked(null != userId);
    }

    /** Err_Invalid_Arg when this broadcaster has no live or its arguments are not valid, else 0. */
    private int checked(boolean argsValid) {
        synchronized (ShadowLivecast.class) {
            return null == live() || !argsValid ? ErrorCode.Err_Invalid_Arg : 0;
        }
    }

    private static boolean percent(float... values) {
        for (float v : values) {
            if (v < 0 || v > 1) {
                return false;
            }
        }
        return true;
    }

    @Override
    @Implementation
    protected int nativeaddLiveSubVideo(String userId, int indexId, float top_percent, float left_percent,
                                        float width_percent, float height_percent) {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l || ShadowAVDEngine.isEmpty(userId)
                    || !percent(top_percent, left_percent, width_percent, height_percent)) {
                return ErrorCode.Err_Invalid_Arg;
            }
            l.subVideos.put(userId, new float[] {indexId, top_percent, left_percent, width_percent, height_percent});
            return 0;
        }
    }

    @Override
    @Implementation
    protected int nativeupdateLiveSubVideo(String userId, int indexId, float top_percent, float left_percent,
                                           float width_percent, float height_percent) {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null == l || !l.subVideos.containsKey(userId)) {
                return ErrorCode.Err_Not_Found;
            }
            if (!percent(top_percent, left_percent, width_percent, height_percent)) {
                return ErrorCode.Err_Invalid_Arg;
            }
            l.subVideos.put(userId, new float[] {indexId, top_percent, left_percent, width_percent, height_percent});
            return 0;
        }
    }

    @Override
    @Implementation
    protected void nativeremoveLiveSubVideo(String userId) {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null != l) {
                l.subVideos.remove(userId);
            }
        }
    }

    @Override
    @Implementation
    protected void nativeclearLiveSubVideos() {
        synchronized (ShadowLivecast.class) {
            Live l = live();
            if (null != l) {
                l.subVideos.clear();
            }
        }
    }

    @Override
    @Implementation
    protected int nativeautoLayoutParams(boolean autoLayout, float width, float height,
                                         float x_begin, float y_begin) {
        return checked(percent(width, height, x_begin, y_begin));
    }

    @Override
    @Implementation
    protected int nativesetLiveVideoScaleType(int scaleType) {
        return checked(scaleType >= 0 && scaleType < VideoRenderer.ScalingType.values().length);
    }

    /**
     * MainBroadcaster passes the layout type first, then the mixed picture's width and height.
     */
    @Override
    @Implementation
    protected int nativesetLiveVideoTypeaSize(int layoutType, int width, int height) {
        return checked(layoutType >= 0 && layoutType < MainBroadcaster.MixerVideoLayoutType.values().length
                && width > 0 && height > 0);
    }

    @Override
    @Implementation
    protected int nativesetLiveVideoBackgroud(String filePath) {
        int error = checked(null != filePath);
        if (0 == error && !filePath.isEmpty() && !new File(filePath).isFile()) {
            return ErrorCode.Err_Not_Found;
        }
        return error;
    }
}
