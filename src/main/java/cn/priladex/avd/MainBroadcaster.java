/*
 * Broadcasting room built on Livecast. obtain reuses the room registered under an ID, or creates
 * one and adds it to the shared Livecast.rooms list. Most other methods log their arguments and
 * hand them to native calls. publish starts the network prober and passes the preview's native
 * renderer, while unpublish detaches the prober, unpublishes natively and clears the base
 * listener. Publish results arrive as messages on BroadListenerHandler, which forwards them to the
 * Listener given to setListener2.
 */
package cn.priladex.avd;

import android.os.Message;
import android.util.Log;

import java.util.List;

public class MainBroadcaster extends Livecast {
	private static final String TAG= "MainBroadcaster";
	/**
	 * Sent to native code by ordinal, so vl_auto_overlay is 0, vl_auto_segment 1 and vl_manual 2;
	 * reordering or inserting constants changes the values the mixer receives.
	 */
	public static enum MixerVideoLayoutType
	{
	    vl_auto_overlay,//overlayed layout.
	    vl_auto_segment,//segmented layout.
	    vl_manual,
    }
 
 	/**
 	 * Receives onPublishResult from BroadListenerHandler and is kept apart from the base class
 	 * listener4cb; it is reset in dispose, and unpublish leaves it in place.
 	 */
 	protected Listener listener4cb2= null;

	private MainBroadcaster(String roomID) {
		super(roomID,true);
		
	}
	
	public static MainBroadcaster obtain(String roomID)
	{
		Log.i(TAG,"obtain, roomId:"+roomID);
		// An existing room with this ID is reused. Only when the lookup gives null is a new one
		// built, and a constructor failure returns null without registering anything.
		MainBroadcaster room= (MainBroadcaster)Livecast.obtain( roomID);
		if(null== room)
		{
			try
			{
				room= new MainBroadcaster(roomID);
			}
			catch(Exception ex)
			{
				room= null;
				return room;
			}
			// Livecast.rooms is shared across rooms, so the add runs under its lock.
			synchronized (Livecast.rooms)
			{
				Livecast.rooms.add(room);
			}
			Log.v(TAG,"obtain, created");
		}
		return room;
	}

	public int setListener2(Listener listener)
	{
		Log.i(TAG,"setListener2, nativeListener:"+ nativeListener+",listener:"+ listener);
		this.listener4cb2 = listener;
		// The native side gets whatever nativeListener holds at this moment, which may still be 0
		// if no base listener has been set.
		return nativemainbdsetListener2(nativeListener);
	}
	
	public int publish(String pushURL, VideoRenderer preview)
	{
		Log.i(TAG,"publish, pushUrl:"+ pushURL+ ",preview:"+ preview+"this="+this+",nativeobj="+ nativeobj+",nativeListener="+ nativeListener);
		// A zero handle means no base listener has been set, so setListener(null) runs before the
		// prober starts and before nativepublish is called; preview must be non-null because
		// nativeRender() is called on it.
		if(0==nativeListener)
		{
			this.setListener(null);
		}
        beginNetProber();
		return nativepublish(pushURL,   preview.nativeRender());
	}
	public int unpublish()
	{
		Log.i(TAG,"unpublish,this="+this+",nativeobj="+ nativeobj+",nativeListener="+ nativeListener);
		// Any prober listener held in _netProber is removed from the NetworkProber singleton and
		// the field is nulled, so a repeated unpublish skips this step.
		if(null!=_netProber)
    	{
    		NetworkProber.instance().unregisterReceiver(_netProber);
    		_netProber= null;
    	}
		int ret= nativeunpublish();
		//clear listener.
		this.listener4cb= null;
		Log.v(TAG,"unpublish, out:");
		return ret;
	}
	public int kickoutUser(int reason, String userID)
	{
		Log.i(TAG,"kickoutUser, reason:"+ reason+",userId:"+ userID);
		int ret= nativekickoutUser(reason, userID);
		Log.i(TAG,"kickoutUser, out:");
		return ret;
	}

	public List<VideoDevice> getPublishedVideos()
	{
		return  nativegetPublishedVideos();
	}
	
//Mixed layout
	public int setLiveVideoTypeaSize( MixerVideoLayoutType layout, int width, int height)
	{
		Log.i(TAG,"setLiveVideoTypeaSize, layout:"+ layout+",width="+width+",height="+height);
		return nativesetLiveVideoTypeaSize(layout.ordinal(),width, height);
	}
	public int setLiveVideoScaleType( VideoRenderer.ScalingType scale)
	{
		Log.i(TAG,"setLiveVideoScaleType, scale:"+ scale);
		return nativesetLiveVideoScaleType(scale.ordinal());
	}
	public int setLiveVideoBackgroud( String backgroud )
	{
		Log.i(TAG,"setLiveVideoBackgroud, background:"+ backgroud);
		return nativesetLiveVideoBackgroud(backgroud);
	}	
	public void clearLiveSubVideos()
	{
		Log.i(TAG,"clearLiveSubVideos");
		nativeclearLiveSubVideos();
	}
	public int setLiveMainVideo( String deviceID )
	{
		Log.i(TAG,"setLiveMainVideo, deviceId="+deviceID);
		return nativesetLiveMainVideo(deviceID);
	}
	public int autoLayoutParams(boolean isTopdown, float w, float h, float x_begin, float y_begin)
	{
		Log.i(TAG,"autoLayoutParams, isTopdown="+isTopdown+",x_begin="+x_begin+",y_begin="+y_begin+",w="+w+",h="+h);
		return nativeautoLayoutParams(isTopdown, w, h, x_begin, y_begin);
	}
	public int addLiveSubVideo(String deviceID, int zorder, float x, float y, float w, float h)
	{
		Log.i(TAG,"addLiveSubVideo, deviceId="+deviceID+",zorder="+zorder+",x="+x+",y="+y+",w="+w+",h="+h);
		return nativeaddLiveSubVideo(deviceID,zorder,x,y,w,h);
	}	
	public int updateLiveSubVideo(String deviceID, int zorder, float x, float y, float w, float h)
	{
		Log.i(TAG,"updateLiveSubVideo, deviceId="+deviceID+",zorder="+zorder+",x="+x+",y="+y+",w="+w+",h="+h);
		return nativeupdateLiveSubVideo(deviceID,zorder,x,y,w,h);
	}	
	public void removeLiveSubVideo( String deviceID)
	{
		Log.i(TAG,"removeLiveSubVideo, deviceId="+deviceID);
		nativeremoveLiveSubVideo(deviceID);
	}
	@Override
	protected void	    dispose()
	{
		// The native second listener is reset to 0 and the Java reference dropped before the base
		// class disposes; unlike unpublish, this clears listener4cb2.
		nativemainbdsetListener2(0);
		listener4cb2=null;
        super.dispose();
	}
	@Override
	protected boolean	initHandler()
	{
        super.initHandler();
		// Only if listenerHandler is still null after the base initHandler is a
		// BroadListenerHandler built, on the engine loop thread through runOnLoopThreadSync; true
		// is returned either way.
		if(listenerHandler == null)
		{
			AVDEngine.runOnLoopThreadSync(new Runnable(){
				public void run(){
					initHandler_main();
				}
			});		
		}
        return true;
    }
	private boolean	initHandler_main()
	{
        this.listenerHandler = new BroadListenerHandler(); 
        return true;
    }
    protected class BroadListenerHandler extends ListenerHandler {

        public BroadListenerHandler() {
        	super();
        }

        public void handleMessage(Message msg) {
        	Log.v(TAG,"handleMessage, msg:"+msg.toString());
        	// With listener4cb null, messages go straight to the base handler, so onPublishResult
        	// does not reach listener4cb2 in that state; otherwise arg1 is forwarded and the
        	// message still goes to the base handler afterwards.
        	if(null== listener4cb)
        	{
        		super.handleMessage(msg);
        		return ;
        	}
            switch (msg.what) {
                case msg_onPublishResult: // publish result
                {
                    if(null!= listener4cb2)
                        listener4cb2.onPublishResult(msg.arg1);
                }
                	break;
                default:
                	break;
             }
             super.handleMessage(msg);
        }

    }


 
 	public interface Listener {
						
		public void onPublishResult(int result);
 	};
}
