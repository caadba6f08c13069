// Stand-in for the WebRTC helper org.webrtc.videoengine.VideoCaptureAndroid (not available here):
// it reports the android.hardware.Camera the capturer has open. The AVD stand-in opens none, so
// there is never a camera in use.
package org.webrtc.videoengine;

import android.hardware.Camera;

public class VideoCaptureAndroid {

    public static Camera getAndroidCamera() {
        return null;
    }
}
