// Stand-in for the PLDroid player's com.pili.pldroid.player.PLMediaPlayer (not available here):
// takes its options, data source and display, reports onPrepared and then rendering start
// (onInfo 3) on the main thread, and decodes nothing.
package com.pili.pldroid.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class PLMediaPlayer {
    private static final String TAG = "PLMediaPlayer";
    private static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(PLMediaPlayer mp, int width, int height);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer mp, int errorCode);
    }

    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(PLMediaPlayer mp, int percent);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnPreparedListener preparedListener;
    private OnInfoListener infoListener;
    private String dataSource;
    private boolean released = false;

    public PLMediaPlayer(AVOptions options) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    /**
     * The size, completion, error and buffering listeners are dropped, so they never fire in this
     * stub, whereas the real player calls them on those events.
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    public void setWakeMode(Context context, int mode) {
    }

    public void setDataSource(String path) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("null data source");
        }
        dataSource = path;
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    public void setVolume(float left, float right) {
    }

    public void prepareAsync() {
        if (dataSource == null || released) {
            throw new IllegalStateException("prepareAsync without a data source");
        }
        Log.i(TAG, "prepareAsync, " + dataSource);
        mainHandler.post(new Runnable() {
            public void run() {
                if (!released && preparedListener != null) {
                    preparedListener.onPrepared(PLMediaPlayer.this);
                }
            }
        });
    }

    /**
     * Posts rendering start on every call, even before prepareAsync, whereas the real player
     * reports it when the first frame is rendered.
     */
    public void start() {
        Log.i(TAG, "start, " + dataSource);
        mainHandler.post(new Runnable() {
            public void run() {
                if (!released && infoListener != null) {
                    infoListener.onInfo(PLMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            }
        });
    }

    public void stop() {
        Log.i(TAG, "stop, " + dataSource);
    }

    public void release() {
        released = true;
    }
}
