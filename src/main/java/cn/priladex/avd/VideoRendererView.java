/*
 * renderFrame runs on the caller's thread and copies each YUV frame into one kept I420Frame, then
 * asks for a redraw. onDrawFrame runs on the GL thread, uploads the three planes as luminance
 * textures and draws one quad. The quad's extents follow the scaling type, and its texture
 * coordinates follow mirror and rotation. onSurfaceCreated must have built the program and
 * textures, and onSurfaceChanged must have given the view size, before anything is drawn. Frames
 * arriving between two draws replace each other.
 */
package cn.priladex.avd;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest I420 frame handed to its callbacks on a GLSurfaceView with OpenGL ES 2.
 * Frames arrive on the render thread and are copied; drawing happens on the GL thread.
 */
public class VideoRendererView implements GLSurfaceView.Renderer {
    private static final String TAG = "VideoRendererView";

    private static final String VERTEX_SHADER =
            "attribute vec4 in_pos;\n"
            + "attribute vec2 in_tc;\n"
            + "varying vec2 interp_tc;\n"
            + "void main() {\n"
            + "  gl_Position = in_pos;\n"
            + "  interp_tc = in_tc;\n"
            + "}\n";

    /**
     * Samples Y, U and V at the same point, centres U and V on zero by subtracting 0.5, and
     * converts to RGB with fixed coefficients.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 interp_tc;\n"
            + "uniform sampler2D y_tex;\n"
            + "uniform sampler2D u_tex;\n"
            + "uniform sampler2D v_tex;\n"
            + "void main() {\n"
            + "  float y = texture2D(y_tex, interp_tc).r;\n"
            + "  float u = texture2D(u_tex, interp_tc).r - 0.5;\n"
            + "  float v = texture2D(v_tex, interp_tc).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1);\n"
            + "}\n";

    private final GLSurfaceView surface;
    private VideoRenderer.ScalingType scalingType = VideoRenderer.ScalingType.Scale_Aspect_Fit;
    private boolean mirror = false;

    // The latest frame, copied from the render thread and read on the GL thread under frameLock.
    private final Object frameLock = new Object();
    private VideoRenderer.I420Frame frame = null;

    /**
     * Zero until onSurfaceChanged runs; onDrawFrame draws nothing while either is zero, which also
     * keeps viewAspect from dividing by zero.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int program = 0;
    private final int[] yuvTextures = new int[3];

    private final VideoRenderer.Callbacks callbacks = new VideoRenderer.Callbacks() {
        @Override
        public void setSize(int width, int height) {
            Log.d(TAG, "setSize, width:" + width + ",height=" + height);
        }

        @Override
        public void renderFrame(VideoRenderer.I420Frame source) {
            // Texture frames carry no planes to draw here.
            if (!source.yuvFrame) {
                return;
            }
            synchronized (frameLock) {
                // A new target is built only when the size changes, with strides equal to the
                // plane widths so the planes are tightly packed for upload; a 640x480 frame gets
                // strides 640, 320 and 320.
                if (frame == null || frame.width != source.width || frame.height != source.height) {
                    int[] strides = new int[] {source.width, source.width / 2, source.width / 2};
                    frame = new VideoRenderer.I420Frame(0, source.width, source.height, 0, strides, null);
                }
                frame.copyFrom(source);
            }
            // In RENDERMODE_WHEN_DIRTY nothing is drawn until a request like this one.
            surface.requestRender();
        }
    };

    /**
     * @param glView  the view to draw on
     * @param overlay places the view above other surfaces of the window when true
     */
    public VideoRendererView(GLSurfaceView glView, boolean overlay) {
        surface = glView;
        // ES 2 is needed for the shaders; keeping the context over a pause lets the program and
        // textures survive onStop and onRsume when the device allows it.
        surface.setEGLContextClientVersion(2);
        surface.setPreserveEGLContextOnPause(true);
        surface.setZOrderMediaOverlay(overlay);
        surface.setRenderer(this);
        // Set after setRenderer, which GLSurfaceView requires before a render mode can be set;
        // draws then happen only on requestRender.
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public VideoRenderer.Callbacks getRendererCallback() {
        return callbacks;
    }

    public GLSurfaceView getSurface() {
        return surface;
    }

    public void setScalingType(VideoRenderer.ScalingType scalingType) {
        this.scalingType = scalingType;
        surface.requestRender();
    }

    public VideoRenderer.ScalingType getScalingType() {
        return scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        surface.requestRender();
    }

    public boolean getMirror() {
        return mirror;
    }

    public void onStop() {
        surface.onPause();
    }

    public void onRsume() {
        surface.onResume();
    }

    /**
     * Drops the frame kept so far; the next draw clears the view to black.
     */
    public void refresh() {
        synchronized (frameLock) {
            frame = null;
        }
        surface.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Runs on the GL thread each time a new EGL context is made, so the program, sampler units
        // and textures are rebuilt here rather than in the constructor.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "y_tex"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_tex"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "v_tex"), 2);
        GLES20.glGenTextures(3, yuvTextures, 0);
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Rows are read with 1-byte alignment because plane widths need not be multiples of 4,
        // such as the 2-byte chroma rows of a 4-pixel-wide frame.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Clearing comes first so an early return still leaves a black view, which is how refresh
        // blanks it.
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        float frameAspect;
        int rotation;
        // Planes are uploaded while the lock is held, so renderFrame cannot overwrite them
        // mid-upload; only the aspect and rotation are carried out for the rest of the draw.
        synchronized (frameLock) {
            if (frame == null || viewWidth == 0 || viewHeight == 0) {
                return;
            }
            int[] widths = {frame.width, frame.width / 2, frame.width / 2};
            int[] heights = {frame.height, frame.height / 2, frame.height / 2};
            for (int i = 0; i < 3; i++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
                // glTexImage2D reads from the buffer's current position, so each plane is rewound
                // before its upload.
                frame.yuvPlanes[i].position(0);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, widths[i], heights[i], 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame.yuvPlanes[i]);
            }
            // Uses the rotated size, so a frame turned by 90 degrees is fitted by the shape it is
            // shown in.
            frameAspect = (float) frame.rotatedWidth() / frame.rotatedHeight();
            rotation = frame.rotationDegree;
        }
        // Quad half extents in clip space: Fit shows the whole frame, Full covers the view and
        // crops, Fill stretches.
        float viewAspect = (float) viewWidth / viewHeight;
        float sx = 1, sy = 1;
        if (scalingType != VideoRenderer.ScalingType.Scale_Fill) {
            // Example: a 1080x1920 view (aspect 0.5625) and a 640x480 frame (aspect 1.333). Fit
            // gives sy = 0.5625 / 1.333 ≈ 0.42, a full-width band with black above and below. Full
            // gives sx = 1.333 / 0.5625 ≈ 2.37, a quad wider than the view whose sides are cut
            // off.
            boolean wider = frameAspect > viewAspect;
            if (wider == (scalingType == VideoRenderer.ScalingType.Scale_Aspect_Fit)) {
                sy = viewAspect / frameAspect;
            } else {
                sx = frameAspect / viewAspect;
            }
        }
        // Corners top-left, bottom-left, top-right, bottom-right.
        float[] pos = {-sx, sy, -sx, -sy, sx, sy, sx, -sy};
        // Texture space for each corner before mirroring and rotation; v = 0 is the first uploaded
        // row, which therefore appears at the top.
        float[] corners = {0, 0, 0, 1, 1, 0, 1, 1};
        float[] tc = new float[8];
        for (int i = 0; i < 8; i += 2) {
            // Mirroring flips x before the rotation mapping, so it flips the picture as it appears
            // on screen.
            float x = mirror ? 1 - corners[i] : corners[i];
            float y = corners[i + 1];
            // Source point shown at (x, y) when the frame is turned clockwise by rotation.
            switch (((rotation % 360) + 360) % 360) {
                case 90: tc[i] = y; tc[i + 1] = 1 - x; break;
                case 180: tc[i] = 1 - x; tc[i + 1] = 1 - y; break;
                case 270: tc[i] = 1 - y; tc[i + 1] = x; break;
                default: tc[i] = x; tc[i + 1] = y; break;
            }
        }
        int posLocation = GLES20.glGetAttribLocation(program, "in_pos");
        int tcLocation = GLES20.glGetAttribLocation(program, "in_tc");
        GLES20.glEnableVertexAttribArray(posLocation);
        GLES20.glVertexAttribPointer(posLocation, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(pos));
        GLES20.glEnableVertexAttribArray(tcLocation);
        GLES20.glVertexAttribPointer(tcLocation, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(tc));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(posLocation);
        GLES20.glDisableVertexAttribArray(tcLocation);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile is only logged with its info log; the shader is still returned and
        // attached.
        if (compiled[0] == 0) {
            Log.e(TAG, "loadShader, compile failed:" + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Vertex arrays passed to GL must be direct buffers in native byte order, 4 bytes per
        // float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }
}
