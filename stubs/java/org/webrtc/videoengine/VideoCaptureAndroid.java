// Stand-in for the WebRTC helper org.webrtc.videoengine.VideoCaptureAndroid (not available here):
// it only reports the android.hardware.Camera in use, set by whoever opened it, or null.
package org.webrtc.videoengine;

import android.hardware.Camera;

public class VideoCaptureAndroid {
    private static volatile Camera camera = null;

    public static Camera getAndroidCamera() {
        return camera;
    }

    public static void setAndroidCamera(Camera inUse) {
        camera = inUse;
    }
}
