/*
 * Plays a room's stream with PLMediaPlayer on a supplied SurfaceView. obtain returns the room
 * already registered under the id, or creates one and adds it to the shared rooms list.
 * setSurfaceView hooks surface callbacks so that prepare builds or reattaches the player when the
 * surface appears and release tears it down when it goes away; RtmpDialSwitch drives the same two
 * methods from viewer events. The player, its options and the last surface size are instance state
 * shared with the player listeners, and both views must be set before prepare or info events,
 * which use them unchecked.
 */
package cn.priladex.live.utils;

import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.Livecast;
import cn.priladex.avd.LivecastViewer;
import cn.priladex.avd.VideoRenderer;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;

import java.io.IOException;

public class LivecastPLViewer extends LivecastViewer {
	private static final String TAG = LivecastPLViewer.class.getSimpleName();
	/**
	 * The cast assumes that any room already registered under this id is a LivecastPLViewer; a
	 * room of another Livecast subclass throws ClassCastException here. null is returned only when
	 * construction throws.
	 */
	public static LivecastPLViewer obtain(String roomId){
		Log.d(TAG, "obtain, roomId:"+roomId);
		Livecast room = Livecast.obtain(roomId);
		if(room==null){
			try {
				room = new LivecastPLViewer(roomId);
			} catch (Exception exp) {
				Log.e(TAG, "obtain,exception:" + exp.toString());
				return null;
			}
			// Additions lock on the inherited rooms list.
			synchronized (rooms) {
				rooms.add(room);
			}
			Log.v(TAG, "obtain, created");
		}
		return (LivecastPLViewer)room;
	}	

	private PLMediaPlayer mMediaPlayer;
	private AVOptions mAVOptions;
	private SurfaceView mSurfaceView;
	private View mLoadingView;
	private LivecastPLViewer(String roomId) {
		super(roomId);
	}

	@Override
	public int watchRoom(String playUrl, VideoRenderer render) {
		return super.watchRoom(playUrl, render);
	}

	/**
	 * Updated only by surfaceChanged. While either value is 0, onVideoSizeChanged skips resizing.
	 */
	private int mSurfaceWidth = 0;
	private int mSurfaceHeight = 0;
	public void setSurfaceView(SurfaceView mSurfaceView){
        this.mSurfaceView = mSurfaceView;
        this.mSurfaceView.getHolder().addCallback(mCallback);
	}

	public void setLoadingView(View mLoadingView){
        this.mLoadingView = mLoadingView;
	}

	/**
	 * Sets the engine's default camera capability to 176x320 at up to 20 fps before delegating, so
	 * the option is in place when the superclass starts the dialogue.
	 */
	@Override
	public int dialogue() {
		AVDEngine.instance().setOption(AVDEngine.Option.eo_camera_capability_default,"{\"width\":176,\"height\":320,\"maxFPS\":20}");
		
		return super.dialogue();
	}

	/**
	 * Reattaches or rebuilds the player through prepare, then blocks the calling thread for 700 ms
	 * before delegating. If interrupted, the stack trace is printed and the hangup still proceeds.
	 */
	@Override
	public int hangup() {
		prepare();
		try {
			Thread.sleep(700);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return super.hangup();
	}
	
	/**
	 * Routes viewer RTMP events to the player, with onRtmpPlay calling prepare and onRtmpStop
	 * calling release. Dialogue results are ignored.
	 */
	public static class RtmpDialSwitch implements LivecastViewer.Listener {
		LivecastPLViewer mViewer;
		public RtmpDialSwitch(LivecastPLViewer viewer) {
			mViewer = viewer;
		}

		@Override
		public void onDialogueResult(int result){
			
		}
		@Override
		public void onRtmpPlay(String url) {
			mViewer.prepare();
		}
		@Override
		public void onRtmpStop() {
			mViewer.release();
		}
	}
	
	private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            prepare();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "surfaceChanged, width = " + width + ",height = " + height);
            mSurfaceWidth = width;
            mSurfaceHeight = height;
        }

        // release nulls mMediaPlayer first, so the releaseWithoutStop that follows finds no player
        // and only logs.
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        	release();
            releaseWithoutStop();
        }
    };

    /**
     * If a player exists, only the display is reattached, which covers a surface recreated after
     * releaseWithoutStop. Otherwise a new player is built for mPlayUrl. On any of the three caught
     * exceptions, release stops and frees a player that was already assigned and leaves the field
     * null, so the next call starts over.
     */
    private void prepare() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(mSurfaceView.getHolder());
        } else {
            try {
                // Create an AVOptions object
                mAVOptions = new AVOptions();
                // The timeouts and the live flags apply only to URLs accepted by isLiveStreaming.
                // The mediacodec option below is set for every URL.
                if (isLiveStreaming(mPlayUrl)) {
                    // the unit of timeout is ms
                    mAVOptions.setInteger("timeout", 10 * 1000);
                    // the unit of get frame timeout is ms
                    mAVOptions.setInteger("get-av-frame-timeout", 50 * 1000);
                    mAVOptions.setInteger("live-streaming", 1);
                    mAVOptions.setInteger("start-on-prepared", 1);
                }

                mAVOptions.setInteger("mediacodec", 1);

                Log.w(TAG, "prepare, set AVOptions,create PLMediaPlayer");
                mMediaPlayer = new PLMediaPlayer(mAVOptions);
                mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
                mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
                mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
                mMediaPlayer.setOnErrorListener(mOnErrorListener);
                mMediaPlayer.setOnInfoListener(mOnInfoListener);
                mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
                mMediaPlayer.setWakeMode(AVDEngine.instance().getContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mMediaPlayer.setDataSource(mPlayUrl);
                mMediaPlayer.setDisplay(mSurfaceView.getHolder());
                // prepareAsync returns at once; playback begins in mOnPreparedListener when
                // preparation finishes.
                mMediaPlayer.prepareAsync();

                mMediaPlayer.setVolume(1.0f,1.0f);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                release();
            } catch (IOException e) {
                e.printStackTrace();
                release();
            }
        }
    }

	/**
	 * Detaches the display but keeps the player, so a later prepare can attach it to a new
	 * surface.
	 */
	public void releaseWithoutStop() {
		Log.w(TAG, "releaseWithoutStop,");
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
		}
	}

	/**
	 * Stops and frees the player, then nulls the field so that prepare builds a fresh one. Further
	 * calls do nothing once the field is null.
	 */
	public void release() {
		Log.w(TAG, "release,");
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	 private PLMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new PLMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(PLMediaPlayer mp, int width, int height) {
            Log.i(TAG, "onVideoSizeChanged, width = " + width + ",height = " + height);
            // Zero sizes are skipped to avoid dividing by zero. The smaller ratio scales the video
            // to cover the surface, and any overflow is centred. For example, 1280x720 video on a
            // 1080x1920 surface gives ratioW 1.185, ratioH 0.375 and ratio 0.375, so the layout
            // becomes 3414x1920.
            if (width != 0 && height != 0 && mSurfaceWidth != 0 && mSurfaceHeight != 0) {
                final float ratioW = (float) width / mSurfaceWidth;
                final float ratioH = (float) height / mSurfaceHeight;
                final float ratio = Math.min(ratioW, ratioH);
                final int surfaceLayoutWidth = (int) Math.ceil(width / ratio);
                final int surfaceLayoutHeight = (int) Math.ceil(height / ratio);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(surfaceLayoutWidth, surfaceLayoutHeight);
                layoutParams.gravity = Gravity.CENTER;
                mSurfaceView.setLayoutParams(layoutParams);
            }
        }
    };

    private PLMediaPlayer.OnPreparedListener mOnPreparedListener = new PLMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(PLMediaPlayer mp) {
            Log.i(TAG, "On Prepared !");
            // Starts playback through the mMediaPlayer field rather than the mp argument.
            mMediaPlayer.start();
        }
    };

    private PLMediaPlayer.OnInfoListener mOnInfoListener = new PLMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
            Log.i(TAG, "OnInfo, what = " + what + ", extra = " + extra);
            // The loading view is shown while buffering and hidden when buffering ends or video
            // first renders. Every code returns true.
            switch (what) {
                case 701: // buffering start
                    mLoadingView.setVisibility(View.VISIBLE);
                    break;
                case 702: // buffering end
                case 3: // video rendering start
                	mLoadingView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private PLMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new PLMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(PLMediaPlayer mp, int percent) {
            Log.d(TAG, "onBufferingUpdate: " + percent + "%");
        }
    };

    private PLMediaPlayer.OnCompletionListener mOnCompletionListener = new PLMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(PLMediaPlayer mp) {
            Log.d(TAG, "Play Completed !");
        }
    };

    private PLMediaPlayer.OnErrorListener mOnErrorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer mp, int errorCode) {
            Log.e(TAG, "Error happened, errorCode = " + errorCode);
            // Errors are only logged. The player is not released here, so it stays until release
            // runs.
            switch (errorCode) {
                default:
                    break;
            }
            return true;
        }
    };

    private boolean isLiveStreaming(String url) {
        // Matching is case-sensitive, and only the plain http prefix is tested. An https URL
        // ending in .m3u8 therefore returns false, as do null and empty URLs.
        if (url != null && !"".equals(url) && (url.startsWith("rtmp://")
                || (url.startsWith("http://") && (url.endsWith(".m3u8") || url.endsWith(".flv"))))) {
            return true;
        }
        return false;
    }	
}
