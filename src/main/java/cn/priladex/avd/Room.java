/*
 * Wraps one native room object and turns its callbacks into calls on the application's listener.
 * obtain keeps a static list of rooms and returns an existing Room whose id matches before
 * creating a new one. Native events reach SDKListener, which packs them into Messages for a
 * Handler built on the engine loop thread; that Handler calls the application's Listener or the
 * per-join JoinResultListener. A network prober is registered when a join starts and unregistered
 * on leave or dispose. The usual order is obtain, optionally setListener, join, leave, then
 * destoryRoom.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Room {

    /**
     * Callbacks the application implements; handleMessage calls them on the Handler's thread, not
     * on the thread the native layer reports from.
     */
    public interface Listener
    {	
		/** 加入房间的结果
		 */
    	void onJoinResult(int reason);
    	
		/** 离开房间的通知
		 */		
    	void onLeaveIndication(int reason, String roomId);
    	
		/** 收到其他成员发送给Room的公共信息通知
		 * 
		 * @param data 信息数据
		 * @param len 数据长度
		 * @param fromId 发送者
		 */
    	void onPublicData(byte[] data, int len, String fromId);
    	
		/** 收到其他成员发送给Room的私有信息通知
		 * 
		 * @param data 信息数据
		 * @param len 数据长度
		 * @param fromId 发送者
		 */
    	void onPrivateData(byte[] data, int len, String fromId);
    	
		/** 收到应用层信息通知
		 * 
		 * @param key 应用层消息key
		 * @param value 应用层消息value
		 */
    	void onAppDataNotify(String key, String value);
    	
		/** 房间状态改变通知
		 * 
		 * @param status ::RoomStatus 改变后的房间状态
		 */
    	void onRoomStatusNotify(RoomInfo.RoomStatus status);
    	
		/** 房间连接状态改变
		 * 
		 * @param status ConnectionStatus
		 */
    	void onConnectionStatus(ConnectionStatus status);
    };
    
	/**
	 * Sent through a Message as its ordinal and rebuilt with values(), so both sides depend on
	 * this declaration order.
	 */
	public enum ConnectionStatus
	{
        ready, connecting, connected, connectFailed
	}
	
	/*
	 * 	@see setOption
	*/
	public enum Option
	{
		/**
		 * Every option except the mixer format reaches native code as its ordinal, so reordering
		 * or inserting constants changes the id native code receives.
		 */
		ro_video_drop_data,
		ro_audio_drop_data,
		ro_media_use_dtls,
		ro_room_reconnect_times,
		ro_room_connect_timeout,
		ro_audio_subscribe_mode,
		ro_audio_option_codec,
		ro_audio_mixerdata_callback_buffered,
		ro_video_default_camera,
		ro_room_auto_rejoin,
		ro_room_rejoin_times,
		ro_video_mixerdata_callback_format,//"I420", "NV21" YV12, NV12: rw
	}
	
	/** 加入房间的结果
	 * 
	 */
	public interface JoinResultListener
	{	
    	void onJoinResult(int reason);
	}
	
    private static final String TAG = "Room";
	/**
	 * Static registry of live rooms, created lazily by obtain and shared by all threads through
	 * synchronized blocks on the list.
	 */
	private static List<Room> rooms = null;
    
    /**
     * Handle of the native listener wrapping listener4native; zero means none has been created or
     * it was freed.
     */
    private long nativeListener;
	/**
	 * The application's listener; leave and dispose set it to null, after which the Handler drops
	 * every event except join results.
	 */
	private Listener listener4cb = null;
	private Handler listenerHandler = null;
	/**
	 * Internal listener handed to native code; it only forwards events to listenerHandler.
	 */
	private SDKListener listener4native = null;
	
	private MVideo.LocalCameraSwitch loccameraSwitch = null;
	
	/**
	 * When set, it receives the join result instead of listener4cb.
	 */
	private JoinResultListener joinResult = null;
	/**
	 * Mixer data format kept on the Java side; I420 until setOption changes it.
	 */
	private FakeVideoCapturer.FourccType video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_I420;
	private List<Module> modules = new LinkedList<Module>();
	/**
	 * Non-null only between beginNetProber and leave or dispose.
	 */
	private NetworkProberLister _netProber = null;
	
	/**
	 * Message what codes; each must stay distinct and match a case in handleMessage.
	 */
	private final int msg_onJoinResult = 1;
	private final int msg_onLeaveIndication = 2;
	private final int msg_onPublicData = 3;
	private final int msg_onPrivateData = 4;
	private final int msg_onAppDataNotify = 5;
	private final int msg_onRoomStatusNotify = 6;
	private final int msg_onConnectionStatus = 7;
	
    /**
     * Native room handle; zero after dispose, so a second dispose does not release it again.
     */
    private long nativeobj;
	
    private Room(String roomId)
    {
    	// The handler and listener4native are built before the native room, so they exist before
    	// setListener passes listener4native to native code.
    	initHandler();
    	
    	nativeobj = nativeobtain(roomId);
    	// A zero handle means the native room could not be created; obtain catches this exception
    	// and returns null.
    	if(0==nativeobj)
    	{
    		throw new RuntimeException("Failed to Create Room!");
    	}
    	
    	loccameraSwitch = new MVideo.LocalCameraSwitch(this);
    	
    	Log.i(TAG,"Room, roomId:"+roomId +"this="+this+",nativeobj="+nativeobj);
    }
    
	protected MVideo.LocalCameraSwitch getLocalCameraSwith(){return loccameraSwitch;}
	
    
    /**
     * Returns the registered room with this id, or creates, registers and returns a new one;
     * returns null if creation fails.
     */
    public static Room obtain(String roomId)
    {
    	Log.d(TAG,"obtain, roomId:"+roomId);
    	// the registry is made once, whichever thread comes first
    	synchronized(Room.class)
    	{
	    	if (null == rooms){
	    		rooms = new LinkedList<Room>();
	    	}
    	}
    	
    	// Linear search comparing each room's native id with roomId; the first match is returned.
    	synchronized(rooms)
    	{
	    	for (Room room:rooms)
	    	{
	    		if (room.getRoomId().equals(roomId))
	    		{
	    			return room;			
	    		}
	    	}
    	}    	
    	
    	// create new room
    	Room room = null;
    	try{
			room = new Room(roomId);
    	}
    	catch(Exception e){
	    	Log.e(TAG, "obtain, new Room exception:" + e.toString());
    		room = null;
    		return null;
    	}
    	
    	// The lock is released between the search and this add, so the two steps are not one
    	// atomic action.
    	synchronized(rooms)
    	{
    		rooms.add(room);
    	}
    	
        Log.v(TAG,"obtain, out:");
    	return room;
    }
    
    /**
     * Disposes every registered room and empties the registry; unlike destoryRoom it neither calls
     * leave nor disposes modules.
     */
    protected static void clearRooms()
    {
    	if (null != rooms)
    	{
    		Log.w(TAG,"clearRooms, rooms:"+rooms.size());
	    	synchronized(rooms)
	    	{
		    	Iterator iter = rooms.iterator();
		    	while(iter.hasNext()){
		    		Room r = (Room)iter.next();
		    		r.dispose();
		    	}
		    	rooms.clear();
	    	}
    	}
    }
    
    /**
     * Tears a room down in order: leave, dispose its modules, remove it from the registry, then
     * release native resources; a null room does nothing.
     */
    public static void destoryRoom(Room room)
    {
    	Log.i(TAG, "destoryRoom, room:"+room);
    	if (room != null)
    	{
        	room.leave(0);
        	
        	for (Module module : room.modules)
        		module.dispose();
        	
        	room.modules.clear();
        	
        	synchronized(rooms)
        	{    		
        		rooms.remove(room);
        	}
        	
    		// Runs last because dispose frees the native handle that leave and the modules may
    		// still use.
    		room.dispose();
    		
        	Log.i(TAG, "destoryRoom, out:");
        	return;
    	}
    }
    
	/**
	 * 	@brief setListener 设置监听对象
	 *  
	 * 用于当前Room对象的监听状态反馈的监听者
	 * 
	 * 	@param l 一个实现了 ::Listener 接口的对象
    */
    public int setListener(Listener l)
    {
    	Log.d(TAG, "setListener, nativeRoom:"+nativeobj+",listener:"+l);	
    	
    	// Only the Java listener changes; the native listener is created once and always wraps
    	// listener4native, so later calls just swap the target. Always returns 0.
    	listener4cb = l;
    	if (0==nativeListener){
    		nativeListener = nativeCreateListener(listener4native);
    		nativesetListener(nativeListener);
    	}
    	
    	Log.v(TAG, "setListener, out:");	
    	return 0;
    }
    
    public int join(User user, String password, JoinResultListener joinresult)
    {
    	Log.i(TAG, "join, user:"+user.toString()+",joinresult:"+joinresult+"this="+this+",nativeobj="+nativeobj+",nativeListener="+nativeListener);
    	
    	// joinJava runs first so joinResult, the native listener and the network prober are in
    	// place before any native result can arrive.
    	joinJava(joinresult);
    	int ret = nativejoin(user, password);
    	
    	Log.i(TAG, "join, out:");
    	
    	return ret; 
    }
    
    /**
     * Same as join, but also passes the token JSON to the native join.
     */
    public int join(User user, String password, JoinResultListener joinresult, String roomTokenJson)
    {
    	Log.i(TAG, "joinWithToken, user:"+user.toString()+",joinresult:"+joinresult+"this="+this+",nativeobj="+nativeobj+",nativeListener="+nativeListener);

    	joinJava(joinresult);
    	int ret = nativejoinWithToken(user, password, roomTokenJson);

    	Log.i(TAG, "join, out:");

    	return ret;
    }
    
    private void joinJava(JoinResultListener joinresult)
    {
    	joinResult = joinresult;
    	
    	if (0==nativeListener){
    		setListener(null); // listener to cache the event!
    	}
    	
    	beginNetProber(); // begin listen to the network event
    	
    }
    
	/**
	 * 	@brief 离开房间
    */
	public int leave(int flag)
	{
		Log.i(TAG, "leave,this="+this+",nativeobj="+nativeobj+",nativeListener="+nativeListener);
		
		// Unregistering first stops network changes from triggering a reconnect once the room is
		// left.
		if(_netProber!=null){
			NetworkProber.instance().unregisterReceiver(_netProber);
			_netProber = null;
		}
		
		int ret =  nativeleave(flag);
	    // Cleared after the native leave, so any event posted later is dropped by handleMessage
	    // unless it is a join result.
	    listener4cb = null;
	    
		Log.i(TAG, "leave, out:");
		
		return ret;
	}
	
	public int reJoin()
	{
		Log.i(TAG, "reJoin,");
		return nativereJoin();
	}
	
	public int kickoutUser(int kickreason, String userid)
	{
		Log.i(TAG, "kickoutUser, reason:"+kickreason+",userId:"+userid);
		
		int ret =  nativekickoutUser(kickreason, userid);
		Log.v(TAG, "kickoutUser, out:");
		
		return ret;
	}
	
	public boolean isWorking(){return nativeisWorking();}
	
    public int updateRoomStatus(RoomInfo.RoomStatus status)
    {
    	Log.d(TAG,"updateRoomStatus, status:"+status);
    	// The status is passed as its ordinal, so the native side depends on the RoomStatus
    	// declaration order.
    	return nativeupdateRoomStatus(status.ordinal());
    }
    
	public RoomInfo.RoomStatus getRoomStatus()
	{
		return nativegetRoomStatus();
	}	
	
	public String getRoomId(){return nativegetRoomId();}
	public String getAppRoomId(){return nativegetAppRoomId();}
	public String getRoomName(){return nativegetRoomName();}
	public String getRoomTopic(){return nativegetRoomTopic();}
	public RoomInfo getRoomInfo(){return nativegetRoomInfo();}

	public int sendPublicData(byte[] data, int len){return nativesendPublicData(data, len);}
	public int sendPrivateData(byte[] data, int len, String dstMemberId){return nativesendPrivateData(data, len, dstMemberId);}
	public String getAppData(String key){return nativegetAppData(key);}
	public int updateAppData(String key, String value)
	{
		Log.d(TAG,"updateAppData, key:"+key+",value:"+value);
		return nativeupdateAppData(key, value);
	}
	
	public int enableStats(boolean enable)
	{
		Log.i(TAG,"enableStats, isEnable:"+enable);
		return nativeenableStats(enable);
	}
	
	public NetworkStats.RoomStats getRoomStats(){return nativegetRoomStats();}
	
	public NetworkStats.MediaStats getMediaStats(String memid){return nativegetMediaStats(memid);}
	
	/**
	 * The mixer format is handled in Java: one of four names updates the field and any existing
	 * video module and returns 0, and any other string keeps the old format and returns
	 * Err_Not_Implemented.
	 */
	public int setOption(Option option, String svalue)
	{
		Log.i(TAG, "setOption, type:"+option+",svalue:"+svalue);
		
		if (Option.ro_video_mixerdata_callback_format == option){
        	boolean valid = true;
			if ("I420".equals(svalue))
				video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_I420;
			else if("NV21".equals(svalue))
	        	video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_NV21;

			else if("YV12".equals(svalue))
	        	video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_YV12;
	        
			else if("NV12".equals(svalue))
	        	video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_NV12;
	        	
			else
				valid = false;
			
			if (valid){
				MVideo videoModule = (MVideo)findModule(Module.Type.video);
				if (null != videoModule)
					videoModule.updateMixerDataColorFormat(video_mixerdata_callback_format.ordinal());
				return 0;
			}
			else{
				return ErrorCode.Err_Not_Implemented;
			}
		}
		else{
			// Every other option goes to native code by ordinal and returns its result code.
			return nativesetOption(option.ordinal(), svalue);
		}
	}

	public String getOption(Option optionid)
	{
		// Maps the stored format back to its name; for example after setOption with "NV12" this
		// returns "NV12".
		if (Option.ro_video_mixerdata_callback_format == optionid){
			String result = "";
			switch(video_mixerdata_callback_format)
			{
				case ft_I420: result = "I420"; break;
				case ft_NV12: result = "NV12"; break;
				case ft_NV21: result = "NV21"; break;
				case ft_YV12: result = "YV12"; break;
				default: break;
			}
			return result;
		}
		else{
			return nativegetOption(optionid.ordinal());
		}
	}

	/**
	 * Gives the mixer format's ordinal, and -1 for every other option.
	 */
	protected int getIntOption(Option optionid)
	{
		if (Option.ro_video_mixerdata_callback_format == optionid)
			return video_mixerdata_callback_format.ordinal();
		else{
			return -1;
		}
	}

	public String createFakeDeviceID(String prevID)
	{
		Log.i(TAG,"createFakeDeviceID, fakeId:"+prevID);
		return nativecreateFakeDeviceID(prevID);
	}
	
    // Modules management
    
	protected Module getModule(Module.Type type)
	{
		// Returns the first registered module of this type, otherwise asks Module.createModule for
		// one.
		Module module = findModule(type);
		
		if (null == module){
			module = Module.createModule(this, type);
		}
		
		return module;
	}
	
	protected void addModule(Module module)
	{
		modules.add(module);
	}
	
	/**
	 * Scans modules in insertion order and returns the first with a matching type, or null.
	 */
	protected Module findModule(Module.Type type)
	{
		Module result = null;
		
		for (Module m:modules)
		{
			if (type == m.getType()){
				result = m;
				break;
			}
		}
		
		return result;
	}
	
	protected native long nativegetMUserManager();
	protected native long nativegetMAudio();
	protected native long nativegetMVideo();
	protected native long nativegetMScreen();
	protected native long nativegetMChat();
	
	protected void dispose(){
		
		Log.i(TAG, "Room dispose ");
		// Cleared first so a message handled during teardown finds no listener.
		listener4cb = null;//just clear listner.
		
		if(_netProber!=null){
			NetworkProber.instance().unregisterReceiver(_netProber);
			_netProber = null;
		}
		
		// Detaches the native listener from the room before it is freed below.
		nativesetListener(0);
		
	    if (0!=nativeListener){
	    	nativeFreeListener(nativeListener);
	    	nativeListener = 0;
	    }
		// Each handle is zeroed after release, so calling dispose twice does no second free.
		if (0!=nativeobj){
			nativerelease(nativeobj);
			nativeobj = 0;
		}
		
		// With the handler null, SDKListener drops any later native event.
		listenerHandler = null;
		listener4native = null;
		loccameraSwitch=null;
		Log.i(TAG, "dispose, out:");
		
	}
	
    /**
     * 获取房间信息
     */
	private native String nativegetRoomId();
	private native String nativegetAppRoomId();
    private native String nativegetRoomName();
    private native String nativegetRoomTopic();
    private native RoomInfo nativegetRoomInfo();
    private native int nativesetListener(long listener);
    private native int nativejoin(User user, String password);
    private native int nativejoinWithToken(User user, String password, String token);
    private native int nativeleave(int flag);
    private native int nativeupdateRoomStatus(int status);
    private native RoomInfo.RoomStatus nativegetRoomStatus();
    private native int nativereConnect();
    private native int nativereJoin();
    private native int nativekickoutUser(int reason, String userId);
    private native boolean nativeisWorking();
    
    private native int nativesendPublicData(byte[] data, int len);
    private native int nativesendPrivateData(byte[] data, int len, String dstMemberId);
    private native String nativegetAppData(String key);
    private native int nativeupdateAppData(String key, String value);
	private native int nativesetOption(int optionid, String svalue);
	private native String nativegetOption(int optionid);
	private native String nativecreateFakeDeviceID(String prevID);
	
	public native int nativeenableStats(boolean enable);
	public native NetworkStats.RoomStats nativegetRoomStats();
	public native NetworkStats.MediaStats nativegetMediaStats(String fromId);
	
    private static native long nativeobtain(String roomId);
    private static native void nativerelease(long nativeobj);
    
    private static native long nativeCreateListener(Listener listener);
    private static native void nativeFreeListener(long listener);
    
    // forwards the native callbacks to the handler thread
        private class SDKListener implements Listener{
    	
        public SDKListener(){}
        
        /**
         * Each callback posts a Message and returns; if the handler is already null the event is
         * lost.
         */
        public void onJoinResult(int reason){

    		if(listenerHandler!=null)
    		{
    			Message message = Message.obtain(listenerHandler, msg_onJoinResult, reason, 0);
    			listenerHandler.sendMessage(message);
    		}

    	}
        
		public void onLeaveIndication(int reason, String roomId){

    		if(listenerHandler!=null)
    		{
    			// The room id travels in obj and the reason in arg1.
    			Message message = Message.obtain(listenerHandler, msg_onLeaveIndication, reason, 0,roomId);
    			listenerHandler.sendMessage(message);
    		}
			
		}
		
		public void onPublicData(byte[] data, int len, String memberId){
			
    		if(listenerHandler!=null)
    		{
    			Message message =obtainMessage(msg_onPublicData,data,len,memberId);
    			listenerHandler.sendMessage(message);			
    		}   			
		}
		
		public void onPrivateData(byte[] data, int len, String memberId){
			
    		if(listenerHandler!=null)
    		{
    			Message message = obtainMessage(msg_onPrivateData, data, len, memberId);
    			listenerHandler.sendMessage(message);
    		}
			
		}
		
		public void onAppDataNotify(String key, String value)
		{
    		if(listenerHandler!=null)
    		{
    			Message message =obtainMessage(msg_onAppDataNotify,key,value);
    			listenerHandler.sendMessage(message);
    		}			
		}
		
		public void onRoomStatusNotify(RoomInfo.RoomStatus status)
		{
	    	if(listenerHandler!=null)
	    	{
	    		// Only the ordinal crosses the queue; handleMessage turns it back with values().
	    		Message message = Message.obtain(listenerHandler,msg_onRoomStatusNotify, status.ordinal(),0);
	    		listenerHandler.sendMessage(message);
	    	}			
		}
        
        public void onConnectionStatus(ConnectionStatus status)
        {
	    	if(listenerHandler!=null)
	    	{
	    		Message message = Message.obtain(listenerHandler,msg_onConnectionStatus, status.ordinal(),0);
	    		listenerHandler.sendMessage(message);
	    	}			
        }
		
    };

	class NetworkProberLister implements NetworkProber.Listener
	{

		/**
		 * Any status other than Network_Diconnected asks native code to reconnect.
		 */
		public void onNetworkChanged(NetworkProber.Status network)
		{			
			Log.i(TAG,"onNetworkChanged status="+network);
			if(network != NetworkProber.Status.Network_Diconnected){
				nativereConnect();
			}
			
		}
		
	};
	
	/**
	 * Registers at most one prober until leave or dispose clears _netProber.
	 */
	private void beginNetProber(){
		if(_netProber == null){
		_netProber = new NetworkProberLister();
		NetworkProber.instance().registerReceiver(_netProber);
		}
	}
	
	private boolean initHandler()
	{
		Log.i(TAG, "initHandler listener4native:"+listener4native+",listenerHandler="+listenerHandler);
		
		// Both objects are created only if missing, so repeated calls reuse them.
		if (listener4native == null){
			listener4native = new SDKListener();
		}
		
		if (listenerHandler == null){
			// the handler is created on the engine's loop thread
			AVDEngine.runOnLoopThreadSync(new Runnable(){
				@Override
				public void run(){
					initHandler_main();
				}
			});
		}
		
		return true;
	}
	
	private boolean initHandler_main()
	{
		// The no-argument Handler binds to the Looper of the thread running this method, so every
		// callback runs on that loop thread.
		listenerHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				Log.v(TAG, "handleMessage, msg:"+msg.toString());
				
				// without a listener only the join result is delivered
				if (listener4cb == null && msg_onJoinResult != msg.what){
					super.handleMessage(msg);
					return;
				}
				
				switch(msg.what)
				{
					case msg_onJoinResult:
						// A per-join listener takes precedence; when it is set the application
						// Listener does not get the join result.
						if (joinResult != null){
							joinResult.onJoinResult(msg.arg1);
							break;
						}
						if (listener4cb != null){
							listener4cb.onJoinResult(msg.arg1);
						}
						break;
					case msg_onLeaveIndication:
					{
						// leave() clears listener4cb, so keep it first
						Listener l = listener4cb;
						// The room leaves before the listener hears of it, which also unregisters
						// the prober and clears listener4cb.
						leave(0);
						if (l != null){
							l.onLeaveIndication(msg.arg1, (String)msg.obj);
						}
						break;
					}
					case msg_onPublicData:
						// Bundle keys must match those written by obtainMessage.
						listener4cb.onPublicData(msg.getData().getByteArray("data"), msg.getData().getInt("len"), msg.getData().getString("fromId"));
						break;
					case msg_onPrivateData:
						listener4cb.onPrivateData(msg.getData().getByteArray("data"), msg.getData().getInt("len"), msg.getData().getString("fromId"));
						break;
					case msg_onAppDataNotify:
						listener4cb.onAppDataNotify(msg.getData().getString("key"), msg.getData().getString("value"));
						break;
					case msg_onRoomStatusNotify:
						// arg1 holds the ordinal packed by SDKListener; for example 2 gives
						// locked.
						listener4cb.onRoomStatusNotify(RoomInfo.RoomStatus.values()[msg.arg1]);
						break;
					case msg_onConnectionStatus:
						listener4cb.onConnectionStatus(ConnectionStatus.values()[msg.arg1]);
						break;
					default:
						break;
				}
				// Runs for every handled message as well as for dropped ones.
				super.handleMessage(msg);
			}
		};
		return true;
	}
	
	/**
	 * Packs an app data pair under "key" and "value", which handleMessage reads back.
	 */
	private Message obtainMessage(int what, String key, String value)
	{
		Message message = Message.obtain(listenerHandler);
		message.what = what;
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		bundle.putString("value", value);
		message.setData(bundle);
		return message;
	}
	
	/**
	 * Packs a data packet under "data", "len" and "fromId" for the public and private data cases.
	 */
	private Message obtainMessage(int what, byte[] data, int len, String fromId)
	{
		Message message = Message.obtain(listenerHandler);
		message.what = what;
		Bundle bundle = new Bundle();
		bundle.putInt("len", len);
		bundle.putString("fromId", fromId);
		bundle.putByteArray("data", data);
		message.setData(bundle);
		return message;
	}
		
}
