// Stand-in for the WebRTC helper org.webrtc.MediaCodecVideoEncoder (not available here): only the
// hardware-codec queries the AVD SDK calls, answered from android.media.MediaCodecList.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class MediaCodecVideoEncoder {

    public static boolean isH264HwSupported() {
        return hasHwEncoder("video/avc");
    }

    public static boolean isVp8HwSupported() {
        return hasHwEncoder("video/x-vnd.on2.vp8");
    }

    /**
     * Accepts any encoder the platform flags as hardware-accelerated, whereas WebRTC's class
     * matches codec names against its own prefix lists.
     */
    private static boolean hasHwEncoder(String mime) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || !info.isHardwareAccelerated()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return true;
                }
            }
        }
        return false;
    }
}
