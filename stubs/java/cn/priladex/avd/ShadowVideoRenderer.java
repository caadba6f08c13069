// Stand-in for the AVD native library's video renderer part (the natives of VideoRenderer): a
// Robolectric shadow keeping renderer wrappers per app process, handing frames to their Java
// callbacks, and copying YUV planes for real.
package cn.priladex.avd;

import android.graphics.Bitmap;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

@Implements(VideoRenderer.class)
public class ShadowVideoRenderer {
    private static final String TAG = "ShadowVideoRenderer";

    private static class Wrapper {
        VideoRenderer.Callbacks callbacks;
        boolean capture = false;
        VideoRenderer.I420Frame last = null;
    }

    private static long lastHandle = 0;
    private static final Map<Long, Wrapper> wrappers = new HashMap<Long, Wrapper>();

    @Resetter
    public static synchronized void reset() {
        wrappers.clear();
    }

    private static synchronized Wrapper wrapper(long handle) {
        ShadowAVDEngine.checkApp();
        return wrappers.get(handle);
    }

    /**
     * The renderer wrapper's callbacks as the engine's render thread calls them, or null for an
     * unknown wrapper. Each frame is also kept for captureImage.
     */
    public static VideoRenderer.Callbacks callbacks(long handle) {
        final Wrapper w = wrapper(handle);
        if (null == w) {
            return null;
        }
        return new VideoRenderer.Callbacks() {
            @Override
            public void setSize(int width, int height) {
                if (null != w.callbacks) {
                    w.callbacks.setSize(width, height);
                }
            }

            @Override
            public void renderFrame(VideoRenderer.I420Frame frame) {
                if (frame.yuvFrame) {
                    synchronized (w) {
                        if (null == w.last || w.last.width != frame.width || w.last.height != frame.height) {
                            int[] strides = new int[] {frame.width, frame.width / 2, frame.width / 2};
                            w.last = new VideoRenderer.I420Frame(frame.pts, frame.width, frame.height, 0, strides, null);
                        }
                        w.last.copyFrom(frame);
                    }
                }
                if (null != w.callbacks) {
                    w.callbacks.renderFrame(frame);
                }
            }
        };
    }

    /**
     * Writes the last frame the wrapper got as an image (PNG, or JPEG at quality). Used by
     * VideoRenderer and Livecast captureImage.
     */
    static int writeImage(long handle, String fileName, boolean png, int quality) {
        Wrapper w = wrapper(handle);
        if (null == w) {
            return ErrorCode.Err_Invalid_Arg;
        }
        File file = new File(fileName);
        File folder = file.getAbsoluteFile().getParentFile();
        if (null == folder || !folder.isDirectory()) {
            return ErrorCode.Err_Not_Found;
        }
        Bitmap bitmap;
        synchronized (w) {
            if (null == w.last) {
                return ErrorCode.Err_Not_Available;
            }
            bitmap = toBitmap(w.last);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "writeImage, failed:" + e);
            return ErrorCode.Err_ImageConvert_Failed;
        }
        return 0;
    }

    private static Bitmap toBitmap(VideoRenderer.I420Frame f) {
        int[] argb = new int[f.width * f.height];
        for (int r = 0; r < f.height; r++) {
            for (int c = 0; c < f.width; c++) {
                int y = f.yuvPlanes[0].get(r * f.yuvStrides[0] + c) & 0xff;
                int u = (f.yuvPlanes[1].get(r / 2 * f.yuvStrides[1] + c / 2) & 0xff) - 128;
                int v = (f.yuvPlanes[2].get(r / 2 * f.yuvStrides[2] + c / 2) & 0xff) - 128;
                argb[r * f.width + c] = 0xff000000 | clamp(y + 1.403f * v) << 16
                        | clamp(y - 0.344f * u - 0.714f * v) << 8 | clamp(y + 1.77f * u);
            }
        }
        return Bitmap.createBitmap(argb, f.width, f.height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static synchronized long add(VideoRenderer.Callbacks cb) {
        ShadowAVDEngine.checkApp();
        Wrapper w = new Wrapper();
        w.callbacks = cb;
        wrappers.put(++lastHandle, w);
        return lastHandle;
    }

    @Implementation
    protected static long nativeCreateVideoRendererWrapper(VideoRenderer.Callbacks cb) {
        return add(cb);
    }

    @Implementation
    protected static synchronized void freeWrappedVideoRenderer(long nativeVideoRenderer) {
        wrappers.remove(nativeVideoRenderer);
    }

    /**
     * Copies a width x height plane row by row between buffers of the given strides, both read
     * from their start as native code reads a direct buffer.
     */
    @Implementation
    protected static void nativeCopyPlane(ByteBuffer src_plane, int width, int height,
                                          int src_stride, ByteBuffer dst_plane, int dst_stride) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width > src_stride || width > dst_stride
                || src_plane.capacity() < (height - 1) * src_stride + width
                || dst_plane.capacity() < (height - 1) * dst_stride + width) {
            throw new IllegalArgumentException("nativeCopyPlane, plane does not fit: " + width + "x" + height
                    + ", strides " + src_stride + "/" + dst_stride);
        }
        ByteBuffer src = src_plane.duplicate();
        ByteBuffer dst = dst_plane.duplicate();
        src.clear();
        dst.clear();
        byte[] row = new byte[width];
        for (int r = 0; r < height; r++) {
            src.position(r * src_stride);
            src.get(row);
            dst.position(r * dst_stride);
            dst.put(row);
        }
    }

    /**
     * Packs the planes into outData without stride padding, in the FakeVideoCapturer.FourccType
     * order given by format: I420 (Y, U, V), YV12 (Y, V, U), NV21 (Y, VU interleaved) or NV12
     * (Y, UV interleaved). False for another format or a short array.
     */
    @Implementation
    protected static boolean nativeCopyPlane2Array(
            ByteBuffer[] planes, int w, int h, int[] strides, byte[] outData, int format) {
        FakeVideoCapturer.FourccType[] types = FakeVideoCapturer.FourccType.values();
        if (null == planes || null == strides || null == outData || format < 0 || format > FakeVideoCapturer.FourccType.ft_NV12.ordinal()) {
            return false;
        }
        FakeVideoCapturer.FourccType type = types[format];
        int cw = w / 2;
        int ch = h / 2;
        int ySize = w * h;
        int cSize = cw * ch;
        if (outData.length < ySize + 2 * cSize) {
            return false;
        }
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                outData[r * w + c] = planes[0].get(r * strides[0] + c);
            }
        }
        for (int r = 0; r < ch; r++) {
            for (int c = 0; c < cw; c++) {
                byte u = planes[1].get(r * strides[1] + c);
                byte v = planes[2].get(r * strides[2] + c);
                int i = r * cw + c;
                switch (type) {
                    case ft_I420:
                        outData[ySize + i] = u;
                        outData[ySize + cSize + i] = v;
                        break;
                    case ft_YV12:
                        outData[ySize + i] = v;
                        outData[ySize + cSize + i] = u;
                        break;
                    case ft_NV21:
                        outData[ySize + 2 * i] = v;
                        outData[ySize + 2 * i + 1] = u;
                        break;
                    default:
                        outData[ySize + 2 * i] = u;
                        outData[ySize + 2 * i + 1] = v;
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Planes are packed straight into the caller's array, so no copy buffer is kept to clear.
     */
    @Implementation
    protected static void nativeClearCopyPlane2Buff() {
    }

    @Implementation
    protected static int nativeenableCapture(long wrapper, boolean bSetEnable) {
        Wrapper w = wrapper(wrapper);
        if (null == w) {
            return ErrorCode.Err_Invalid_Arg;
        }
        synchronized (w) {
            w.capture = bSetEnable;
        }
        return 0;
    }

    /**
     * type 1 writes a PNG, any other a JPEG. Capture must be enabled and a frame rendered.
     */
    @Implementation
    protected static int nativecaptureImage(long wrapper, String strFileName, int type) {
        Wrapper w = wrapper(wrapper);
        if (null == w) {
            return ErrorCode.Err_Invalid_Arg;
        }
        synchronized (w) {
            if (!w.capture) {
                return ErrorCode.Err_Wrong_Status;
            }
        }
        return writeImage(wrapper, strFileName, 1 == type, 90);
    }
}
