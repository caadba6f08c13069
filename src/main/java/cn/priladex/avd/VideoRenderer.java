/*
 * Bridges a native video renderer to Java consumers: each public constructor creates a native
 * wrapper around the single NativeCallBack instance, and native code calls back into its setSize
 * and renderFrame. NativeCallBack passes each call first to the view callback, when the renderer
 * was built from a GLSurfaceView, and then to the subscriber from the constructor or setCallbacks,
 * firing a one-shot first-frame callback before the first frame is handed on. I420Frame carries a
 * frame either as three YUV planes or as a texture reference. dispose frees the native handle and
 * zeroes it.
 */
package cn.priladex.avd;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * VideoRenderer is a Java wrapper around a native implementation of a video renderer.
 * Frames from native code are forwarded to the view renderer and/or the subscribed callbacks.
 */
public class VideoRenderer {
    private static final String TAG = "VideoRenderer";
    /**
     * Native handle; after dispose it is 0, and enableCapture and captureImage pass whatever value
     * it holds.
     */
    private long nativeobj; // Native VideoRendererWrapper*
    private VideoRendererView glsurfaceViewRenderer = null;
    private String videoId = null;
    /**
     * volatile because setCallbacks may run on a thread other than the render thread;
     * NativeCallBack reads it once into a local so a concurrent change to null between the check
     * and the call cannot cause a NullPointerException.
     */
    private volatile Callbacks vcb_subscirbe = null;
    /**
     * Created as a field initializer, so it already exists when either constructor hands it to
     * nativeCreateVideoRendererWrapper; final keeps the object the native side holds the same for
     * the renderer's life.
     */
    private final NativeCallBack vcb_all = new NativeCallBack();
    private Callbacks vcb_view = null;
    private FirstFrameCallback mFirstFrameCallback;

    /**
     * 视频渲染显示类型：自适应、拉伸全屏和填充。
     */
    public static enum ScalingType {
        Scale_Aspect_Fit, //自适应
        Scale_Aspect_Full,//拉伸全屏
        Scale_Fill,       //填充
    }

    /**
     * A video frame, either as YUV planes or as a texture.
     */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public final ByteBuffer[] yuvPlanes;
        public final long pts; // Time stamps associated with the frame.
        public final boolean yuvFrame;
        public Object textureObject;
        public int textureId;

        // Rotation of the frame in degrees; must be a multiple of 90.
        public int rotationDegree;

        /**
         * Construct a frame of the given dimensions with the specified planar data. If {@code yuvPlanes}
         * is null, new planes of the appropriate sizes are allocated.
         */
        public I420Frame(
                long pts, int width, int height, int rotationDegree, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.pts = pts;
            this.width = width;
            this.height = height;
            this.yuvStrides = yuvStrides;
            // When no planes are given, direct buffers are sized from the strides: Y gets
            // stride*height, U and V each stride*height/2. Example: strides {640, 320, 320} at
            // height 360 give 230400, 57600 and 57600 bytes. yuvStrides must then hold at least
            // three entries.
            if (yuvPlanes == null) {
                this.yuvPlanes = new ByteBuffer[3];
                this.yuvPlanes[0] = ByteBuffer.allocateDirect(yuvStrides[0] * height);
                this.yuvPlanes[1] = ByteBuffer.allocateDirect(yuvStrides[1] * height / 2);
                this.yuvPlanes[2] = ByteBuffer.allocateDirect(yuvStrides[2] * height / 2);
            } else {
                this.yuvPlanes = yuvPlanes;
            }
            this.yuvFrame = true;
            this.rotationDegree = rotationDegree;
            // Multiples of 90 including negative ones pass, since -90 % 90 is 0; 45 throws.
            if (rotationDegree % 90 != 0) {
                throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotationDegree);
            }
        }

        public I420Frame(long pts, int width, int height, int rotationDegree, Object textureObject, int textureId) {
            this.pts = pts;
            this.width = width;
            this.height = height;
            yuvStrides = null;
            yuvPlanes = null;
            this.textureObject = textureObject;
            this.textureId = textureId;
            yuvFrame = false;
            this.rotationDegree = rotationDegree;
            if (rotationDegree % 90 != 0) {
                throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotationDegree);
            }
        }

        public int rotatedWidth() {
            // A rotation of 90 or 270 swaps the axes: a 640x360 frame at 90 degrees reports 360
            // wide and 640 high.
            return (rotationDegree % 180 == 0) ? width : height;
        }

        public int rotatedHeight() {
            return (rotationDegree % 180 == 0) ? height : width;
        }

        public I420Frame copyFrom(I420Frame source) {
            // Both YUV: dimensions must match exactly. Both texture: only the texture reference,
            // id and rotation are taken, no pixels are copied. A YUV frame paired with a texture
            // frame throws.
            if (source.yuvFrame && yuvFrame) {
                if (width != source.width || height != source.height) {
                    throw new RuntimeException("Mismatched dimensions!  Source: " + source.toString()
                            + ", destination: " + toString());
                }
                // Pixels are copied only when this frame's Y plane is a direct buffer; with heap
                // planes the source rotation is still taken but the pixel data stays as it was.
                if (yuvPlanes[0].isDirect()) {
                    // Warning: don't switch the order of the parameters in this call.  Since the
                    // dimensions are applied to the source frame, they must be scaled with respect to the
                    // source frame, so they are the last parameters.
                    nativeCopyPlane(source.yuvPlanes[0], width, height, source.yuvStrides[0], yuvPlanes[0],
                            yuvStrides[0]);
                    // Chroma planes use half width and height with integer division, so a 641x361
                    // frame copies 320x180 chroma samples.
                    nativeCopyPlane(source.yuvPlanes[1], width / 2, height / 2, source.yuvStrides[1],
                            yuvPlanes[1], yuvStrides[1]);
                    nativeCopyPlane(source.yuvPlanes[2], width / 2, height / 2, source.yuvStrides[2],
                            yuvPlanes[2], yuvStrides[2]);
                }
                rotationDegree = source.rotationDegree;
            } else {
                if (source.yuvFrame || yuvFrame) {
                    throw new RuntimeException("Mismatched frame types!  Source: " + source.toString()
                            + ", destination: " + toString());
                }
                textureObject = source.textureObject;
                textureId = source.textureId;
                rotationDegree = source.rotationDegree;
            }
            return this;
        }

        /**
         * 获取视频帧数据并拷贝到outData中
         *
         * @param outData 输出缓冲区，长度不能小于 {@link #dataLength()}
         * @return true 说明正常获取视频帧，否则返回false
         */
        public boolean copyToArray(byte[] outData, int colorFormat) {
            // A too-small array throws instead of returning false; false comes only from the
            // native conversion.
            if (outData.length < dataLength()) {
                throw new RuntimeException("copyToArray, outData invalid. outData:"
                        + outData.length + ", self: " + toString());
            }
            return nativeCopyPlane2Array(yuvPlanes, width, height, yuvStrides, outData, colorFormat);
        }

        /**
         * 用一帧 I420 数据填充本帧的 YUV 平面
         *
         * @param data           连续存放的 Y、U、V 数据
         * @param rotationDegree 旋转角度
         * @return 本帧
         */
        public I420Frame copyFrom(byte[] data, int rotationDegree) {
            // The minimum is the tightly packed I420 size: 640x360 needs 640*360*3/2 = 345600
            // bytes. This check runs before the texture check, so a short array on a texture frame
            // reports the size error.
            if (data.length < width * height * 3 / 2) {
                throw new RuntimeException("Wrong arrays size: " + data.length);
            }
            if (!yuvFrame) {
                throw new RuntimeException("Can not feed yuv data to texture frame");
            }
            // Slices assume no row padding: for 640x360, Y is bytes 0 to 230400, U starts at
            // 230400 and V at 288000, each 57600 bytes long.
            int planeSize = width * height;
            ByteBuffer[] planes = new ByteBuffer[3];
            planes[0] = ByteBuffer.wrap(data, 0, planeSize);
            planes[1] = ByteBuffer.wrap(data, planeSize, planeSize / 4);
            planes[2] = ByteBuffer.wrap(data, planeSize + planeSize / 4, planeSize / 4);
            for (int i = 0; i < 3; i++) {
                // Each plane is rewound before put so data lands at its start, then rewound again
                // with its limit opened to full capacity so later readers see the whole plane; put
                // throws BufferOverflowException if a plane is smaller than its slice.
                yuvPlanes[i].position(0);
                yuvPlanes[i].put(planes[i]);
                yuvPlanes[i].position(0);
                yuvPlanes[i].limit(yuvPlanes[i].capacity());
            }
            this.rotationDegree = rotationDegree;
            return this;
        }

        /**
         * 视频帧大小
         */
        public int dataLength() {
            // Uses strides rather than width, so row padding counts: strides {640, 320, 320} at
            // height 360 give 230400 + 57600 + 57600 = 345600; each product is formed before
            // dividing by 2.
            return yuvStrides[0] * height + yuvStrides[1] * height / 2 + yuvStrides[2] * height / 2;
        }

        @Override
        public String toString() {
            return width + "x" + height + ":" + (yuvFrame ? yuvStrides[0] + ":" + yuvStrides[1] + ":" + yuvStrides[2]
                    : "texture " + textureId);
        }
    }

    /**
     * 视频渲染回调，在render的线程中被调用。
     */
    public interface Callbacks {
        /**
         * 视频渲染参数有变化时，会调用此接口：此接口是在render的线程回调的。
         *
         * @param width    设置的渲染视频的宽度
         * @param height   设置的渲染视频的高度
         */
        public void setSize(int width, int height);

        /**
         * 获取SDK返回的一帧视频帧数据。本接口是在render的线程回调的，所以如果在绘制时耗时太长，会影响下一帧的渲染。
         */
        public void renderFrame(VideoRenderer.I420Frame frame);
    }

    public static interface FirstFrameCallback {
        /**
         * 第一帧视频数据到达时回调。回调完成后，callback 会自动清除。
         */
        public void onFirstFrameArrived(VideoRenderer rdr);
    }

    class NativeCallBack implements Callbacks {
        //C++创建
        @Override
        public void setSize(int width, int height) {
            Log.d(TAG, "Render setSize, width:" + width + ",height=" + height);
            if (VideoRenderer.this.vcb_view != null)
                VideoRenderer.this.vcb_view.setSize(width, height);
            Callbacks subscribe = VideoRenderer.this.vcb_subscirbe;
            if (subscribe != null)
                subscribe.setSize(width, height);
        }

        //C++创建
        @Override
        public void renderFrame(I420Frame frame) {
            // The first-frame callback runs before any consumer sees the frame, and the view
            // callback is always served before the subscriber.
            if (VideoRenderer.this.mFirstFrameCallback != null)
                VideoRenderer.this.onFirstFrameArrived();
            if (VideoRenderer.this.vcb_view != null)
                VideoRenderer.this.vcb_view.renderFrame(frame);
            Callbacks subscribe = VideoRenderer.this.vcb_subscirbe;
            if (subscribe != null)
                subscribe.renderFrame(frame);
        }
    }

    /**
     * 创建一个VideoRenderer，前面已初始化。
     *
     * @param ir rtc::VideoRendererInterface*
     */
    private VideoRenderer(long ir) {
        nativeobj = ir;
        vcb_view = null;
    }

    private static VideoRenderer createGui(int width, int height) {
        long ir = nativeCreateGuiVideoRenderer(width, height);
        // A zero native handle means creation failed, so null is returned instead of a renderer.
        return ir == 0 ? null : new VideoRenderer(ir);
    }

    /**
     * Frees the underlying native renderer. After calling this function, the object must no longer be used.
     */
    public void dispose() {
        Log.d(TAG, "VideoRenderer, dispose:" + this);
        glsurfaceViewRenderer = null;
        if (this.vcb_view == null) {
            freeWrappedVideoRenderer(nativeobj);
        } else {
            freeWrappedVideoRenderer(nativeobj);
        }
        // Zeroing marks the renderer disposed; enableCapture and captureImage would pass 0 to
        // native code after this.
        nativeobj = 0;
    }

    protected long nativeRender() {
        return nativeobj;
    }

    /**
     * @param glView 用于显示视频的 GLSurfaceView
     */
    public VideoRenderer(GLSurfaceView glView) {
        Log.d(TAG, "VideoRenderer, glView:" + glView + ",self=" + this);
        glsurfaceViewRenderer = new VideoRendererView(glView, false);
        glsurfaceViewRenderer.setScalingType(ScalingType.Scale_Aspect_Full);
        this.vcb_view = glsurfaceViewRenderer.getRendererCallback();
        // A missing view callback is only logged; the native wrapper is still created, and frames
        // then reach only a subscriber added through setCallbacks.
        if (this.vcb_view == null)
            Log.e(TAG, "VideoRenderer, vcb_view is null. renderView=" + this.glsurfaceViewRenderer);

        nativeobj = nativeCreateVideoRendererWrapper(vcb_all);
    }

    public VideoRenderer(Callbacks cb) {
        Log.d(TAG, "VideoRenderer, cb:" + cb + ",self=" + this);
        this.vcb_subscirbe = cb;
        if (this.vcb_subscirbe == null)
            Log.e(TAG, "VideoRenderer, vcb_subscirbe is null.");
        nativeobj = nativeCreateVideoRendererWrapper(vcb_all);
    }

    public GLSurfaceView getView() {
        return glsurfaceViewRenderer == null ? null : glsurfaceViewRenderer.getSurface();
    }

    public void setScalingType(ScalingType scalingType) {
        if (null != glsurfaceViewRenderer)
            this.glsurfaceViewRenderer.setScalingType(scalingType);
    }

    public ScalingType getScalingType() {
        // Without a view this returns Scale_Aspect_Fit, which differs from the Scale_Aspect_Full a
        // view starts with.
        return glsurfaceViewRenderer == null ? ScalingType.Scale_Aspect_Fit : this.glsurfaceViewRenderer
                .getScalingType();
    }

    public void stop() {
        // stop, resume, fillBlack and setMirror do nothing when the renderer was built from
        // Callbacks rather than a GLSurfaceView.
        if (null != glsurfaceViewRenderer)
            glsurfaceViewRenderer.onStop();
    }

    public void resume() {
        if (null != glsurfaceViewRenderer)
            glsurfaceViewRenderer.onRsume();
    }

    public void fillBlack() {
        if (null != glsurfaceViewRenderer) {
            glsurfaceViewRenderer.refresh();
        }
    }

    public int enableCapture(boolean enable) {
        return nativeenableCapture(this.nativeobj, enable);
    }

    public int captureImage(String strFileName, int type) {
        return nativecaptureImage(this.nativeobj, strFileName, type);
    }

    public void setMirror(boolean mirror) {
        if (null != glsurfaceViewRenderer)
            glsurfaceViewRenderer.setMirror(mirror);
    }

    public boolean getMirror() {
        return glsurfaceViewRenderer == null ? false : glsurfaceViewRenderer.getMirror();
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }

    public Callbacks getCallbacks() {
        return this.vcb_subscirbe;
    }

    public void setCallbacks(Callbacks cb) {
        // Null stops delivery to the subscriber; the volatile field makes the change visible to
        // the render thread at its next call.
        this.vcb_subscirbe = cb;
    }

    /**
     * 设置第一帧回调
     *
     * @param callback 第一帧到达时通知的回调
     */
    public void setFirstFrameCallback(FirstFrameCallback callback) {
        mFirstFrameCallback = callback;
    }

    private void onFirstFrameArrived() {
        Log.v(TAG, "onFirstFrameArrived, videoId:" + this.videoId);
        FirstFrameCallback callback = mFirstFrameCallback;
        if (null != callback)
            callback.onFirstFrameArrived(this);
        // Cleared after the call so later frames skip it; setting a callback again makes it fire
        // on the next frame.
        mFirstFrameCallback = null;
    }

    /**
     * Copies the YUV planes of a frame into a byte array.
     *
     * @param planes  the Y, U and V planes
     * @param w       image's width
     * @param h       image's height
     * @param strides strides of the planes
     * @param outData output array
     * @return true if the copy succeeded
     */
    private static native boolean nativeCopyPlane2Array(
            ByteBuffer[] planes, int w, int h, int[] strides, byte[] outData, int format);

    private static native long nativeCreateGuiVideoRenderer(int width, int height);

    protected static native void nativeClearCopyPlane2Buff();

    private static native void nativeCopyPlane(ByteBuffer src_plane, int width, int height,
                                               int src_stride, ByteBuffer dst_plane, int dst_stride);

    protected static native int nativeenableCapture(long wrapper, boolean bSetEnable);

    protected static native int nativecaptureImage(long wrapper, String strFileName, int type);

    private static native long nativeCreateVideoRendererWrapper(Callbacks cb);

    private static native void freeGuiVideoRenderer(long nativeVideoRenderer);

    private static native void freeWrappedVideoRenderer(long nativeVideoRenderer);
}
